/*
 * Reads a raw resource fully into memory and decodes its bytes as UTF-8, either by resource id or
 * by a file name looked up as a raw resource. Any IOException, or a name with no matching
 * resource, gives an empty string.
 */
package ca.gc.dfatd.travel.android.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads raw resources as UTF-8 text.
 */
public final class RawResourceReader {

    public static String readRawResource(Context context, int rawResId) {
        try (InputStream in = context.getResources().openRawResource(rawResId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            // A read failure cannot be told apart from an empty resource.
            return "";
        }
    }

    /**
     * The file name's extension is dropped to find the resource: "style.css" is raw/style.
     */
    public static CharSequence readRawResourceByName(Context context, String fileName) {
        int dot = fileName.lastIndexOf('.');
        // dot > 0 keeps a name that starts with a dot whole, so ".env" stays ".env", while
        // "a.b.css" becomes "a.b".
        String name = dot > 0 ? fileName.substring(0, dot) : fileName;
        int rawResId = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        return rawResId != 0 ? readRawResource(context, rawResId) : "";
    }
}
