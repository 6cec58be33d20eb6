/*
 * Stand-in for the GL device behind the GLWallpaperService library's EGL context. It draws
 * nothing: each GL10 call is recorded as its name followed by its arguments, a float or short
 * buffer as the values it holds from its position to its limit, so that what a frame drew can be
 * read. glGenTextures hands out fresh texture names.
 */
package net.rbgrn.android.glwallpaperservice;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class RecordingGL implements InvocationHandler {
    public final List<Object[]> calls = new ArrayList<>();
    private int lastTextureName = 0;

    public static GL10 create() {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                new RecordingGL());
    }

    public static RecordingGL of(GL10 gl) {
        return (RecordingGL) Proxy.getInvocationHandler(gl);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        if (args == null) {
            args = new Object[0];
        }
        if (method.getName().equals("glGenTextures")) {
            int[] names = (int[]) args[1];
            for (int i = 0; i < (Integer) args[0]; i++) {
                names[(Integer) args[2] + i] = ++lastTextureName;
            }
        }
        Object[] call = new Object[args.length + 1];
        call[0] = method.getName();
        for (int i = 0; i < args.length; i++) {
            call[i + 1] = args[i];
            if (args[i] instanceof FloatBuffer) {
                float[] values = new float[((FloatBuffer) args[i]).remaining()];
                ((FloatBuffer) args[i]).duplicate().get(values);
                call[i + 1] = values;
            } else if (args[i] instanceof ShortBuffer) {
                short[] values = new short[((ShortBuffer) args[i]).remaining()];
                ((ShortBuffer) args[i]).duplicate().get(values);
                call[i + 1] = values;
            }
        }
        calls.add(call);
        return null;
    }
}
