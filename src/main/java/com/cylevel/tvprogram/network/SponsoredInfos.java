package com.cylevel.tvprogram.network;

import java.util.ArrayList;

/**
 * SponsoredInfos is a wrapper class for a list of SponsoredInfo objects.
 */
public class SponsoredInfos {
    
    /**
     * Starts with an empty list so callers can add items without a null check.
     */
    public SponsoredInfos()
    {
        items = new ArrayList<SponsoredInfo>();
    }


    public ArrayList<SponsoredInfo> items;
}
