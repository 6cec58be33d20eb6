package com.bralenia.wallpapers.plasmaDiskFree;

import android.view.MotionEvent;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start, not part of the test run: mvn -q test -Dtest=WallpaperStart
@RunWith(RobolectricTestRunner.class)
public class WallpaperStart {

    @Test
    public void start() {
        PlasmaWallpaperService service = Robolectric.setupService(PlasmaWallpaperService.class);
        PlasmaWallpaperService.mEngine engine = WallpaperHost.show(service, false);
        WallpaperHost.run(2000);
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 360, 200, 0));
        WallpaperHost.run(200);
        engine.onTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, 360, 200, 0));
        WallpaperHost.run(200);
        engine.onVisibilityChanged(false);
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        engine.onDestroy();

        System.out.println("Textures " + engine.mRenderer.plasmaAtlas.textureId + " and "
                + engine.mRenderer.plasmaAtlas_2.textureId + ": " + service.plasmaAtlasName + ".png and _2.png; "
                + engine.mRenderer.plasmaAtlas_3.textureId + ": plasmaAtlasCommon.png");
        List<WallpaperHost.Frame> frames = WallpaperHost.frames(service);
        for (int i = 0; i < frames.size(); i++) {
            StringBuilder line = new StringBuilder(String.format("frame %d: clear %.2f %.2f %.2f, sprites:", i,
                    frames.get(i).clear[0], frames.get(i).clear[1], frames.get(i).clear[2]));
            for (Map.Entry<Integer, List<float[]>> sprites : frames.get(i).sprites.entrySet()) {
                line.append(" texture ").append(sprites.getKey()).append(" x").append(sprites.getValue().size());
            }
            System.out.println(line);
        }

        About about = Robolectric.buildActivity(About.class).setup().get();
        System.out.println("About: " + ((TextView) about.findViewById(R.id.text)).getText());
    }
}
