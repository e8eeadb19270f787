/*
 * Runs a task's work on a shared thread pool and hands its progress and result to the main thread,
 * checking a volatile cancel flag before each hand-off. execute moves the status from PENDING to
 * RUNNING and calls onPreExecute on the caller's thread. It then queues doInBackground, whose
 * result is posted to the main looper; that step marks the task FINISHED and calls onPostExecute
 * unless the task was cancelled.
 */
package helper;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a background thread and hands its result to onPostExecute on the main
 * looper. A task runs once; a cancelled task skips onPostExecute.
 */
public abstract class AsyncTaskBase<Params, Progress, Result> {
    public enum TaskStatus {PENDING, RUNNING, FINISHED}

    /**
     * Shared by every task; a cached pool starts a new thread when none is idle, so one long task
     * does not hold up another.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private volatile TaskStatus status = TaskStatus.PENDING;
    private volatile boolean cancelled;

    public TaskStatus getStatus() {
        return status;
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        return true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @SafeVarargs
    public final AsyncTaskBase<Params, Progress, Result> execute(final Params... params) {
        if (status != TaskStatus.PENDING) {
            throw new IllegalStateException("A task can be executed only once");
        }
        status = TaskStatus.RUNNING;
        onPreExecute();
        // onPreExecute may cancel the task; then doInBackground never runs and the status goes
        // straight to FINISHED.
        if (cancelled) {
            status = TaskStatus.FINISHED;
            return this;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = doInBackground(params);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        // Set even when cancelled, so getStatus reports FINISHED once the posted
                        // runnable has run.
                        status = TaskStatus.FINISHED;
                        if (!cancelled) {
                            onPostExecute(result);
                        }
                    }
                });
            }
        });
        return this;
    }

    @SafeVarargs
    public final void publishProgress(final Progress... values) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    onProgressUpdate(values);
                }
            }
        });
    }

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    @SuppressWarnings("unchecked")
    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }
}
