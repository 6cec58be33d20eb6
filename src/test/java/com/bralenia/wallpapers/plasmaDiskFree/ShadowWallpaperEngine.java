/*
 * Stand-in for the system's part in a wallpaper engine: only the system's attach sets what
 * isPreview() reads, and Robolectric cannot attach an engine. An engine is not a preview unless
 * the caller sets preview on its shadow.
 */
package com.bralenia.wallpapers.plasmaDiskFree;

import android.service.wallpaper.WallpaperService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {
    public boolean preview;

    @Implementation
    protected boolean isPreview() {
        return preview;
    }
}
