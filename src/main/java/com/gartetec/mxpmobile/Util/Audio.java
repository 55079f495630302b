/*
 * Plays sounds for the app: PlayURL plays audio from a URL and PlayBeep plays one of four bundled
 * sounds chosen by a small integer code. Each call creates its own MediaPlayer and releases it
 * when playback completes, so calls do not share a player.
 */
package com.gartetec.mxpmobile.Util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.gartetec.mxpmobile.R;

public class Audio
{

    private static final String LOG_TAG = "MXP Mobile Audio";

    public static void PlayURL(String URL)
    {
        // prepare blocks the caller until the source is ready; the player is released when
        // playback ends or fails.
        MediaPlayer mediaPlayer = new MediaPlayer();
        try
        {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(URL);
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            mediaPlayer.start();
        }
        catch (Exception e)
        {
            // Releasing here frees the player when setup fails; the error is only logged, never
            // rethrown.
            mediaPlayer.release();
            Logger.e(LOG_TAG, e.getMessage());
        }
    }

    public static void PlayBeep(Context context, int RawId)
    {
        // Codes 0 to 3 select fail, success, message and success2; any other code leaves -1 and
        // plays nothing.
        int sound = -1;
        switch (RawId)
        {
            case 0: sound = R.raw.fail;
                break;
            case 1: sound = R.raw.success;
                break;
            case 2: sound = R.raw.message;
                break;
            case 3: sound = R.raw.success2;
                break;
        }
        if (sound != -1)
        {
            MediaPlayer mediaPlayer = MediaPlayer.create(context, sound);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                public void onCompletion(MediaPlayer mp)
                {
                    mp.reset();
                    mp.release();
                }
            });
            mediaPlayer.start();
        }
    }
}
