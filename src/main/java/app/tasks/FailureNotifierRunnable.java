/*
 * Under the notifier's lock, calls onFailure with task.getException(), skipping the call if the
 * listener became null after handle ran.
 */
package app.tasks;

final class FailureNotifierRunnable implements Runnable {
  private final FailureNotifier parent;
  private final Task task;

  FailureNotifierRunnable(FailureNotifier parent, Task task) {
    this.parent = parent;
    this.task = task;
  }

  @Override public final void run() {
    synchronized (parent.lock) {
      if (parent.listener != null) {
        parent.listener.onFailure(task.getException());
      }
    }
  }
}
