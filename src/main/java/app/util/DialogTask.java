/*
 * Runs TaskCallback.doInBackground on a worker thread, optionally behind a progress dialog, and
 * hands the returned value to onResult on the UI thread. execute builds a TaskRunner and starts
 * it. start calls onPrepare, shows the dialog, then submits runInBackground to the runner's own
 * executor. Each step first checks isAlive, which turns false once the dialog is cancelled or the
 * activity is collected or destroyed, so the later steps are skipped. Cancelling shuts the
 * executor down but does not interrupt a doInBackground that is already running; its result is
 * simply never delivered.
 */
package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.TextView;

import res.DialogIds;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DialogTask {

    /**
     * 后台执行一段任务并用对话框显示,异步
     *
     * @param activity 用于初始化对话框窗口和的actvity对象
     * @param config   任务的对话框配置
     * @param callback 任务回调
     */
    public static void execute(Activity activity, TaskConfig config, TaskCallback callback) {
        new TaskRunner(activity, config, callback).start();
    }

    public static class TaskRunner {

        /**
         * A weak reference lets a closed activity be collected while the task is still pending.
         */
        private WeakReference<Activity> activityRef;
        private TaskConfig config;
        private TaskCallback callback;
        private Dialog dialog;
        private TextView messageView;
        private ExecutorService executor = Executors.newCachedThreadPool();
        /**
         * Volatile because the cancel listener writes it on the UI thread while the worker thread
         * reads it.
         */
        private volatile boolean cancelled = false;

        public TaskRunner(Activity activity, TaskConfig config, TaskCallback callback) {
            this.activityRef = new WeakReference<>(activity);
            this.config = config;
            this.callback = callback;
        }

        private boolean isAlive() {
            if (cancelled) {
                return false;
            }
            Activity activity = this.activityRef.get();
            return activity != null && !activity.isDestroyed();
        }

        private void deliverResult(Object result) {
            // The dialog is dismissed before onResult runs, so the callback sees it already
            // closed.
            if (this.config.showDialog) {
                if (this.dialog != null) {
                    DialogUtils.dismiss(dialog);
                }
            }
            this.callback.onResult(result);
        }

        private void runInBackground() {
            if (this.isAlive()) {
                Object result = this.callback.doInBackground(this);
                // Checked again after the background work so that no result is posted if the task
                // was cancelled, or the activity went away, in the meantime.
                if (this.isAlive()) {
                    ThreadUtil.runOnUiThread(this.activityRef.get(), () -> this.deliverResult(result));
                }
            }
        }

        private void start() {
            if (this.isAlive()) {
                // onPrepare runs on the thread that called execute, before any dialog exists.
                this.callback.onPrepare(this);
                if (this.config.showDialog) {
                    if (this.config.cancelable) {
                        this.dialog = DialogUtils.createProgressDialog(this.activityRef.get(), this.config.title, true, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // The flag is set before shutdown so isAlive fails for the queued
                                // or running task even if it has already been submitted.
                                TaskRunner.this.cancelled = true;
                                if (!TaskRunner.this.executor.isShutdown()) {
                                    TaskRunner.this.executor.shutdown();
                                    Log.d(DialogTask.class.getSimpleName(), "后台任务停止");
                                }
                            }
                        });
                    } else {
                        this.dialog = DialogUtils.createProgressDialog(this.activityRef.get(), this.config.title, false, null);
                    }
                    this.messageView = this.dialog.getWindow().getDecorView().findViewById(DialogIds.message);
                    DialogUtils.show(this.dialog);
                }
                // The work is submitted only after the dialog is shown, so the dialog is visible
                // before doInBackground starts.
                this.executor.execute(() -> this.runInBackground());
            }
        }
    }

    public abstract static class TaskCallback {

        /**
         * @param runner 用于控制任务的异常停止
         */
        public void onPrepare(TaskRunner runner) {
        }

        public abstract Object doInBackground(TaskRunner runner);

        public abstract void onResult(Object result);

    }

    /**
     * By default a progress dialog with title is shown and the user cannot cancel it.
     */
    public static class TaskConfig {

        public String title;

        public boolean showDialog = true;

        public boolean cancelable = false;

    }

}
