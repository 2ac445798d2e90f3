/*
 * Under the notifier's lock, calls onComplete with the captured task, or does nothing if the
 * listener has become null.
 */
package app.tasks;

final class CompleteNotifierRunnable implements Runnable {
  private final CompleteNotifier parent;
  private final Task task;

  CompleteNotifierRunnable(CompleteNotifier parent, Task task) {
    this.parent = parent;
    this.task = task;
  }

  @Override public final void run() {
    synchronized (parent.lock) {
      if (parent.listener != null) {
        parent.listener.onComplete(task);
      }
    }
  }
}
