package com.valdelin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads images for notifications.
 */
class ImageManager {

    /**
     * Blocks while downloading. Throws when the image cannot be downloaded or decoded.
     */
    static Bitmap getBitmap(Context context, String url) throws IOException {
        final InputStream in = new URL(url).openStream();
        try {
            final Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("Cannot decode image " + url);
            }
            return bitmap;
        } finally {
            in.close();
        }
    }
}
