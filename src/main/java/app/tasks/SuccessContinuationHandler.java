/*
 * Lets a continuation return a Task and forwards that task's outcome to source. handle queues a
 * SuccessContinuationRunnable on the executor. The runnable registers this object as the success,
 * failure and cancel listener on the returned task. Those three callbacks then set the result, the
 * exception or the cancellation of source.
 */
package app.tasks;

import java.util.concurrent.Executor;

final class SuccessContinuationHandler<TResult, TContinuationResult> implements OnCanceledListener, OnFailureListener, OnSuccessListener<TContinuationResult>, CompletionHandler<TResult> {
  private final Executor executor;
  final Continuation<TResult, Task<TContinuationResult>> continuation;
  final TaskImpl<TContinuationResult> source;

  public SuccessContinuationHandler(Executor executor, Continuation<TResult, Task<TContinuationResult>> continuation, TaskImpl<TContinuationResult> source) {
    this.executor = executor;
    this.continuation = continuation;
    this.source = source;
  }

  @Override public final void handle(Task<TResult> task) {
    executor.execute(new SuccessContinuationRunnable(this, task));
  }

  @Override public final void onSuccess(TContinuationResult r) {
    source.setResult(r);
  }

  @Override public final void onCanceled() {
    source.cancel();
  }

  @Override public final void onFailure(Exception ex) {
    source.setException(ex);
  }
}
