/*
 * Adds tip shows and optional promo images to NetworkResult. Both lists stay null until assigned.
 */
package com.cylevel.tvprogram.network;

import java.util.ArrayList;

public class TipsResult extends NetworkResult {
    
    public ArrayList<PromoInfo> Promo = null;
    public ArrayList<ShowInfo> Shows;
    
    public TipsResult()
    {
    }
    
    public TipsResult(Boolean success)
    {
        super(success);
    }

}
