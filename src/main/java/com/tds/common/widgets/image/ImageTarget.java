package com.tds.common.widgets.image;

import android.graphics.Bitmap;

/**
 * Receives an image that TdsImage loaded, on the main thread.
 */
public interface ImageTarget {
    void onSuccess(Bitmap bitmap);

    void onFailure(Throwable throwable);
}
