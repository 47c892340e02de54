package com.cylevel.tvprogram;

//When downloading programs of the whole batch of channels, we need to combine info about Channel and Row Id this channel holds in array of all Channels.
public class ChannelToUpdate {
    private Channel channel;
    private int rowID;

    /**
     * The row ID must stay in step with the channel's position in the channel array, or results
     * land in the wrong row.
     */
    public ChannelToUpdate(Channel channel, int rowID){
        this.channel = channel;
        this.rowID = rowID;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public int getRowID() {
        return rowID;
    }

    public void setRowID(int rowID) {
        this.rowID = rowID;
    }
}
