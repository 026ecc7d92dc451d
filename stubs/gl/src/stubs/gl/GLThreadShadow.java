package stubs.gl;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.opengl.GLSurfaceView;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stands in for GLSurfaceView's GL thread and the device's OpenGL ES under Robolectric, where the
 * real GL thread waits for a surface that never comes. While that thread lives (until the view is
 * detached or Robolectric resets) and the view is shown, laid out and not paused, this calls the
 * renderer as a phone does: onSurfaceCreated, onSurfaceChanged (again when the size changes or the
 * view is shown again), then onDrawFrame every 16 ms, with a GL10 whose calls do nothing and
 * return 0, false or null; glGenTextures hands out ids 1, 2, 3 and so on. After onPause, onResume
 * starts from onSurfaceCreated again.
 */
@Implements(GLSurfaceView.class)
public class GLThreadShadow extends ShadowGLSurfaceView {
  public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
      new Class<?>[] {GL10.class}, (proxy, method, args) -> call(method, args));
  private static int lastTexture;

  @RealObject private GLSurfaceView view;
  private volatile boolean paused;
  /** Frames drawn so far, and what the renderer threw (which ends the thread, as on a phone). */
  public volatile int frames;
  public volatile Throwable failure;

  private static synchronized Object call(Method method, Object[] args) {
    if (method.getName().equals("glGenTextures") && args[1] instanceof int[]) {
      for (int i = 0; i < (Integer) args[0]; i++) ((int[]) args[1])[(Integer) args[2] + i] = ++lastTexture;
    }
    Class<?> type = method.getReturnType();
    return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
  }

  @Implementation
  protected void setRenderer(GLSurfaceView.Renderer renderer) {
    reflector(GLSurfaceViewDirect.class, view).setRenderer(renderer);
    Thread glThread = ReflectionHelpers.getField(view, "mGLThread");
    Thread thread = new Thread(() -> run(renderer, glThread), "GLThread stand-in");
    thread.setDaemon(true);
    thread.start();
  }

  private void run(GLSurfaceView.Renderer renderer, Thread glThread) {
    int width = 0, height = 0;
    boolean created = false;
    try {
      while (glThread.isAlive()) {
        created &= !paused;
        if (paused || !view.isShown() || view.getWidth() == 0) {
          width = 0;
        } else {
          if (!created) {
            renderer.onSurfaceCreated(GL, new EGLConfig() {});
            created = true;
          }
          if (width != view.getWidth() || height != view.getHeight()) {
            width = view.getWidth();
            height = view.getHeight();
            renderer.onSurfaceChanged(GL, width, height);
          }
          renderer.onDrawFrame(GL);
          frames++;
        }
        Thread.sleep(16);
      }
    } catch (Throwable t) {
      failure = t;
      t.printStackTrace();
    }
  }

  @Implementation
  protected void onPause() {
    paused = true;
  }

  @Implementation
  protected void onResume() {
    paused = false;
  }

  @ForType(GLSurfaceView.class)
  interface GLSurfaceViewDirect {
    @Direct
    void setRenderer(GLSurfaceView.Renderer renderer);
  }
}
