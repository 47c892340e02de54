/*
 * Record for one element of TVEntryDetail's Cr list, filled by Gson, plus a set of role-type
 * string constants.
 */
package com.cylevel.tvprogram;

public class TVEntryCrew {
    /**
     * These role-type constants are static but not final, so they are shared class-wide and can be
     * reassigned at run time.
     */
    public static String ROLETYPE_ACTOR="Actor";
    public static String ROLETYPE_GUEST="Guest";
    public static String ROLETYPE_PRESENTER="Presenter";
    public static String ROLETYPE_COMMENTATOR="Commentator";
    public static String ROLETYPE_DIRECTOR="Director";
    public static String ROLETYPE_PRODUCER="Producer";
    public static String ROLETYPE_EDITOR="Editor";
    public static String ROLETYPE_WRITER="Writer";
    public static String ROLETYPE_COMPOSER="Composer";
    public static String ROLETYPE_ADAPTER="Adapter";

    // Short field names are the JSON keys used by Gson
    public String Na;
    public String Ro;
    public String RT;
}
