/*
 * Checks the task library through TaskCompletionSource. It covers how results and failures reach
 * listeners on different executors, how continuations chain and pass on failure and cancellation,
 * and that a task completes only once. Listeners write to log, so the order of entries shows when
 * each one ran. The later executor only queues work until runQueued, so a test can hold a step
 * back.
 */
package app.tasks;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The tasks library: completion, listeners on their executors, continuations. */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {
    private final List<String> log = new ArrayList<>();
    private final List<Runnable> queued = new ArrayList<>();
    // runs nothing until run() is called, to show which executor a listener ran on
    private final Executor later = queued::add;

    /**
     * Iterates over a copy and removes each runnable before running it. Work queued during the
     * loop waits for the next call.
     */
    private void runQueued() {
        for (Runnable r : new ArrayList<>(queued)) {
            queued.remove(r);
            r.run();
        }
    }

    @Test
    public void resultReachesSuccessAndCompleteListenersOnTheirExecutors() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        Task<String> task = source.getTask();
        task.addOnSuccessListener(TaskExecutors.mainThreadExecutor, r -> log.add("success " + r))
                .addOnFailureListener(later, e -> log.add("failure"))
                .addOnCompleteListener(TaskExecutors.directExecutor, t -> log.add("complete " + t.isSuccessful()));
        source.setResult("ok");
        // Only the direct-executor listener has run inside setResult. The main-thread one waits
        // for the looper, and the failure listener never runs on success.
        assertEquals(List.of("complete true"), log);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("complete true", "success ok"), log);
        assertEquals("ok", task.getResult());
    }

    @Test
    public void failureReachesFailureListenersAndContinuations() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        Exception boom = new Exception("boom");
        // getResult throws on a failed task, so length fails with the same exception.
        Task<Integer> length = source.getTask().continueWith(TaskExecutors.directExecutor, t -> t.getResult().length());
        source.getTask().addOnSuccessListener(TaskExecutors.directExecutor, r -> log.add("success"));
        source.setException(boom);
        // A listener added after completion still runs, at once on the direct executor. The
        // success listener adds nothing.
        source.getTask().addOnFailureListener(TaskExecutors.directExecutor, e -> log.add("late failure " + e.getMessage()));
        assertEquals(List.of("late failure boom"), log);
        assertFalse(length.isSuccessful());
        assertSame(boom, length.getException());
        try {
            source.getTask().getResult();
            fail();
        } catch (RuntimeExecutionException expected) {
            assertSame(boom, expected.getCause());
        }
    }

    @Test
    public void continuationsChainResultsAndCancellation() {
        TaskCompletionSource<Integer> source = new TaskCompletionSource<>();
        TaskCompletionSource<String> inner = new TaskCompletionSource<>();
        Task<String> chained = source.getTask()
                .continueWith(TaskExecutors.directExecutor, t -> t.getResult() * 2)
                .continueWithTask(later, t -> {
                    log.add("then " + t.getResult());
                    return inner.getTask();
                });
        // The doubling runs directly (21 to 42), but the second step waits in the later queue, so
        // chained stays incomplete until runQueued. It then finishes only when inner does.
        source.setResult(21);
        assertFalse(chained.isComplete());
        runQueued();
        assertEquals(List.of("then 42"), log);
        inner.setResult("done");
        assertEquals("done", chained.getResult());

        TaskImpl<String> canceled = new TaskImpl<>();
        Task<Integer> after = canceled.continueWith(TaskExecutors.directExecutor, t -> 1);
        canceled.addOnCanceledListener(TaskExecutors.directExecutor, () -> log.add("canceled"));
        // cancel returns true on a task that was never completed. The earlier continuation is then
        // canceled too, and the canceled listener writes the last log entry.
        assertTrue(canceled.cancel());
        assertTrue(after.isCanceled());
        assertEquals("canceled", log.get(log.size() - 1));
    }

    @Test
    public void aTaskCompletesOnlyOnce() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        source.setResult("first");
        // After the first result, trySet calls return false and setResult throws
        // IllegalStateException. The result stays "first".
        assertFalse(source.trySetResult("second"));
        assertFalse(source.trySetException(new Exception()));
        try {
            source.setResult("again");
            fail();
        } catch (IllegalStateException expected) {
        }
        assertEquals("first", source.getTask().getResult());
    }
}
