/*
 * Stand-in for the microphone: Robolectric's MediaRecorder hears nothing. getMaxAmplitude()
 * answers the level that the caller sets, silent unless set.
 */
package com.bralenia.wallpapers.plasmaDiskFree;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
    public static int level;

    @Implementation
    protected int getMaxAmplitude() {
        return level;
    }
}
