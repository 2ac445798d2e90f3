/*
 * Executors for task callbacks. directExecutor runs a runnable inline, while mainThreadExecutor
 * posts it to a main-Looper Handler, so it runs later on the UI thread in posting order.
 */
package app.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class TaskExecutors {
  static final Executor directExecutor = new DirectExecutor();
  public static final Executor mainThreadExecutor = new MainThreadExecutor();

  private static final class MainThreadExecutor implements Executor {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override public final void execute(Runnable runnable) {
      handler.post(runnable);
    }
  }
}
