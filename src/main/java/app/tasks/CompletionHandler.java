/*
 * Step run for each queued listener once a task finishes.
 */
package app.tasks;

interface CompletionHandler<TResult> {
  void handle(Task<TResult> task);
}
