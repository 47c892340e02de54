/*
 * Holds one search hit. The conversions in SearchResult set exactly one field and leave the other
 * two null.
 */
package com.cylevel.tvprogram.network;

public class SearchResultItem {
    public ChannelInfo Channel;
    public ShowInfo Show;
    public SerialInfo Serial;
}
