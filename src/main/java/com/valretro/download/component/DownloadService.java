/*
 * Runs one downloader per task id and keeps them in a map shared by the start, stop and finish
 * commands. Each command arrives as an intent whose "action" extra names the step and whose
 * "taskId" extra names the task. startTask reads the Plan and picks a downloader class from its
 * type, stopTask stops and drops the downloader, and finishTask asks a live task to end. Apart
 * from the clear in onDestroy, tasks leave the map through removeTask, which either restarts the
 * task or stops the service once the map is empty. The notification is refreshed when a task is
 * added, or when one is removed while others remain.
 */
package com.valretro.download.component;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.valretro.download.core.AbstractDownloader;
import com.valretro.download.core.FileDownloader;
import com.valretro.download.core.FlvLiveTask;
import com.valretro.download.core.M3U8LiveTask;
import com.valretro.download.core.M3u8Downloader;
import com.valretro.download.core.MpdDownloader;
import com.valretro.download.core.MpdLiveTask;
import com.valretro.download.core.ParallelDownloader;
import com.valretro.download.core.Plan;
import com.valretro.download.core.TsLiveTask;
import com.valretro.download.core.YtMergeDownloader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public final class DownloadService extends Service {
    private static final String TAG = DownloadService.class.getSimpleName();
    /**
     * Keyed by task id, each value is the downloader now running for that id. The concurrent map
     * lets isRunning and notifyTaskChanged read it without taking the lock that the other methods
     * hold.
     */
    private final Map<Long, AbstractDownloader> tasks = new ConcurrentHashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is driven only by start intents
        // handled in onStartCommand.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "下载服务创建");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getStringExtra("action");
        // A missing taskId extra reads as 0, and that value goes on to the Plan lookup like any
        // other id.
        final long taskId = intent.getLongExtra("taskId", 0L);
        // An intent without an action, or with an action not matched below, stops the service
        // instead of running anything.
        if (StringUtils.isEmpty(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        switch (action) {
            case "Start":
                startTask(taskId);
                break;
            case "Stop":
                stopTask(taskId);
                break;
            case "Finish":
                finishTask(taskId);
                break;
            default:
                stopSelf();
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "下载服务被杀死");

        /// 停止通知栏
        stopForeground(true);

        // stopTask removes entries while this loop walks the map, and ConcurrentHashMap iterators
        // tolerate that without a ConcurrentModificationException.
        for (Map.Entry<Long, AbstractDownloader> entry : tasks.entrySet()) {
            stopTask(entry.getKey());
        }
        tasks.clear();
        // Ends the whole process after the loop has told the downloaders to stop.
        System.exit(0);
    }

    private synchronized void startTask(long taskId) {
        // A task id that is already running is not started a second time. The service stops only
        // when no other task runs.
        if (tasks.get(taskId) != null) {
            return;
        }
        // The plan is read fresh through Plan.getPlan on every start, so a restart through
        // removeTask picks up any type or URL change made since.
        final Plan plan = Plan.getPlan(taskId);
        if (plan == null) {
            if (tasks.isEmpty()) {
                stopSelf();
            }
            return;
        }

        // 创建下载任务.
        final AbstractDownloader task;

        // The plan type selects the downloader. For example, type 3 builds an M3U8LiveTask and
        // type 9 builds a YtMergeDownloader. Any value outside 1 to 9 falls back to
        // FileDownloader, as type 1 does.
        switch (plan.type) {
            case 1:
                task = new FileDownloader(this, plan.getId());
                break;
            case 2:
                task = new M3u8Downloader(this, plan.getId());
                break;
            case 3:
                task = new M3U8LiveTask(this, plan.getId());
                break;
            case 4:
                task = new ParallelDownloader(this, plan.getId());
                break;
            case 6:
                task = new MpdLiveTask(this, plan.getId());
                break;
            case 5:
                task = new MpdDownloader(this, plan.getId());
                break;
            case 7:
                task = new FlvLiveTask(this, plan.getId());
                break;
            case 8:
                task = new TsLiveTask(this, plan.getId());
                break;
            case 9:
                task = new YtMergeDownloader(this, plan.getId());
                break;
            default:
                task = new FileDownloader(this, plan.getId());
                break;
        }

        // The plan is attached before the task is put in the map and started, so isRunning already
        // sees this downloader as current when start runs.
        task.plan = plan;
        tasks.put(taskId, task);
        Log.d(TAG, "创建任务" + task + ", taskId=" + task.getTaskId());
        task.start();
        notifyTaskChanged();
    }

    private synchronized void finishTask(long taskId) {
        // A live task stays in the map while it merges and leaves it by itself when done.
        final AbstractDownloader task = tasks.get(taskId);
        if (task == null) {
            // Finishing a task that is not running marks its plan Failed, which is the status for
            // which the list offers Start again.
            Plan.updateStatus(taskId, "Failed");
            Toast.makeText(this, "task not running, run the task first", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only live tasks are told to finish. Other types keep running.
        if (task instanceof M3U8LiveTask m3u8LiveTask) {
            m3u8LiveTask.finishLive();
        } else if (task instanceof MpdLiveTask mpdLiveTask) {
            mpdLiveTask.finishLive();
        } else if (task instanceof FlvLiveTask flvLiveTask) {
            flvLiveTask.finishLive();
        } else if (task instanceof TsLiveTask tsLiveTask) {
            tsLiveTask.finishLive();
        }
    }

    private synchronized void stopTask(long taskId) {
        final AbstractDownloader task = tasks.get(taskId);
        if (task != null) {
            task.stop();
        }
        // restart is false here, so stopping the last running task also stops the service.
        removeTask(taskId, false);
        // If Plan.getPlan no longer returns the plan, its task data is removed as well. A plan
        // that still exists keeps its data for a later start.
        if (Plan.getPlan(taskId) == null) {
            AbstractDownloader.removeTaskData(this, taskId);
        }
    }

    /**
     * Removing first lets the restart get past the already-running check in startTask, and because
     * Java monitors are reentrant, the nested synchronized call does not block. With restart
     * false, the service stops when the map empties, and otherwise the notification is refreshed.
     */
    public synchronized void removeTask(long taskId, boolean restart) {
        tasks.remove(taskId);
        if (restart) {
            startTask(taskId);
            return;
        }
        if (tasks.isEmpty()) {
            Log.d(TAG, "停止下载服务");
            stopSelf();
        } else {
            notifyTaskChanged();
            Log.d(TAG, "删除正在下载任务:" + taskId + ", 当前下载任务池:" + tasks.size());
        }
    }

    /**
     * Whether this downloader is the one the service runs for its task id.
     */
    public boolean isRunning(AbstractDownloader task) {
        // The comparison is by identity, so a downloader that a restart has replaced under the
        // same id gets false.
        return tasks.get(task.getTaskId()) == task;
    }

    public void notifyTaskChanged() {
        // 更新通知栏统计信息
        DownloadNotificationReceiver.updateNotification(this, tasks.values());
    }
}
