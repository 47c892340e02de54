/*
 * Describes one promo image with its timestamp, start, end, image and target links and language
 * codes.
 */
package com.cylevel.tvprogram.network;

/**
 * Information about a promo image
 */
public class PromoInfo {
    public Long Timestamp;
    public Long Start;
    public Long End;
    public String Name;
    public String ImageUrl;
    public String Url;
    public String LanguageCodes;
}
