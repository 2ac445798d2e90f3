/*
 * Hands a task's result to an OnSuccessListener. handle ignores tasks where isSuccessful is false
 * and returns when no listener is set; otherwise it queues a SuccessNotifierRunnable on the
 * executor.
 */
package app.tasks;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

final class SuccessNotifier<TResult> implements CompletionHandler<TResult> {
  final Object lock = new Object();
  private final Executor executor;
  @GuardedBy("mLock")
  OnSuccessListener<? super TResult> listener;

  public SuccessNotifier(Executor executor, OnSuccessListener<? super TResult> listener) {
    this.executor = executor;
    this.listener = listener;
  }

  @Override public final void handle(Task<TResult> task) {
    if (!task.isSuccessful()) {
      return;
    }
    synchronized (lock) {
      if (listener == null) {
        return;
      }
    }
    executor.execute(new SuccessNotifierRunnable(this, task));
  }
}
