/*
 * Runnable whose run does nothing, for places needing one.
 */
package app.tasks;

final class EmptyRunnable implements Runnable {
  @Override public void run() {}
}
