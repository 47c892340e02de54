/*
 * Plain data record for one element of TVEntryDetail's Co list.
 */
package com.cylevel.tvprogram;

public class TVEntryCountry {
    public String Code;
    public String Name;
}
