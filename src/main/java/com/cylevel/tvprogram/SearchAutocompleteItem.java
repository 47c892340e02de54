/*
 * One search suggestion: its query text and a type matched against these constants.
 */
package com.cylevel.tvprogram;

public class SearchAutocompleteItem {
  public String Query;
  public String Type;

  public static String TYPE_SERIES = "SERIES";
  public static String TYPE_FILM = "FILM";
  public static String TYPE_CHANNEL = "CHANNEL";
}
