/*
 * Groups shows under a named, coded period. Shows stays null until assigned.
 */
package com.cylevel.tvprogram.network;

import java.util.ArrayList;

public class GuidePeriod {

    public String Name;
    public String Code;
    public ArrayList<ShowInfo> Shows;
    
}
