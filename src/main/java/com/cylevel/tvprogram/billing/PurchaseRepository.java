/*
 * Records and checks whether the no-ads item has been bought, storing derived keys in the default
 * shared preferences and caching a positive result in a static flag. boughtItem writes the keys
 * through putKeys and sets the flag. checkItem returns the flag when it is set; otherwise it reads
 * the stored tokens, moves an old single token into the newer keys, and compares the stored values
 * with freshly computed ones.
 */
package com.cylevel.tvprogram.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PurchaseRepository {
    public static final String INV1 = "tvprogram_no_ads";
    private static final String ENABLED1PART = "available1enabled";
    private static final String ENABLED1PART2 = "available1enabled2";
    private static final String ENABLED1PART3 = "available1enabled3";

    /**
     * Process-wide cache shared by both public methods; checkItem for any other sku resets it to
     * false.
     */
    private static boolean INV1Enabled = false;

    public static void boughtItem(String sku, Context context) {
        if (sku.equals(PurchaseRepository.INV1)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            putKeys(editor, context, sku);
            INV1Enabled = true;
            editor.commit();
        }
    }

    /**
     * Each key is written only when Security returns non-null, so a null result leaves any
     * previously stored value in place.
     */
    private static void putKeys(SharedPreferences.Editor editor, Context context, String sku) {
        String key2 = Security.getBackupUniqueKey(context, sku);
        if (key2 != null) editor.putString(ENABLED1PART2, key2);
        String key3 = Security.getThirdKey(sku);
        if (key3 != null) editor.putString(ENABLED1PART3, key3);
    }

    public static boolean checkItem(String sku, Context context) {
        if (INV1.equals(sku)) {
            if (INV1Enabled) {
                return INV1Enabled;
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            String token1 = prefs.getString(ENABLED1PART, null);
            String token2 = prefs.getString(ENABLED1PART2, null);
            String token3 = prefs.getString(ENABLED1PART3, null);

            // The local token1 keeps the old value after removal, so the legacy check below still
            // accepts it on this call.
            if (token1 != null) { // moving old token to new ones
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove(ENABLED1PART);
                putKeys(editor, context, sku);
                editor.commit();
            }
            // Any one matching token is enough; && binds tighter than ||, so each null check
            // guards only its own comparison.
            if (token1 != null && isLegacyUUID(token1) ||
                    token2 != null && token2.equals(Security.getBackupUniqueKey(context, sku)) ||
                    token3 != null && token3.equals(Security.getThirdKey(sku))) {
                INV1Enabled = true;
                return INV1Enabled;
            }
        }
        // Also reached for skus other than INV1, which clears the cached flag.
        INV1Enabled = false;
        return INV1Enabled;
    }

    private static boolean isLegacyUUID(String token1) {
        // Only the length is tested, so any 36-character string passes regardless of its content.
        return token1.length() == 36;
    }
}
