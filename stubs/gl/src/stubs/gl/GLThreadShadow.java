package stubs.gl;

import android.opengl.GLSurfaceView;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * Stands in for GLSurfaceView's GL thread and the device's OpenGL ES under Robolectric. While the
 * view is attached, laid out and not paused, a thread calls the renderer as a phone does:
 * onSurfaceCreated, onSurfaceChanged (again when the size changes), then onDrawFrame every 16 ms,
 * with a GL10 whose calls do nothing and return 0, false or null; glGenTextures hands out ids 1, 2,
 * 3 and so on. After onPause it starts again from onSurfaceCreated on onResume.
 */
@Implements(GLSurfaceView.class)
public class GLThreadShadow extends ShadowGLSurfaceView {
  public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
      new Class<?>[] {GL10.class}, (proxy, method, args) -> call(method, args));
  private static final Set<GLThreadShadow> running = ConcurrentHashMap.newKeySet();
  private static int lastTexture;

  @RealObject private GLSurfaceView view;
  private Thread thread;
  private volatile boolean paused, ended;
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
    running.add(this);
    thread = new Thread(() -> run(renderer), "GLThread stand-in");
    thread.setDaemon(true);
    thread.start();
  }

  private void run(GLSurfaceView.Renderer renderer) {
    int width = 0, height = 0;
    boolean created = false;
    try {
      while (!ended) {
        if (paused || !view.isAttachedToWindow() || view.getWidth() == 0) {
          created = false;
        } else {
          if (!created) {
            renderer.onSurfaceCreated(GL, new EGLConfig() {});
            created = true;
            width = 0;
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
    } catch (InterruptedException e) {
      // ended
    } catch (Throwable t) {
      failure = t;
      t.printStackTrace();
    }
    running.remove(this);
  }

  @Implementation
  protected void onPause() {
    paused = true;
  }

  @Implementation
  protected void onResume() {
    paused = false;
  }

  /** Ends every GL thread when Robolectric resets between tests. */
  @Resetter
  public static void endAll() throws InterruptedException {
    for (GLThreadShadow shadow : running) {
      shadow.ended = true;
      shadow.thread.join(1000);
    }
  }
}
