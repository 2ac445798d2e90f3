/*
 * Runs on the notifier's executor and calls onCanceled while holding the notifier's lock, skipping
 * the call if the listener is now null.
 */
package app.tasks;

final class CancelNotifierRunnable implements Runnable {
  private final CancelNotifier parent;

  CancelNotifierRunnable(CancelNotifier parent) {
    this.parent = parent;
  }

  @Override public final void run() {
    synchronized (parent.lock) {
      if (parent.listener != null) {
        parent.listener.onCanceled();
      }
    }
  }
}
