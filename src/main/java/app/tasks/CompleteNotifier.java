/*
 * Passes every finished task to an OnCompleteListener, whatever its outcome. handle checks under
 * the lock that a listener is set, then queues a CompleteNotifierRunnable on the executor, which
 * re-checks before calling onComplete.
 */
package app.tasks;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

final class CompleteNotifier<TResult> implements CompletionHandler<TResult> {
  final Object lock = new Object();
  private final Executor executor;
  @GuardedBy("mLock")
  OnCompleteListener<TResult> listener;

  public CompleteNotifier(Executor executor, OnCompleteListener<TResult> listener) {
    this.executor = executor;
    this.listener = listener;
  }

  @Override public final void handle(Task<TResult> task) {
    synchronized (lock) {
      if (listener == null) {
        return;
      }
    }
    executor.execute(new CompleteNotifierRunnable(this, task));
  }
}
