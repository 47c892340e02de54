/*
 * One watchlist entry: numeric id, channel id, show name and start time.
 */
package com.cylevel.tvprogram.network;

public class WatchlistInfo {
    public Integer Id;
    public String ChannelId;
    public String Name;
    public Long Start;
}
