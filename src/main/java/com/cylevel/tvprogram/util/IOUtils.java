/*
 * Holds static stream and text helpers. CopyStream moves bytes from one open stream to another in
 * chunks. normalizeAccents turns text into a lower-case key with the listed accented letters
 * replaced by plain letters.
 */
package com.cylevel.tvprogram.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {
    private static final String PLAIN_ASCII = "aacdeeilnorstuuyzuAACDEEILNORSTUUYZU";
    private static final String UNICODE = "âáčďěéíľňóřšťúůýžüÂÁČĎĚÉÍĽŇÓŘŠŤÚŮÝŽÜ";

    /**
     * This copies until read returns -1. Any exception ends the copy and is passed on, and neither
     * stream is closed here.
     */
    public static void CopyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];

        while (true) {
            // read may return fewer than 1024 bytes, so only len bytes are written. Asking for
            // 1024 bytes means read returns at least one byte or -1.
            int len = input.read(buffer, 0, 1024);

            if (len == -1)
                return;

            output.write(buffer, 0, len);
        }
    }

    /**
     * Each character is looked up by index in UNICODE and replaced by the character at the same
     * index in PLAIN_ASCII. For example, 'é' is at index 5 and becomes 'e', and 'Č' is at index 20
     * and becomes 'C'. A null input returns null, and letters not in the table pass through
     * unchanged.
     */
    public static String normalizeAccents(final String text) {
        if (text == null)
            return null;
        final StringBuilder sb = new StringBuilder(text.length());
        int len = text.length();
        boolean changed = false;

        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);

            // Characters up to 0x7e are plain ASCII and never appear in UNICODE, so they skip the
            // lookup.
            int n = c <= 0x7e ? -1 : UNICODE.indexOf(c);

            if (n > -1) {
                sb.append(PLAIN_ASCII.charAt(n));
                changed = true;
            }
            else
                sb.append(c);
        }

        // Both branches lower-case the text. When nothing was replaced, the builder is ignored and
        // the original string is lower-cased directly, so "Čas" gives "cas" and "News" gives
        // "news".
        return !changed ? text.toLowerCase() : sb.toString().toLowerCase();
    }
}
