/*
 * Describes one watch-list title and decides whether a programme entry matches it. covers passes
 * the entry's title through CreateDisplayName, which drops bracketed text and a trailing Roman
 * numeral. It then applies Normalize, which maps accented letters through Tools.removeAccents, and
 * compares the result with NormalizedName ignoring case. DisplayName, OriginalName, Year and Genre
 * play no part in matching.
 */
package com.cylevel.tvprogram;

public class WatchListItem {

    public String DisplayName;
    public String NormalizedName;
    public String OriginalName;
    public String Year;
    public Integer Genre;

     public boolean covers(TVEntry entry)
    {
        String name = Normalize(CreateDisplayName(entry.getTitle()));

        return name.equalsIgnoreCase(this.NormalizedName);
    }

    /**
     * Example: "Rocky IV (1985)" loses the bracket and becomes "Rocky IV", then the two-character
     * check drops " IV", giving "Rocky". Numerals not listed, such as XVIII, stay in place.
     */
    public static String CreateDisplayName(String name)
    {
        // remove anything in brackets
        name = name.replaceAll("\\(.*?\\)", "").trim();

        // strip a trailing Roman numeral with 1 character
        if (name.endsWith(" I") || name.endsWith(" V") || name.endsWith(" X")) {
            name = name.substring(0, name.length() - 2);
        }

        // all with 2 characters
        if (name.endsWith(" II") || name.endsWith(" IV") || name.endsWith(" VI") || name.endsWith(" IX") || name.endsWith(" XI") || name.endsWith(" XV") || name.endsWith(" XX")) {
            name = name.substring(0, name.length() - 3);
        }

        // all with 3 characters
        if (name.endsWith(" III") || name.endsWith(" VII") ||name.endsWith(" XII") ||name.endsWith(" XIV") ||name.endsWith(" XVI") ||name.endsWith(" XIX") ||name.endsWith(" XXI")) {
            name = name.substring(0, name.length() - 4);
        }

        // all with 4 characters
        if (name.endsWith(" XIII") || name.endsWith(" XVII") || name.endsWith(" VIII") || name.endsWith(" XXII") || name.endsWith(" XXIV") || name.endsWith(" XXVI") || name.endsWith(" XXIX")) {
            name = name.substring(0, name.length() - 5);
        }

        return name;
    }

    public static String Normalize(String name)
    {
        return Tools.removeAccents(name);
    }

}
