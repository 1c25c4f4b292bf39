/*
 * Stand-in for PhotoView 2.x (not served): an ImageView that reports taps on the photo to its
 * OnPhotoTapListener. Zooming is not rebuilt.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    private OnPhotoTapListener photoTapListener;
    private float lastX = -1;
    private float lastY = -1;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        lastX = event.getX();
        lastY = event.getY();
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (photoTapListener != null) {
            // With no touch seen or no size, a tap counts as the centre, 0.5. PhotoView proper
            // measures taps against the drawn photo, not the view.
            float x = lastX < 0 || getWidth() == 0 ? 0.5f : lastX / getWidth();
            float y = lastY < 0 || getHeight() == 0 ? 0.5f : lastY / getHeight();
            photoTapListener.onPhotoTap(this, x, y);
            return true;
        }
        return handled;
    }
}
