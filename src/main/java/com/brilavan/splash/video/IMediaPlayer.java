/*
 * Bundles the media player's error, prepared and completion callbacks into one type, so one object
 * can serve as all three listeners.
 */
package com.brilavan.splash.video;

import android.media.MediaPlayer;

public interface IMediaPlayer extends  MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener ,
        MediaPlayer.OnCompletionListener{
}
