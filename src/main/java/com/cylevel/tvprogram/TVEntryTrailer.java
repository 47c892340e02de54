/*
 * Plain data record for one element of TVEntryDetail's Tr list; every field starts null.
 */
package com.cylevel.tvprogram;

public class TVEntryTrailer {
    public String Tl = null;
    public String Ti = null;
    public String Tt = null;
    public String Tc = null;
    public String ProgrammTitle = null;
    public String SeriesTitle = null;

}
