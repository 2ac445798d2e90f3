/*
 * Delivers a cancellation callback for a finished task. handle ignores tasks that are not canceled
 * and returns when no listener is set; otherwise it queues a CancelNotifierRunnable on the
 * executor. The runnable re-checks the non-final listener under the same lock.
 */
package app.tasks;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

final class CancelNotifier<TResult> implements CompletionHandler<TResult> {
  final Object lock = new Object();
  private final Executor executor;
  @GuardedBy("mLock")
  OnCanceledListener listener;

  public CancelNotifier(Executor executor, OnCanceledListener listener) {
    this.executor = executor;
    this.listener = listener;
  }

  @Override
  public final void handle(Task task) {
    if (!task.isCanceled()) {
      return;
    }
    synchronized (lock) {
      if (listener == null) {
        return;
      }
    }
    executor.execute(new CancelNotifierRunnable(this));
  }
}
