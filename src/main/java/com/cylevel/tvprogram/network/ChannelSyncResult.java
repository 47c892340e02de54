/*
 * Adds channel and region lists plus a region-selected flag to NetworkResult. Neither constructor
 * fills these fields, so they stay null until assigned.
 */
package com.cylevel.tvprogram.network;

import java.util.ArrayList;

public class ChannelSyncResult extends NetworkResult {

    public ArrayList<ChannelInfo> Channels;
    public ArrayList<RegionInfo> Regions;
    public Boolean HasRegionSelected;

    public ChannelSyncResult()
    {
    }
    
    public ChannelSyncResult(Boolean success)
    {
        super(success);
    }
    
}
