// Stand-in for the GL device behind android.opengl.GLSurfaceView (Robolectric shadow). There is no
// EGL on the host, so the view runs its Renderer on a render thread of its own: once the view's
// surface exists with a size, onSurfaceCreated and onSurfaceChanged(w, h), then onDrawFrame for
// each requestRender (several requests before a frame make one frame); queueEvent runs there;
// onPause/onResume stop and restart it (the surface is created again after a pause). The
// renderer draws into a view-sized frame (frameBuffer()), which is shown when the window is
// drawn.
package com.selverel.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Implements(GLSurfaceView.class)
public class ShadowGLDevice extends ShadowSurfaceDevice {

    private static final Set<ShadowGLDevice> running = ConcurrentHashMap.newKeySet();

    private final Object lock = new Object();
    private GLSurfaceView.Renderer renderer;
    private Thread renderThread;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private final ArrayList<Runnable> events = new ArrayList<Runnable>();
    private boolean renderRequested = true;
    private boolean paused;
    private boolean pauseSeen;
    private boolean hasSurface;
    private int width;
    private int height;
    private boolean sizeChanged;
    private boolean exit;

    // The renderer draws into back; after each frame it becomes front, which the window shows.
    private final Object frameLock = new Object();
    private Bitmap back;
    private Bitmap front;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        // Unlike GLSurfaceView, which throws IllegalStateException when setRenderer is called a
        // second time, this stub accepts it and starts another render thread.
        this.renderer = renderer;
        startRenderThread();
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        synchronized (lock) {
            // Unlike GLSurfaceView, which throws IllegalArgumentException for a mode other than
            // RENDERMODE_WHEN_DIRTY or RENDERMODE_CONTINUOUSLY, this stub takes any value, and the
            // render loop treats every mode but continuous as when-dirty.
            this.renderMode = renderMode;
            lock.notifyAll();
        }
    }

    @Implementation
    protected void requestRender() {
        synchronized (lock) {
            renderRequested = true;
            lock.notifyAll();
        }
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        synchronized (lock) {
            // A null Runnable is queued here, unlike GLSurfaceView, which throws
            // IllegalArgumentException for it.
            events.add(r);
            lock.notifyAll();
        }
    }

    @Implementation
    protected void onPause() {
        synchronized (lock) {
            paused = true;
            lock.notifyAll();
            // Like GLSurfaceView, wait until the render thread has left its frame and stopped.
            while (!pauseSeen && renderThread != null && renderThread.isAlive() && renderThread != Thread.currentThread()) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    @Implementation
    protected void onResume() {
        synchronized (lock) {
            paused = false;
            pauseSeen = false;
            renderRequested = true;
            lock.notifyAll();
        }
    }

    @Implementation
    protected void surfaceCreated(SurfaceHolder holder) {
        synchronized (lock) {
            hasSurface = true;
            lock.notifyAll();
        }
    }

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        synchronized (lock) {
            width = w;
            height = h;
            sizeChanged = true;
            lock.notifyAll();
        }
    }

    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (lock) {
            // Unlike GLSurfaceView, which blocks until its render thread has let go of the
            // surface, this stub returns at once, even while a frame may still be running.
            hasSurface = false;
            lock.notifyAll();
        }
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Back in a window after leaving one: the render thread starts again.
        if (renderer != null && renderThread == null) {
            startRenderThread();
        }
    }

    @Override
    protected void onWindowDetached() {
        stopRenderThread();
    }

    @Implementation
    @Override
    protected void dispatchDraw(Canvas canvas) {
        synchronized (frameLock) {
            if (front != null) {
                canvas.drawBitmap(front, 0, 0, null);
            }
        }
    }

    /**
     * The frame being drawn, as large as the surface. Only for the renderer, on the render thread.
     */
    protected Bitmap frameBuffer() {
        return back;
    }

    private void startRenderThread() {
        synchronized (lock) {
            exit = false;
            renderRequested = true;
            renderThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        renderLoop();
                    } catch (InterruptedException e) {
                        // stopped
                    } finally {
                        running.remove(ShadowGLDevice.this);
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                    }
                }
            }, "GLThread " + realView.getClass().getSimpleName());
            renderThread.setDaemon(true);
            running.add(this);
            renderThread.start();
        }
    }

    private void stopRenderThread() {
        Thread thread;
        synchronized (lock) {
            thread = renderThread;
            renderThread = null;
            exit = true;
            lock.notifyAll();
        }
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void renderLoop() throws InterruptedException {
        boolean surfaceReady = false;
        while (true) {
            Runnable event = null;
            boolean create = false;
            boolean change = false;
            int w = 0;
            int h = 0;
            synchronized (lock) {
                while (true) {
                    if (exit) {
                        return;
                    }
                    if (!events.isEmpty()) {
                        event = events.remove(0);
                        break;
                    }
                    if (paused || !hasSurface || width <= 0 || height <= 0) {
                        // No surface to draw on: it is created again when drawing can go on.
                        surfaceReady = false;
                        if (paused && !pauseSeen) {
                            pauseSeen = true;
                            lock.notifyAll();
                        }
                        lock.wait();
                        continue;
                    }
                    if (!surfaceReady) {
                        surfaceReady = true;
                        create = true;
                        sizeChanged = true;
                    }
                    if (sizeChanged) {
                        sizeChanged = false;
                        change = true;
                        renderRequested = true;
                    }
                    if (renderRequested || renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
                        renderRequested = false;
                        w = width;
                        h = height;
                        break;
                    }
                    lock.wait();
                }
            }
            if (event != null) {
                event.run();
                continue;
            }
            if (create) {
                // The renderer gets null for its GL10 and EGLConfig, unlike GLSurfaceView, which
                // passes real objects, here and in onSurfaceChanged and onDrawFrame.
                renderer.onSurfaceCreated(null, null);
            }
            if (change) {
                synchronized (frameLock) {
                    back = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    front = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                }
                renderer.onSurfaceChanged(null, w, h);
            }
            renderer.onDrawFrame(null);
            synchronized (frameLock) {
                Bitmap shown = back;
                back = front;
                front = shown;
            }
            realView.postInvalidate();
            if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
                // Continuous frames are paced by a fixed 16 ms sleep, not by buffer swaps as in
                // GLSurfaceView.
                Thread.sleep(16);
            }
        }
    }

    @Resetter
    public static void reset() {
        for (ShadowGLDevice device : running) {
            device.stopRenderThread();
        }
    }
}
