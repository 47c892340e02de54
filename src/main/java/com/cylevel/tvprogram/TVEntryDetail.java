/*
 * Models the detail record of a TV entry and converts it to and from JSON with Gson, whose field
 * names serve as the JSON keys. Every scalar field and every list starts as null and stays null
 * when the JSON lacks that key, so callers must check before use. HasLink and FindLinks search the
 * Li list by link type.
 */
package com.cylevel.tvprogram;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class TVEntryDetail {

    public static TVEntryDetail deserialize(String json) {
        return new Gson().fromJson(json, TVEntryDetail.class);
    }

    public static String serialize(TVEntryDetail entry) {
        // By default Gson leaves null fields out of its output, so unset fields produce no keys.
        return new Gson().toJson(entry);
    }

    // Short field names are the JSON keys used by Gson
    public String Yr = null;
    public String Ra = null;
    public Double RV = null;
    public String VRt = null;
    public String VQ = null;
    public String SId = null;
    public String AQ = null;
    public String SET = null;
    public String SED = null;
    public String SEN = null;
    public Boolean VBW = null;
    public Boolean SR = null;
    public Boolean AL = null;
    public Boolean AR = null;
    public Boolean AP = null;
    public Boolean AT = null;
    public Boolean SL = null;
    public Boolean SH = null;
    public String DId = null;
    public String RI = null;

    public ArrayList<TVEntryCrew> Cr = null;
    public ArrayList<TVEntryCountry> Co = null;
    public ArrayList<TVEntryImage> Im = null;
    public ArrayList<TVEntryLink> Li = null;
    public ArrayList<TVEntryTrailer> Tr = null;

    /**
     * Returns false when Li is null; otherwise returns true at the first link whose Lt equals the
     * type ignoring case, so "YT" matches TVEntryLink.LINK_TYPE_YOUTUBE.
     */
    public boolean HasLink(String type)
    {
        if(Li == null)
            return false;

        for (TVEntryLink link:Li) {
            if(link.Lt.equalsIgnoreCase(type))
                return true;
        }
        return false;
    }

    // returns list of links of that TYPE
    public List<TVEntryLink> FindLinks(String type)
    {
        // Always returns a new list, empty rather than null when Li is null or nothing matches, so
        // callers can iterate it directly.
        List<TVEntryLink> result = new ArrayList<>();

        if(Li != null)
            for (TVEntryLink link:Li) {
                if(link.Lt.equalsIgnoreCase(type))
                    result.add(link);
            }
        return result;
    }

}
