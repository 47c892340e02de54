/*
 * Plain data record for one element of TVEntryDetail's Im list.
 */
package com.cylevel.tvprogram;

public class TVEntryImage {
    public String Co;
    public String Ti;
    public String Ur;
}
