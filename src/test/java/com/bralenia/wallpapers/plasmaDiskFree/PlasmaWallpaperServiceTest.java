package com.bralenia.wallpapers.plasmaDiskFree;

import static android.os.Looper.getMainLooper;
import static com.bralenia.wallpapers.plasmaDiskFree.PlasmaWallpaperService.WALLPAPER_SPEED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.MotionEvent;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlasmaWallpaperServiceTest {
    PlasmaWallpaperService service;
    PlasmaWallpaperService.mEngine engine;
    SharedPreferences prefs;

    @Before
    public void show() {
        show(Robolectric.setupService(PlasmaWallpaperService.class), false);
    }

    void show(PlasmaWallpaperService service, boolean preview) {
        this.service = service;
        engine = WallpaperHost.show(service, preview);
        prefs = service.getSharedPreferences(PlasmaWallpaperService.SHARED_PREFS_NAME, 0);
    }

    List<WallpaperHost.Frame> frames() {
        return WallpaperHost.frames(service);
    }

    // runs the pending frame
    WallpaperHost.Frame next() {
        shadowOf(getMainLooper()).runToNextTask();
        return frames().get(frames().size() - 1);
    }

    int bolts(WallpaperHost.Frame frame) {
        assertEquals(frame.sprites(engine.mRenderer.plasmaAtlas).size(),
                frame.sprites(engine.mRenderer.plasmaAtlas_2).size());
        return frame.sprites(engine.mRenderer.plasmaAtlas).size();
    }

    // the middle of the quad's edge from corner a to corner b
    static void assertEdgeAt(float x, float y, float[] quad, int a, int b) {
        assertEquals(x, (quad[2 * a] + quad[2 * b]) / 2, 0.01f);
        assertEquals(y, (quad[2 * a + 1] + quad[2 * b + 1]) / 2, 0.01f);
    }

    static void assertCentredAt(float x, float y, float[] quad) {
        assertEquals(x, (quad[0] + quad[2] + quad[4] + quad[6]) / 4, 0.01f);
        assertEquals(y, (quad[1] + quad[3] + quad[5] + quad[7]) / 4, 0.01f);
    }

    // 480x800 is drawn as 288x480: the centre is at (144, 240)
    @Test
    public void shownEngineDrawsBoltsAboutTheCentreThenTheGlowAndRing() {
        WallpaperHost.Frame frame = next();
        assertArrayEquals(new float[] {0, 0, 0, 1}, frame.clear, 0);
        assertEquals(8, bolts(frame));
        // a bolt hangs from the centre: its top edge is 2 from it
        for (float[] bolt : frame.sprites(engine.mRenderer.plasmaAtlas)) {
            float x = (bolt[4] + bolt[6]) / 2 - 144;
            float y = (bolt[5] + bolt[7]) / 2 - 240;
            assertEquals(2, Math.sqrt(x * x + y * y), 0.01);
        }
        List<float[]> glows = frame.sprites(engine.mRenderer.plasmaAtlas_3);
        assertEquals(2, glows.size());
        assertCentredAt(144, 240, glows.get(0));
        assertCentredAt(144, 240, glows.get(1));
    }

    // the finger at (360, 200) on the surface is at (216, 360) in the drawing, then at (72, 120)
    @Test
    public void touchDrawsABoltFromTheCentreToTheFingerWithTwoBoltsUntilLifted() {
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 360, 200, 0));
        WallpaperHost.Frame frame = next();
        assertEquals(2, bolts(frame));
        List<float[]> touch = frame.sprites(engine.mRenderer.plasmaAtlas_3);
        assertEquals(5, touch.size());
        assertEdgeAt(144, 240, touch.get(0), 2, 3);
        assertEdgeAt(216, 360, touch.get(0), 0, 1);
        assertCentredAt(216, 360, touch.get(1));
        assertCentredAt(216, 360, touch.get(2));

        engine.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 120, 600, 0));
        touch = next().sprites(engine.mRenderer.plasmaAtlas_3);
        assertEdgeAt(72, 120, touch.get(0), 0, 1);
        assertCentredAt(72, 120, touch.get(2));

        engine.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 120, 600, 0));
        frame = next();
        assertEquals(8, bolts(frame));
        assertEquals(2, frame.sprites(engine.mRenderer.plasmaAtlas_3).size());
    }

    @Test
    public void presetAppliesAndSavesItsSettingsAndReloadsItsAtlasesButALockedSetChangesNothing() {
        prefs.edit().putString("plasma_set", "plasmaAtlas23").commit();
        assertEquals(40, service.hue);
        assertEquals(0xff330060, service.BG_COLOR);
        assertEquals(40, prefs.getInt("color", 0));
        assertEquals(10, prefs.getInt("speed", 0));
        assertEquals(3, prefs.getInt("bolt_density", 0));
        assertEquals(0xff330060, prefs.getInt("background_color", 0));
        assertEquals("plasmaAtlas23", prefs.getString("atlasName", null));
        assertEquals(0xff330060, prefs.getInt("bg_color", 0));
        assertEquals(40, WALLPAPER_SPEED);
        WallpaperHost.Frame frame = next();
        assertEquals(Arrays.asList(1, 2, 3), frame.deleted);
        assertEquals(6, bolts(frame));
        assertEquals("plasmaAtlas23", service.plasmaAtlasName);

        prefs.edit().putString("plasma_set", "offLimits").commit();
        assertEquals(40, service.hue);
        assertEquals(0xff330060, service.BG_COLOR);
        assertEquals("plasmaAtlas23", prefs.getString("atlasName", null));
        assertEquals("plasmaAtlas23", service.plasmaAtlasName);
        assertEquals(0, next().deleted.size());
    }

    @Test
    public void colourReloadsTheAtlasesWithTheHueTurned() {
        prefs.edit().putInt("color", 270).commit();
        assertEquals(270, service.hue);
        assertEquals(Arrays.asList(1, 2, 3), next().deleted);
        assertEquals(6, engine.mRenderer.plasmaAtlas_3.textureId);
        // the red placeholder turned: green falls below 0 and blue goes over 255
        assertEquals(Color.rgb(119, 0, 255), service.loadBitmapWithHue("plasmaAtlasCommon.png", 270).getPixel(256, 256));
    }

    @Test
    public void backgroundColourClearsTheFramesAndStartsANewEngineWithTheSavedSettings() {
        prefs.edit().putInt("background_color", 0xff336699).commit();
        assertArrayEquals(new float[] {0.2f, 0.4f, 0.6f, 1}, next().clear, 0.0001f);
        assertEquals(0xff336699, prefs.getInt("bg_color", 0));
        prefs.edit().putInt("color", 270).putInt("sensitivity", 20).putBoolean("dance_mode", true).commit();

        PlasmaWallpaperService next = Robolectric.setupService(PlasmaWallpaperService.class);
        next.onCreateEngine();
        assertEquals(0xff336699, next.BG_COLOR);
        assertEquals(270, next.hue);
        assertTrue(next.DANCE_MODE);
        assertEquals(20, next.DANCE_MODE_SENSITIVITY);
    }

    @Test
    public void densityAndSpeedSetTheBoltsAndTheTimeBetweenFrames() {
        prefs.edit().putInt("bolt_density", 1).putInt("speed", 30).commit();
        assertEquals(20, WALLPAPER_SPEED);
        assertEquals(4, bolts(next()));
        int count = frames().size();
        WallpaperHost.run(19);
        assertEquals(count, frames().size());
        WallpaperHost.run(1);
        assertEquals(count + 1, frames().size());
    }

    // at sensitivity 50 a level of 1 gives 8 + 15 = 23 bolts, at most 8
    @Test
    public void danceModeDrivesTheBoltsFromTheMicrophone() {
        // a busy microphone is released and tried again on the next frame
        ShadowMicrophone.busy = true;
        ShadowMicrophone.released = 0;
        prefs.edit().putInt("sensitivity", 50).putBoolean("dance_mode", true).commit();
        next();
        assertNull(service.soundMeter.mRecorder);
        assertEquals(1, ShadowMicrophone.released);
        ShadowMicrophone.busy = false;
        next();
        assertNotNull(service.soundMeter.mRecorder);

        ShadowMicrophone.level = 16384;
        assertEquals(8, bolts(next()));
        assertEquals(8, service.VISIBLE_BOLTS);

        float[] angles = new float[PlasmaWallpaperService.NUM_BOLTS];
        for (int i = 0; i < angles.length; i++) {
            angles[i] = engine.mRenderer.bolts[i].angle;
        }
        ShadowMicrophone.level = 4096;
        assertEquals(2, bolts(next()));
        for (int i = 0; i < angles.length; i++) {
            assertNotEquals(angles[i], engine.mRenderer.bolts[i].angle, 0);
        }
        ShadowMicrophone.level = 0;

        prefs.edit().putBoolean("dance_mode", false).commit();
        assertNull(service.soundMeter.mRecorder);
    }

    @Test
    public void hiddenEngineStopsItsFramesAndTheMicrophoneUnlessInPreview() {
        prefs.edit().putBoolean("dance_mode", true).commit();
        next();
        engine.onVisibilityChanged(false);
        int count = frames().size();
        WallpaperHost.run(1000);
        assertEquals(count, frames().size());
        assertNull(service.soundMeter.mRecorder);

        engine.onVisibilityChanged(true);
        WallpaperHost.run(0);
        assertEquals(count + 1, frames().size());

        show(Robolectric.setupService(PlasmaWallpaperService.class), true);
        engine.onVisibilityChanged(false);
        count = frames().size();
        WallpaperHost.run(WALLPAPER_SPEED);
        assertEquals(count + 1, frames().size());
    }

    @Test
    public void surfaceEndDropsThePendingFrameStopsTheMicrophoneAndDeletesTheTextures() {
        prefs.edit().putBoolean("dance_mode", true).commit();
        next();
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        int count = frames().size();
        WallpaperHost.run(1000);
        assertEquals(count, frames().size());
        assertNull(service.soundMeter.mRecorder);
        assertEquals(Arrays.asList(1, 2, 3), frames().get(count - 1).deleted);

        show(service, true);
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        engine.onDestroy();
        show(service, false);
        assertEquals(Arrays.asList(1, 2, 3), frames().get(0).deleted);
    }
}
