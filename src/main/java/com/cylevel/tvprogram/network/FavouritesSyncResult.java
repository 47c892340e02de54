/*
 * Adds favourite channels, selected regions and an update flag to NetworkResult. ChangeTimestamp
 * and PrePaid start null, so callers must check them before unboxing.
 */
package com.cylevel.tvprogram.network;

import java.util.ArrayList;

public class FavouritesSyncResult extends NetworkResult {

    public ArrayList<ChannelInfo> FavouriteChannels;
    public Long ChangeTimestamp = null;
    public Long PrePaid = null;
    public ArrayList<RegionInfo> SelectedRegions;
    public Boolean ShouldUpdate;
    
    public FavouritesSyncResult()
    {
    }
    
    public FavouritesSyncResult(Boolean success)
    {
        super(success);
    }
    
}
