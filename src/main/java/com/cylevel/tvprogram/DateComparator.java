/*
 * Orders TV entries by start date, earlier first, returning zero for equal starts, for sorting
 * programme lists chronologically.
 */
package com.cylevel.tvprogram;

import java.util.Comparator;
import java.util.Date;

class DateComparator implements Comparator<TVEntry> {
    @Override
    public int compare(TVEntry entry1, TVEntry entry2) {
        Date date1 = entry1.getStartDate();
        Date date2 = entry2.getStartDate();
        if(date1.after(date2))
            return 1;
        else if(date1.before(date2))
            return -1;
        else return 0;
    }
}
