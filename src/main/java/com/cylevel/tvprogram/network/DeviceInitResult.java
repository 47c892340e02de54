/*
 * Adds no fields to NetworkResult. Its constructors only pass the success flag upward.
 */
package com.cylevel.tvprogram.network;

public class DeviceInitResult extends NetworkResult {

    public DeviceInitResult()
    {
    }
    
    public DeviceInitResult(Boolean success)
    {
        super(success);
    }

}
