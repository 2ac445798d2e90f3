/*
 * Maps a finished task to a value for a follow-on task.
 */
package app.tasks;

public interface Continuation<TResult, TContinuationResult> {
  TContinuationResult then(Task<TResult> task);
}
