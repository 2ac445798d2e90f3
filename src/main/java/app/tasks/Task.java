/*
 * Abstract view of an asynchronous outcome: a task ends once, as a success with a result, a
 * failure with an exception, or a cancellation. Each listener is registered with the Executor it
 * runs on, and each add method returns the task so registrations can be chained. continueWith and
 * continueWithTask return a new task fed by this one's outcome; the second takes a continuation
 * that itself yields a Task.
 */
package app.tasks;

import java.util.concurrent.Executor;

/**
 * The result of an asynchronous operation: success with a result, failure with an exception, or cancellation.
 */
public abstract class Task<TResult> {
  public abstract boolean isComplete();

  public abstract boolean isSuccessful();

  public abstract boolean isCanceled();

  public abstract TResult getResult();

  public abstract Exception getException();

  public abstract Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener);

  public abstract Task<TResult> addOnFailureListener(Executor executor, OnFailureListener listener);

  public abstract Task<TResult> addOnCanceledListener(Executor executor, OnCanceledListener listener);

  public abstract Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener);

  public abstract <TContinuationResult> Task<TContinuationResult> continueWith(
      Executor executor, Continuation<TResult, TContinuationResult> continuation);

  /**
   * The continuation here returns a Task rather than a plain value.
   */
  public abstract <TContinuationResult> Task<TContinuationResult> continueWithTask(
      Executor executor, Continuation<TResult, Task<TContinuationResult>> continuation);
}
