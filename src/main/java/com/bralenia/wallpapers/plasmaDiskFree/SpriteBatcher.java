package com.bralenia.wallpapers.plasmaDiskFree;

import javax.microedition.khronos.opengles.GL10;

public class SpriteBatcher {
    float[] verticesBuffer;
    int bufferIndex;
    Vertices vertices;
    int numSprites;

    public SpriteBatcher(GL10 gl, int maxSprites) {
        this.verticesBuffer = new float[maxSprites * 4 * 4];
        this.vertices = new Vertices(gl, maxSprites * 4, maxSprites * 6, false, true);

        // two triangles a sprite
        short[] indices = new short[maxSprites * 6];
        for (int i = 0, j = 0; i < indices.length; i += 6, j += 4) {
            indices[i] = (short) j;
            indices[i + 1] = (short) (j + 1);
            indices[i + 2] = (short) (j + 2);
            indices[i + 3] = (short) (j + 2);
            indices[i + 4] = (short) (j + 3);
            indices[i + 5] = (short) j;
        }
        vertices.setIndices(indices, 0, indices.length);
    }

    public void beginBatch(Texture texture) {
        texture.bind();
        numSprites = 0;
        bufferIndex = 0;
    }

    public void endBatch() {
        vertices.setVertices(verticesBuffer, 0, bufferIndex);
        vertices.bind();
        vertices.draw(GL10.GL_TRIANGLES, 0, numSprites * 6);
        vertices.unbind();
    }

    // the sprite's point (ox, oy), measured from its centre, is placed at (x, y) and the sprite
    // is turned angle degrees counter-clockwise about it; a negative width mirrors it
    public void drawSprite(float x, float y, float width, float height, float ox, float oy, float angle,
            TextureRegion region) {
        float left = -width / 2 - ox;
        float right = width / 2 - ox;
        float bottom = -height / 2 - oy;
        float top = height / 2 - oy;

        float cos = (float) Math.cos(Math.toRadians(angle));
        float sin = (float) Math.sin(Math.toRadians(angle));

        // bottom left, bottom right, top right, top left; the atlas's rows run downwards
        addVertex(x + left * cos - bottom * sin, y + left * sin + bottom * cos, region.u1, region.v2);
        addVertex(x + right * cos - bottom * sin, y + right * sin + bottom * cos, region.u2, region.v2);
        addVertex(x + right * cos - top * sin, y + right * sin + top * cos, region.u2, region.v1);
        addVertex(x + left * cos - top * sin, y + left * sin + top * cos, region.u1, region.v1);

        numSprites++;
    }

    private void addVertex(float x, float y, float u, float v) {
        verticesBuffer[bufferIndex++] = x;
        verticesBuffer[bufferIndex++] = y;
        verticesBuffer[bufferIndex++] = u;
        verticesBuffer[bufferIndex++] = v;
    }
}
