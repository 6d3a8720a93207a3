/*
 * GPU stand-in: the GPU is a device, not rebuilt here. EGL hands out a display, a config, a
 * context and window surfaces; the context's GL (GL10, GL11, GL11Ext) accepts every call and draws
 * nothing. Swapping buffers paces frames like a 60 Hz display.
 */
package stubs.gpu;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import com.google.android.gles_jni.EGLContextImpl;

import javax.microedition.khronos.egl.EGL;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * Builds proxy EGL10 and GL objects whose calls mostly do nothing: EGL calls answer true or null,
 * GL calls answer null, and each buffer swap sleeps to keep frames about 1/60 s apart and counts
 * them.
 */
public final class StandInGpu {

    private static final long FRAME_NANOS = 1_000_000_000L / 60;

    private static final AtomicLong FRAMES = new AtomicLong();

    private StandInGpu() {
    }

    /** How many frames have been shown so far. */
    public static long frames() {
        return FRAMES.get();
    }

    public static EGL egl() {
        final EGLDisplay display = new EGLDisplay() {
        };
        final EGLConfig config = new EGLConfig() {
        };
        final long[] nextFrame = { System.nanoTime() };
        final AtomicInteger contexts = new AtomicInteger();
        InvocationHandler handler = (proxy, method, args) -> {
            switch (method.getName()) {
                case "eglGetDisplay":
                    return display;
                // Unlike real EGL, the requested attributes are ignored and exactly one config is
                // always reported.
                case "eglChooseConfig":
                    ((EGLConfig[]) args[2])[0] = config;
                    ((int[]) args[4])[0] = 1;
                    return true;
                case "eglCreateContext":
                    return new EGLContextImpl(contexts.incrementAndGet());
                case "eglCreateWindowSurface":
                    return new EGLSurface() {
                    };
                case "eglSwapBuffers":
                    synchronized (nextFrame) {
                        nextFrame[0] = Math.max(nextFrame[0] + FRAME_NANOS, System.nanoTime());
                        long wait = nextFrame[0] - System.nanoTime();
                        if (wait > 0) {
                            Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                        }
                    }
                    FRAMES.incrementAndGet();
                    return true;
                default:
                    return defaultValue(method.getReturnType());
            }
        };
        return (EGL) Proxy.newProxyInstance(StandInGpu.class.getClassLoader(), new Class<?>[] { EGL10.class }, handler);
    }

    public static GL gl() {
        final AtomicInteger textureNames = new AtomicInteger();
        InvocationHandler handler = (proxy, method, args) -> {
            switch (method.getName()) {
                case "glGenTextures":
                    int[] names = (int[]) args[1];
                    for (int i = 0; i < (Integer) args[0]; i++) {
                        names[(Integer) args[2] + i] = textureNames.incrementAndGet();
                    }
                    return null;
                case "glGetIntegerv":
                    IntBuffer values = (IntBuffer) args[1];
                    // Writes 8 whatever parameter is asked for, unlike real GL, which gives the
                    // queried state's value.
                    values.put(values.position(), 8);
                    return null;
                case "glGetError":
                    return GL10.GL_NO_ERROR;
                default:
                    return defaultValue(method.getReturnType());
            }
        };
        return (GL) Proxy.newProxyInstance(StandInGpu.class.getClassLoader(),
                new Class<?>[] { GL10.class, GL11.class, GL11Ext.class }, handler);
    }

    /** EGL's calls answer true (done), GL's return nothing. */
    private static Object defaultValue(Class<?> type) {
        return type == boolean.class ? Boolean.TRUE : null;
    }
}
