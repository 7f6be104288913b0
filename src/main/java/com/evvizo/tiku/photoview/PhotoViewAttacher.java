package com.evvizo.tiku.photoview;

import android.widget.ImageView;

/**
 * The app's zoom helper: the served PhotoView attacher, so its OnPhotoTapListener and update()
 * are inherited.
 */
public class PhotoViewAttacher extends uk.co.senab.photoview.PhotoViewAttacher {

    /**
     * Adds nothing of its own; each attacher is bound to the one ImageView passed in.
     */
    public PhotoViewAttacher(ImageView imageView) {
        super(imageView);
    }
}
