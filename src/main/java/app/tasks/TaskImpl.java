/*
 * Holds one outcome under a lock, and whichever completing call comes first wins. Listeners go
 * into a ListenerQueue that is drained, outside the lock, each time the task completes or a
 * listener is added after completion.
 */
package app.tasks;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

/**
 * The task of a TaskCompletionSource: completes once and hands its outcome to the queued listeners.
 */
final class TaskImpl<TResult> extends Task<TResult> {
  /**
   * Guards the four outcome fields below; the listener queue is not guarded by it.
   */
  private final Object lock = new Object();
  private final ListenerQueue<TResult> listeners = new ListenerQueue<>();
  @GuardedBy("lock")
  private boolean complete;
  @GuardedBy("lock")
  private boolean canceled;
  @GuardedBy("lock")
  private TResult result;
  @GuardedBy("lock")
  private Exception exception;

  @Override public final boolean isComplete() {
    synchronized (lock) {
      return complete;
    }
  }

  @Override public final boolean isSuccessful() {
    synchronized (lock) {
      // Cancellation leaves exception null, so canceled must be checked separately.
      return complete && !canceled && exception == null;
    }
  }

  @Override public final boolean isCanceled() {
    synchronized (lock) {
      return canceled;
    }
  }

  /**
   * Checks run in order: not complete, then canceled, then failed (wrapped in
   * RuntimeExecutionException). Only then is the stored result returned, and it may be null.
   */
  @Override public final TResult getResult() {
    synchronized (lock) {
      if (!complete) {
        throw new IllegalStateException("Task is not yet complete");
      }
      if (canceled) {
        throw new IllegalStateException("Task is cancelled");
      }
      if (exception != null) {
        throw new RuntimeExecutionException(exception);
      }
      return result;
    }
  }

  @Override public final Exception getException() {
    synchronized (lock) {
      return exception;
    }
  }

  @Override public final Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener) {
    return queue(new SuccessNotifier<>(executor, listener));
  }

  @Override public final Task<TResult> addOnFailureListener(Executor executor, OnFailureListener listener) {
    return queue(new FailureNotifier<>(executor, listener));
  }

  @Override public final Task<TResult> addOnCanceledListener(Executor executor, OnCanceledListener listener) {
    return queue(new CancelNotifier<>(executor, listener));
  }

  @Override public final Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener) {
    return queue(new CompleteNotifier<>(executor, listener));
  }

  @Override public final <TContinuationResult> Task<TContinuationResult> continueWith(
      Executor executor, Continuation<TResult, TContinuationResult> continuation) {
    // The new task is returned at once; the handler queued with it receives this task's outcome
    // when it is drained.
    TaskImpl<TContinuationResult> next = new TaskImpl<>();
    queue(new ContinueCompletionHandler<>(executor, continuation, next));
    return next;
  }

  @Override public final <TContinuationResult> Task<TContinuationResult> continueWithTask(
      Executor executor, Continuation<TResult, Task<TContinuationResult>> continuation) {
    TaskImpl<TContinuationResult> next = new TaskImpl<>();
    queue(new SuccessContinuationHandler<>(executor, continuation, next));
    return next;
  }

  // Queues the handler; a task that is already complete hands it its outcome at once.
  private Task<TResult> queue(CompletionHandler<TResult> handler) {
    // The handler is added before completion is checked. A completion that happens between these
    // steps is then covered either by the completing call's drain or by the drain below.
    listeners.addListener(handler);
    synchronized (lock) {
      if (!complete) {
        return this;
      }
    }
    // Drained outside the lock, so handlers never run while the lock is held.
    listeners.drain(this);
    return this;
  }

  /**
   * Throws if the task is already complete; trySetResult returns false instead.
   */
  public final void setResult(TResult result) {
    if (!trySetResult(result)) {
      throw new IllegalStateException("Task is already complete");
    }
  }

  public final void setException(Exception e) {
    if (!trySetException(e)) {
      throw new IllegalStateException("Task is already complete");
    }
  }

  public final boolean trySetResult(TResult result) {
    synchronized (lock) {
      // trySetResult, trySetException and cancel share this check, so only the first of them takes
      // effect and later calls change nothing.
      if (complete) {
        return false;
      }
      complete = true;
      this.result = result;
    }
    listeners.drain(this);
    return true;
  }

  public final boolean trySetException(Exception e) {
    synchronized (lock) {
      if (complete) {
        return false;
      }
      complete = true;
      // A null e leaves exception null, so isSuccessful then reports true and getResult returns
      // the null result.
      exception = e;
    }
    listeners.drain(this);
    return true;
  }

  public final boolean cancel() {
    synchronized (lock) {
      if (complete) {
        return false;
      }
      complete = true;
      // result and exception stay null, so getException returns null for a canceled task.
      canceled = true;
    }
    listeners.drain(this);
    return true;
  }
}
