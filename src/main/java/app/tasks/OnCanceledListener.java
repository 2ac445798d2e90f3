/*
 * Called when a Task ends by cancellation; registered through Task.addOnCanceledListener.
 */
package app.tasks;

public interface OnCanceledListener {
  void onCanceled();
}
