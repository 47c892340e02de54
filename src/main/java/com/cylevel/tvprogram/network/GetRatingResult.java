/*
 * Unlike the other results here, its rating fields are primitives with defaults: no rating, value
 * 0 and last rating 0.
 */
package com.cylevel.tvprogram.network;

public class GetRatingResult extends NetworkResult {
    
    public boolean HasRating=false;
    public double RatingValue=0d;
    public long LastRating=0L;
    
    public GetRatingResult()
    {
    }
    
    public GetRatingResult(Boolean success)
    {
        super(success);
    }
}
