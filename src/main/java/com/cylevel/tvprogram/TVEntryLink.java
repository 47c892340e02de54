/*
 * Record for one element of TVEntryDetail's Li list; HasLink and FindLinks compare its Lt ignoring
 * case.
 */
package com.cylevel.tvprogram;

public class TVEntryLink{
    public String Lt = null;
    public String Ll = null;
    public String Ld = null;

    public static final String LINK_TYPE_FACEBOOK = "fb";
    public static final String LINK_TYPE_YOUTUBE = "yt";
    public static final String LINK_TYPE_WEB = "url";

}
