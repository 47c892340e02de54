/*
 * Base of most result types here. The no-argument constructor leaves Success null, so check it
 * before unboxing.
 */
package com.cylevel.tvprogram.network;

public class NetworkResult {

    public Boolean Success;
    public String ErrorCode;
    public Long ChannelsChanged;
    public String TivikoId;
    
    public NetworkResult()
    {
    }
    
    public NetworkResult(Boolean success)
    {
        this.Success = success;
    }
    
}
