package com.bralenia.wallpapers.plasmaDiskFree;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.rbgrn.android.glwallpaperservice.RecordingGL;

import org.robolectric.shadow.api.Shadow;

// Does the Android system's part for the tests and the start, and reads what the frames drew
class WallpaperHost {

    static class Frame {
        float[] clear;
        // quads by texture name: x, y of the bottom left, bottom right, top right and top left corners
        Map<Integer, List<float[]>> sprites = new LinkedHashMap<>();
        // texture names deleted since the frame began
        List<Integer> deleted = new ArrayList<>();

        List<float[]> sprites(Texture texture) {
            return sprites.getOrDefault(texture.textureId, new ArrayList<>());
        }
    }

    static PlasmaWallpaperService.mEngine show(PlasmaWallpaperService service, boolean preview) {
        PlasmaWallpaperService.mEngine engine = (PlasmaWallpaperService.mEngine) service.onCreateEngine();
        ((ShadowWallpaperEngine) Shadow.extract(engine)).preview = preview;
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
        engine.onVisibilityChanged(true);
        run(0);
        return engine;
    }

    static void run(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // a frame begins at glClear
    static List<Frame> frames(PlasmaWallpaperService service) {
        List<Frame> frames = new ArrayList<>();
        Frame frame = null;
        float[] clear = null;
        float[] vertices = null;
        int bound = 0;
        for (Object[] call : RecordingGL.of(service.glHandle).calls) {
            switch ((String) call[0]) {
                case "glClearColor":
                    clear = new float[] {(Float) call[1], (Float) call[2], (Float) call[3], (Float) call[4]};
                    break;
                case "glClear":
                    frame = new Frame();
                    frame.clear = clear;
                    frames.add(frame);
                    break;
                case "glBindTexture":
                    bound = (Integer) call[2];
                    break;
                case "glDeleteTextures":
                    frame.deleted.add(((int[]) call[2])[0]);
                    break;
                case "glVertexPointer":
                    vertices = (float[]) call[4];
                    break;
                case "glDrawElements":
                    for (int q = 0; q < (Integer) call[2] / 6; q++) {
                        float[] quad = new float[8];
                        for (int k = 0; k < 4; k++) {
                            quad[2 * k] = vertices[16 * q + 4 * k];
                            quad[2 * k + 1] = vertices[16 * q + 4 * k + 1];
                        }
                        frame.sprites.computeIfAbsent(bound, name -> new ArrayList<>()).add(quad);
                    }
                    break;
                default:
            }
        }
        return frames;
    }
}
