/*
 * One shared instance that passes icon loading to Picasso, with a caller-supplied bitmap as the
 * fallback image; it keeps no state of its own.
 */
package com.seltatro.utils.downloadmanager.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Loads icons from the network into image views.
 */
public class IconBitmapHelper {
    private static final IconBitmapHelper instance = new IconBitmapHelper();

    public static IconBitmapHelper getInstance() {
        return instance;
    }

    /**
     * Loads url into view, showing bmp while it loads and if it fails.
     */
    public void setImageView(Context context, String url, ImageView view, Bitmap bmp) {
        // The bitmap is wrapped with the context's resources so it is scaled for the screen
        // density, and the same drawable is shown while loading and after a failure.
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bmp);
        Picasso.with(context).load(url).placeholder(drawable).error(drawable).into(view);
    }
}
