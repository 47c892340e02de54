/*
 * Plain region record: code, id, display name and a nullable selection flag.
 */
package com.cylevel.tvprogram.network;

public class RegionInfo
{
    public String Code;
    public String Id;
    public String Name;
    public Boolean IsSelected;
}
