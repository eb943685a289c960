/*
 * Reads a whole asset as text into a String, appending 1024-char chunks until the reader reports
 * end of stream (-1); an empty asset gives "", and a missing one throws from am.open.
 */
package com.qualerix.uvc.utils;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class AssetsHelper {

    public static String loadString(AssetManager am, String name) throws IOException {
        StringBuffer content = new StringBuffer();
        char[] buffer = new char[1024];
        // InputStreamReader without a charset decodes with the platform default;
        // try-with-resources closes the asset stream even when a read throws.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(am.open(name)))) {
            int length = reader.read(buffer);
            while (length > 0) {
                content.append(buffer, 0, length);
                length = reader.read(buffer);
            }
        }
        return content.toString();
    }
}
