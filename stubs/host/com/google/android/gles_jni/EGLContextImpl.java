/*
 * GPU stand-in: Android's EGL context wraps the native GL, which does not exist under
 * Robolectric. This class takes its place on the class path of the tests and the start; its GL
 * accepts every call and draws nothing.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {

    private final GL gl = stubs.gpu.StandInGpu.gl();

    long mEGLContext;

    public EGLContextImpl(long context) {
        mEGLContext = context;
    }

    @Override
    public GL getGL() {
        return gl;
    }
}
