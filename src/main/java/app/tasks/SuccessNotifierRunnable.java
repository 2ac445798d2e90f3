/*
 * Under the notifier's lock, calls onSuccess with task.getResult(), unless the listener has since
 * become null.
 */
package app.tasks;

final class SuccessNotifierRunnable implements Runnable {
  private final SuccessNotifier parent;
  private final Task task;

  SuccessNotifierRunnable(SuccessNotifier parent, Task task) {
    this.parent = parent;
    this.task = task;
  }

  @Override public final void run() {
    synchronized (parent.lock) {
      if (parent.listener != null) {
        parent.listener.onSuccess(task.getResult());
      }
    }
  }
}
