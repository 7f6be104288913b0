/*
 * Builds Volley ImageLoader listeners that put a loaded bitmap into an ImageView. Each listener
 * keeps the view it was made for, ignores errors, and sets nothing when a response carries no
 * bitmap.
 */
package com.evvizo.tiku.until;

import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.evvizo.tiku.photoview.PhotoViewAttacher;

/**
 * ImageListeners for Volley's ImageLoader.
 */
public class VolleyUility {

    public static ImageLoader.ImageListener getSimpleImageListener(final ImageView imageView) {
        return new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley can answer with a null bitmap, for example as the immediate reply before
                // a network load. That reply is skipped, and the later reply sets the image.
                if (response.getBitmap() != null) {
                    imageView.setImageBitmap(response.getBitmap());
                }
            }

            // Errors leave the view as it was, showing whatever it already held.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
    }

    public static ImageLoader.ImageListener getSimpleImageListener(final ImageView imageView, final PhotoViewAttacher attacher) {
        return new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (response.getBitmap() != null) {
                    imageView.setImageBitmap(response.getBitmap());
                    // The update runs after the bitmap is in the view, so the attacher works on
                    // the new image.
                    attacher.update();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
    }

    /**
     * Sets the bitmap only while the view's tag is still the requested URL (recycled list rows).
     */
    public static ImageLoader.ImageListener getTagImageListener(final ImageView imageView) {
        return new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // The caller must set the view's tag to the request URL beforehand. A tag for
                // another URL, or no tag at all, keeps this late result out of a reused view.
                if (response.getBitmap() != null && response.getRequestUrl().equals(imageView.getTag())) {
                    imageView.setImageBitmap(response.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
    }
}
