/*
 * Holds one channel's data, read and written through getters and setters. getIconFile builds the
 * path of the logo file that SyncChannels downloads into files/channels.
 */
package com.cylevel.tvprogram;

import android.content.Context;

/**
 * A row of the channels table. The icon file lives in <filesDir>/channels/.
 */
public class Channel {
    private String id;
    private String title;
    private String iconFileName;
    private String o2Id;
    private String countryCode;
    private String language;
    /**
     * Kept across channel syncs, which copy it and visibility from the old row before the table is
     * replaced.
     */
    private int favouriteNumber;
    private int priority;
    private boolean visible;
    private boolean isDefault;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getIconFileName() { return iconFileName; }
    public void setIconFileName(String iconFileName) { this.iconFileName = iconFileName; }

    /**
     * Builds an absolute path string, not a File. The file exists only once a logo download for
     * this name has succeeded.
     */
    public String getIconFile(Context context) {
        return context.getFilesDir() + "/channels/" + iconFileName;
    }

    public String getO2Id() { return o2Id; }
    public void setO2Id(String o2Id) { this.o2Id = o2Id; }

    /** Holds the region id, not an ISO code. */
    public String getCountryCode() { return countryCode; }
    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }

    public String getLanguage() { return language; }

    public int getFavouriteNumber() { return favouriteNumber; }
    public void setFavouriteNumber(int favouriteNumber) { this.favouriteNumber = favouriteNumber; }

    public int getPriority() { return priority; }
    public void setPriority(int priority) { this.priority = priority; }

    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }

    public void setDefault(boolean isDefault) { this.isDefault = isDefault; }
}
