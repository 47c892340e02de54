package com.cylevel.tvprogram;

//This object keeps information about for how long was show played.
public class ActivityLogItem {
    public String channelId;
    /**
     * Time values are longs; the code here does not fix their unit.
     */
    public long showStart;
    public long showViewed;
}
