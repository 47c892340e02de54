/*
 * Container for watch-list items; the list starts empty and non-null.
 */
package com.cylevel.tvprogram;

import java.util.ArrayList;

public class WatchList {

    public ArrayList<WatchListItem> items;

    public WatchList()
    {
        items  = new ArrayList<>();
    }
}
