/*
 * Empty prepared callback set on the audio player's MediaPlayer.
 */
package com.ixtevo.plus;

import android.media.MediaPlayer;

public final class PreparedListener implements MediaPlayer.OnPreparedListener
{
    @Override public final void onPrepared(MediaPlayer mediaPlayer)
    {
    }
}
