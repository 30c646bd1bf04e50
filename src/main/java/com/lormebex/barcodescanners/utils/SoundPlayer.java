/*
 * Plays a raw PCM byte buffer once on an AsyncTask. onPreExecute builds an AudioTrack sized from
 * the "notificationSoundLengthValue" setting in Constants.settings, and doInBackground streams the
 * data into it. Both completion and cancellation schedule the track's release. As with any
 * AsyncTask, each instance can run only once.
 */
package com.lormebex.barcodescanners.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Handler;

import com.lormebex.barcodescanners.Constants;

public class SoundPlayer extends AsyncTask<Void, Void, Void> {

    private AudioTrack audioTrack;
    private byte[] audioData;


    public SoundPlayer(byte[] audioData) {
        this.audioData = audioData;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // Skips playback when the track could not be built in onPreExecute or when there is no
            // data.
            if (audioData != null && audioData.length > 0 && audioTrack != null) {
                audioTrack.play();
                audioTrack.write(audioData, 0, audioData.length);
                audioTrack.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        scheduleRelease();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        scheduleRelease();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        try {
            // Converts milliseconds to a count at 44100 per second, then rounds down to a multiple
            // of 4; the default of 500 gives 22050 and a buffer of 22048 bytes.
            int length = (int) (Constants.settings.getInt("notificationSoundLengthValue",500)/1000f * 44100.0f);
            int bufferSize = (length / 4) * 4;
            int streamType = AudioManager.STREAM_MUSIC;
            int frequency = 44100;
            int channelConfiguration = AudioFormat.CHANNEL_OUT_MONO;
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            int mode = AudioTrack.MODE_STREAM;
            audioTrack = new AudioTrack(streamType, frequency,
                    channelConfiguration, audioFormat,
                    bufferSize, mode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void scheduleRelease() {
        // The Handler binds to the calling thread, which is the UI thread for onPostExecute and
        // onCancelled; the 1200 ms delay gives written audio time to finish before the release.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (audioTrack != null) {
                        audioTrack.release();
                        audioTrack = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1200);
    }
}
