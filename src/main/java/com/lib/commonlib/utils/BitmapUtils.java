package com.lib.commonlib.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class BitmapUtils {

    /**
     * Decodes a base64-encoded image (PNG, JPEG...) into a Bitmap; null when the bytes are not an
     * image.
     */
    public static Bitmap convertStringToIcon(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
