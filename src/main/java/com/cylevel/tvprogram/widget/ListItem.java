/*
 * Plain holder pairing a heading string with a content string.
 */
package com.cylevel.tvprogram.widget;

public class ListItem {
    public String heading;
    public String content;
}
