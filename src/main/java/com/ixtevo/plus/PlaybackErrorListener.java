/*
 * Reports every media playback error as unhandled by returning false, so the player then calls its
 * completion listener.
 */
package com.ixtevo.plus;

import android.media.MediaPlayer;

public final class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }
}
