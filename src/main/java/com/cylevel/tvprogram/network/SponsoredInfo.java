/*
 * One sponsored entry with timestamp, start, end, name, image address and region codes.
 */
package com.cylevel.tvprogram.network;

public class SponsoredInfo {
    public Long Timestamp;
    public Long Start;
    public Long End;
    public String Name;
    public String ImageUrl;
    public String RegionCodes;
}
