package com.cylevel.tvprogram.billing;

import android.content.Context;

/**
 * Purchase keys for PurchaseRepository. No key is made (null), so no stored value unlocks anything.
 */
public class Security {
    public static String getBackupUniqueKey(Context context, String sku) {
        return null;
    }

    public static String getThirdKey(String sku) {
        return null;
    }
}
