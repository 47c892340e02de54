/*
 * Provides static helpers for text matching and date checks. removeAccents maps accented
 * characters to ASCII through two parallel lookup tables, and WatchListItem.Normalize uses it.
 * Both date checks compare a date's calendar day and year with the current time in the default
 * time zone.
 */
package com.cylevel.tvprogram;

import java.util.Calendar;
import java.util.Date;

public class Tools {

    /**
     * Returns null for null input, and returns the same instance when no character needs mapping.
     */
    public static String removeAccents(final String text) {
        if (text == null)
            return null;

        // SPEED: The most cases a string without any accent
        int firstAccentPos = -1;
        // This first pass finds any character above 126, so plain ASCII text returns without
        // building a copy.
        for (int p = 0, length = text.length(); p < length; ++p){
            if (text.charAt(p) > 126){
                firstAccentPos = p;
                break;
            }
        }
        if ( firstAccentPos < 0 )           // nothing to replace
            return text;

        // create a replacement string as for this (matching UNICODE and PLAIN_ASCII)
        boolean replaced = false;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0, end = text.length(); i < end; ++i){
            char c = text.charAt(i);
            // Characters up to 126 skip the lookup. Any other character takes the character at the
            // same index in PLAIN_ASCII_2, and a character absent from UNICODE_2 passes through
            // unchanged.
            int pos = (c <= 126) ? -1 : UNICODE_2.indexOf(c);
            if ( pos > -1 ){
                c = PLAIN_ASCII_2.charAt(pos);
                replaced = true;
            }
            sb.append(c);
        }
        // If no character was found in the table, the original string is returned instead of an
        // equal copy.
        return replaced ? sb.toString() : text;
    }

    /**
     * UNICODE_2 and PLAIN_ASCII_2 are parallel tables and must keep the same length and order,
     * because an index found in one is read from the other.
     */
    private static final String UNICODE_2
            = "\u011b\u00e9\u011a\u00c9\u0159\u0155\u0158\u0154\u0165\u0164\u00fd\u00dd\u00fa\u016f\u00da\u016e\u00ed\u00cd\u00f4\u00f3\u00d3\u00d4\u00e1\u00c1\u0161\u0160\u010f\u010e\u013a\u013e\u0139\u013d\u017e\u017d\u010d\u010c\u0148\u0147\u00e4\u00c4";
    private static final String PLAIN_ASCII_2
            = "eeEErrRRtTyYuuUUiIooOOaAsSdDllLLzZcCnNaA";

    /**
     * True only when DAY_OF_YEAR and YEAR both match the current time; matching the day alone
     * would also accept the same date in another year.
     */
    public static boolean isDateOnToday(Date date) {
        Calendar calDate = Calendar.getInstance();
        calDate.setTime(date);
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());
        boolean sameDay = calDate.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
        boolean sameYear = calDate.get(Calendar.YEAR) == now.get(Calendar.YEAR);
        return (sameDay && sameYear);
    }

    public static boolean isDateOnTodayOrYesterday(Date date) {
        Calendar calDate = Calendar.getInstance();
        calDate.setTime(date);
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());
        // yesterday may fall into the previous year
        Calendar yesterday = Calendar.getInstance();
        yesterday.setTime(now.getTime());
        // Calendar.add rolls YEAR back when it has to, so the yesterday test below compares
        // against this shifted calendar and not against now.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        boolean isToday = calDate.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
                && calDate.get(Calendar.YEAR) == now.get(Calendar.YEAR);
        boolean isYesterday = calDate.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)
                && calDate.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR);

        return (isToday || isYesterday);
    }
}
