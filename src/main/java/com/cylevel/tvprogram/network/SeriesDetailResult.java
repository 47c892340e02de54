/*
 * Adds a single SerialInfo detail to NetworkResult. It stays null until assigned.
 */
package com.cylevel.tvprogram.network;

public class SeriesDetailResult extends NetworkResult {

    public SeriesDetailResult()
    {
        
    }
    
    public SeriesDetailResult(Boolean success)
    {
        super(success);
    }
    
    public SerialInfo SeriesDetail;
    
}
