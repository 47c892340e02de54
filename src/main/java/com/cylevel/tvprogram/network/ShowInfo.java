package com.cylevel.tvprogram.network;

import com.cylevel.tvprogram.Channel;

/**
 * A single broadcast; Start and End are Long values and null when unknown.
 */
public class ShowInfo {
    /**
     * Link to the original Channel object, null when not set.
     */
    public Channel OriginalChannelObject = null;
    /**
     * Id of the channel that airs the show; used when OriginalChannelObject has not been set.
     */
    public String ChannelId = null;
    public Long Start = null;
    public Long End = null;
    public String Name = null;
    public String Image=null;
}
