/*
 * Holds the list of activity log items as one shared container.
 */
package com.cylevel.tvprogram;

import java.util.ArrayList;

public class ActivityLog {
    public ArrayList<ActivityLogItem> items = new ArrayList<ActivityLogItem>();
}
