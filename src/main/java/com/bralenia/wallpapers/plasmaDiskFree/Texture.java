/*
 * Uploads a Bitmap into a new GL texture with linear filtering and keeps the bitmap's size.
 * Callers can then bind, refilter or delete it on the same GL10 context.
 */
package com.bralenia.wallpapers.plasmaDiskFree;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

public class Texture {
    GL10 gl;
    int textureId;
    int minFilter;
    int magFilter;
    float width;
    float height;

    public Texture( GL10 gl,Bitmap bitmap) {
        this.gl = gl;

        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();

        load(bitmap);


    }

    private void load(Bitmap t) {

        final int[] textureIds = new int[1];
        // Asks GL for one unused texture name, kept as textureId for bind and dispose.
        gl.glGenTextures(1, textureIds, 0);
        textureId = textureIds[0];

        // Bind it
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

        // Set texture data
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, t, 0);

        // Use default filters
        setFilters(GL10.GL_LINEAR, GL10.GL_LINEAR);

        // Unbind it
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
    }

    /**
     * The parameters apply to whichever texture is bound, so call bind first; load calls this
     * while its own texture is bound.
     */
    public void setFilters(int minFilter, int magFilter) {

        this.minFilter = minFilter;
        this.magFilter = magFilter;

        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, minFilter);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, magFilter);
    }

    public void bind() {
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
    }

    public void dispose() {

        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        final int[] textureIds = new int[1];
        textureIds[0] = textureId;
        // After deletion, textureId no longer names this image.
        gl.glDeleteTextures(1, textureIds, 0);
    }
}
