/*
 * Describes a series or one episode: id, name, season and episode numbers as text, description and
 * image. Its episode list, links, trailers and images start null and can nest further SerialInfo
 * entries. NameComparator orders entries by Name.
 */
package com.cylevel.tvprogram.network;

import com.cylevel.tvprogram.TVEntryImage;
import com.cylevel.tvprogram.TVEntryLink;
import com.cylevel.tvprogram.TVEntryTrailer;

import java.util.ArrayList;
import java.util.Comparator;

public class SerialInfo {
    public String Id;
    public String Name;
    public String SeriesNum;
    public String EpizodeNum;
    public String Description, Image;
    public ArrayList<SerialInfo> Epizodes = null;
    public ArrayList<TVEntryLink> Links=null;
    public ArrayList<TVEntryTrailer> Trailers=null;
    public ArrayList<TVEntryImage> Images=null;
    
    /**
     * Uses case-sensitive String.compareTo, so "Zed" sorts before "abc" because uppercase letters
     * have lower codes. A null Name throws NullPointerException.
     */
    public static class NameComparator implements Comparator<SerialInfo>
    {

        @Override
        public int compare(SerialInfo lhs, SerialInfo rhs) {
            return lhs.Name.compareTo(rhs.Name);
        }
        
    }
}
