/*
 * Wraps a guide reply as periods of shows. Promo, Sponsored and UserChangeTimestamp start
 * explicitly null and stay so unless set.
 */
package com.cylevel.tvprogram.network;

import java.util.ArrayList;

public class GuideResult extends NetworkResult {

    public Long UserChangeTimestamp = null;
    public ArrayList<GuidePeriod> Periods;
    public ArrayList<PromoInfo> Promo = null;
    public ArrayList<SponsoredInfo> Sponsored = null;
    
    public GuideResult()
    {
    }
    
    public GuideResult(Boolean success)
    {
        super(success);
    }
    
}
