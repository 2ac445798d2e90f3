/*
 * Producer side of a task. getTask always returns the one TaskImpl made with this object, and the
 * set and trySet methods settle it; the trySet forms return TaskImpl's boolean.
 */
package app.tasks;

public class TaskCompletionSource<TResult> {
  private final TaskImpl<TResult> task = new TaskImpl<>();

  public Task<TResult> getTask() {
    return task;
  }

  public void setException(Exception ex) {
    task.setException(ex);
  }

  public void setResult(TResult result) {
    task.setResult(result);
  }

  public boolean trySetException(Exception ex) {
    return task.trySetException(ex);
  }

  public boolean trySetResult(TResult result) {
    return task.trySetResult(result);
  }
}
