/*
 * Reports a task's exception to an OnFailureListener, but only for tasks that are neither
 * successful nor canceled. As in the other notifiers, handle checks the listener under the lock
 * before queuing a FailureNotifierRunnable on the executor.
 */
package app.tasks;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

final class FailureNotifier<TResult> implements CompletionHandler<TResult> {
  final Object lock = new Object();
  private final Executor executor;
  @GuardedBy("mLock")
  OnFailureListener listener;

  public FailureNotifier(Executor executor, OnFailureListener listener) {
    this.executor = executor;
    this.listener = listener;
  }

  @Override public final void handle(Task<TResult> task) {
    if (task.isSuccessful()) {
      return;
    }
    if (task.isCanceled()) {
      return;
    }
    synchronized (lock) {
      if (listener == null) {
        return;
      }
    }
    executor.execute(new FailureNotifierRunnable(this, task));
  }
}
