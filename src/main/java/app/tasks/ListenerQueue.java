/*
 * Stores completion handlers for a task and runs each one once, in insertion order, when drain is
 * called. drain polls and runs handlers outside the lock until the deque is empty, so a handler
 * may add more. A drain that starts while another is running, or before any addListener call,
 * returns at once.
 */
package app.tasks;

import java.util.ArrayDeque;
import java.util.Queue;

import javax.annotation.concurrent.GuardedBy;

final class ListenerQueue<TResult> {
  private final Object lock = new Object();
  @GuardedBy("mLock")
  private Queue<CompletionHandler<TResult>> queue;
  @GuardedBy("mLock")
  private boolean executing;

  public final void drain(Task<TResult> task) {
    synchronized (lock) {
      if (queue == null || executing) {
        return;
      } else {
        executing = true;
      }
    }
    while (true) {
      final CompletionHandler<TResult> handler;
      synchronized (lock) {
        handler = queue.poll();
        if (handler == null) {
          executing = false;
          break;
        }
      }
      handler.handle(task);
    }
  }

  public final void addListener(CompletionHandler<TResult> handler) {
    synchronized (lock) {
      if (queue == null) {
        queue = new ArrayDeque<>();
      }
      queue.add(handler);
    }
  }
}
