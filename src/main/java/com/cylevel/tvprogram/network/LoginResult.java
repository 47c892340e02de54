/*
 * Carries a login reply: user id, new-user flag, last update, regions and favourite channels.
 * PrePaid defaults to null, so unboxing it without a check throws.
 */
package com.cylevel.tvprogram.network;

import java.util.ArrayList;

public class LoginResult extends NetworkResult {

    public String UserId;
    public Long PrePaid = null;
    public Boolean NewUser;
    public Long LastUpdate;
    public ArrayList<RegionInfo> Regions;
    public ArrayList<ChannelInfo> FavouriteChannels;
    
    public LoginResult()
    {
    }
    
    public LoginResult(Boolean success)
    {
        super(success);
    }
    
}
