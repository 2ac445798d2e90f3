/*
 * Calls the continuation for the finished task. A thrown exception fails source, unwrapped from
 * RuntimeExecutionException when its cause is an Exception, and a null return fails source with a
 * NullPointerException. The parent listens on a returned task through the direct executor, so its
 * outcome reaches source on whichever thread completes it.
 */
package app.tasks;

import java.util.concurrent.Executor;

final class SuccessContinuationRunnable implements Runnable {
  private final SuccessContinuationHandler parent;
  private final Task task;

  SuccessContinuationRunnable(SuccessContinuationHandler parent, Task task) {
    this.parent = parent;
    this.task = task;
  }

  @Override public final void run() {
    Task<?> t;
    try {
      t = (Task<?>) parent.continuation.then(task);
    } catch (RuntimeExecutionException e) {
      if (e.getCause() instanceof Exception) {
        parent.source.setException((Exception) e.getCause());
      } else {
        parent.source.setException(e);
      }
      return;
    } catch (Exception e) {
      parent.source.setException(e);
      return;
    }
    if (t == null) {
      parent.onFailure(new NullPointerException("Continuation returned null"));
      return;
    }
    Executor executor = TaskExecutors.directExecutor;
    t.addOnSuccessListener(executor, parent);
    t.addOnFailureListener(executor, parent);
    t.addOnCanceledListener(executor, parent);
  }
}
