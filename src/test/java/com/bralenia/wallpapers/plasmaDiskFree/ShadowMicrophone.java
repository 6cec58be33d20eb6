/*
 * Stand-in for the microphone: Robolectric's MediaRecorder hears nothing. getMaxAmplitude()
 * answers the level that the caller sets, silent unless set. While busy is set, start() fails as
 * it does when another app holds the microphone.
 */
package com.bralenia.wallpapers.plasmaDiskFree;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
    public static int level;
    public static boolean busy;
    public static int released;

    @Implementation
    protected void start() {
        if (busy) {
            throw new IllegalStateException("microphone busy");
        }
        super.start();
    }

    @Implementation
    protected void release() {
        released++;
        super.release();
    }

    @Implementation
    protected int getMaxAmplitude() {
        return level;
    }
}
