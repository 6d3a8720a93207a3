/*
 * GPU stand-in: the GPU is a device, not rebuilt here. Android's EGLContext loads the native EGL,
 * which does not exist under Robolectric; this class takes its place on the class path of the
 * tests and the start and hands out the stand-in EGL, whose contexts draw nothing.
 */
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {

    private static final EGL EGL_INSTANCE = stubs.gpu.StandInGpu.egl();

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
