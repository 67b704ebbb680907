/*
 * Replaces measuring so that the view takes the size its parent allows rather than one matching
 * the video's aspect ratio.
 */
package com.brilavan.splash.video;

import android.content.Context;
import android.widget.VideoView;

/**
 * A VideoView that fills the space it is given, whatever the video's aspect.
 */
public class FullScreenVideoView extends VideoView {
    public FullScreenVideoView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize with 0 gives the spec's size under EXACTLY and AT_MOST, and 0 under
        // UNSPECIFIED.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }
}
