/*
 * Declares an empty public class with no fields or methods.
 */
package com.cylevel.tvprogram.analytics;

public class Analytics {
}
