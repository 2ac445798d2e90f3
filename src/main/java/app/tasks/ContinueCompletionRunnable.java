/*
 * A canceled input cancels source without calling the continuation. A RuntimeExecutionException
 * becomes its cause when that cause is an Exception, and any other exception fails source.
 * Otherwise the returned value, even null, becomes the result.
 */
package app.tasks;

final class ContinueCompletionRunnable implements Runnable {
  private final ContinueCompletionHandler parent;
  private final Task task;

  ContinueCompletionRunnable(ContinueCompletionHandler parent, Task task) {
    this.parent = parent;
    this.task = task;
  }

  @Override public final void run() {
    if (task.isCanceled()) {
      parent.source.cancel();
      return;
    }
    Object o;
    try {
      o = parent.continuation.then(task);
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
    parent.source.setResult(o);
  }
}
