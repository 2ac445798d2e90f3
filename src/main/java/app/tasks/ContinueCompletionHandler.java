/*
 * Chains a Continuation after a task. handle queues a ContinueCompletionRunnable on the executor,
 * and that runnable settles source, the follow-on task, from the continuation's outcome.
 */
package app.tasks;

import java.util.concurrent.Executor;

final class ContinueCompletionHandler<TResult, TContinuationResult> implements CompletionHandler<TResult> {
  private final Executor executor;
  final Continuation<TResult, TContinuationResult> continuation;
  final TaskImpl<TContinuationResult> source;

  public ContinueCompletionHandler(Executor executor, Continuation<TResult, TContinuationResult> continuation, TaskImpl<TContinuationResult> source) {
    this.executor = executor;
    this.continuation = continuation;
    this.source = source;
  }

  @Override public final void handle(Task<TResult> task) {
    executor.execute(new ContinueCompletionRunnable(this, task));
  }
}
