/*
 * Finds the app's resources and assets by name. The id lookups use Resources.getIdentifier in the
 * app's own package. getBitmapFromAssets decodes an asset into a Bitmap, scaled when a size is
 * given.
 */
package com.seltatro.rtvservice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Looks the app's resources up by name.
 */
public class SyntrolResource {
    private static final String TAG = SyntrolResource.class.getSimpleName();

    public static int getLayoutResIDByName(Context context, String name) {
        // getIdentifier returns 0 when no resource of that name and type exists.
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static int getIdResIDByName(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    /**
     * @return the asset's image scaled to width x height, or at its own size when either is not
     * above 0; null when it can't be read
     */
    public static Bitmap getBitmapFromAssets(Context context, String fileName, int width, int height) {
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // decodeStream returns null for data it can't decode, and that null is returned
            // unscaled. Passing -1, -1, as BoardImageScreen does, keeps the natural size.
            if (bitmap != null && width > 0 && height > 0) {
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }
            return bitmap;
        } catch (IOException e) {
            Log.e(TAG, "read asset " + fileName + " failed", e);
            return null;
        } finally {
            // The stream is closed on every path. A failure while closing is ignored and does not
            // change the result.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
