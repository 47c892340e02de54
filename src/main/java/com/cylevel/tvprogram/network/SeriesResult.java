/*
 * Adds a list of series to NetworkResult. The list stays null until a caller assigns it.
 */
package com.cylevel.tvprogram.network;

import java.util.ArrayList;

public class SeriesResult extends NetworkResult {
    
    public SeriesResult()
    {
        
    }
    
    public SeriesResult(Boolean success)
    {
        super(success);
    }
    
    public ArrayList<SerialInfo> Series;

}
