/*
 * Records the microphone into /dev/null only to read its peak level, as a fraction of full scale
 * or as a smoothed average. start does nothing while a recorder exists, and stop does nothing
 * without one. All methods share one lock.
 */
package com.bralenia.wallpapers.plasmaDiskFree;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

public class SoundMeter {
    public MediaRecorder mRecorder = null;
    private double mEMA = 0.0;
    private static final double EMA_FILTER = 0.6;

    public synchronized void start() {
        if (mRecorder == null) {
            try {
                Log.d("RYAN", "mRecorder called");
                mRecorder = new MediaRecorder();
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                mRecorder.setOutputFile("/dev/null");
                mRecorder.prepare();

            } catch (IllegalStateException e) {
                Log.d("RYAN", "Exception1");
                Log.e("Ryan", "Illegal state Exception: " + e);
                e.printStackTrace();
            } catch (IOException e) {
                Log.d("RYAN", "exception2");
                Log.e("RYAN", "IOException2: "+e);
                e.printStackTrace();
            } finally {
                try{
                // start is attempted even after a setup exception; on IllegalStateException the
                // recorder is released and nulled, so a later start builds a new one.
                mRecorder.start();
                }catch(IllegalStateException e){
                Log.e("RYAN", "START FAILED, RETRYING");
                mRecorder.release();
                mRecorder = null;
                }
                mEMA = 0.0;
            }
        }
    }

    public synchronized void stop() {
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
        }
    }

    public synchronized double getAmplitude() {
        if (mRecorder != null)
            return  (mRecorder.getMaxAmplitude()/32768.0);
        else
            return 0;

    }

    public synchronized double getAmplitudeEMA() {
        double amp = getAmplitude();
        // Weights each new reading 0.6: starting from 0, two readings of 0.5 give 0.3, then 0.42.
        mEMA = EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA;
        return mEMA;
    }
}
