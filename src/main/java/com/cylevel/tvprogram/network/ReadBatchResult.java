/*
 * Stands alone rather than extending NetworkResult. Its success flag is a primitive, and the
 * constructor sets it.
 */
package com.cylevel.tvprogram.network;

public class ReadBatchResult {
    
    public boolean Success;
    
    public ReadBatchResult(boolean success)
    {
        Success = success;
    }

}
