/*
 * Holds one channel's fields as a public data record. OriginalObject can link it to a local
 * Channel and starts null.
 */
package com.cylevel.tvprogram.network;

import com.cylevel.tvprogram.Channel;

public class ChannelInfo {
    public String Id, Title, Icon, Code;
    public Integer Priority, FavouriteNumber;
    public Boolean IsDefault, IsVisible;
    public Long LastUpdate;
    public String RegionId;
    
    public Channel OriginalObject = null;
    
}
