/*
 * Shows every plan returned by Plan.getPlanList as a list row and keeps the rows current. refresh
 * rebuilds all rows, applies the file-name filter and the hide-finished switch, and turns each
 * plan's status and type into flags placed in the row's JSON data. startMonitor runs a
 * low-priority thread that posts refresh to the UI thread every 1.5 seconds until the running
 * field changes. Row taps go to a TaskItemClickListener, which reads listener and castEnabled from
 * this view.
 */
package com.valretro.download.component;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.alibaba.fastjson2.JSONObject;
import com.valretro.download.core.Plan;
import com.valretro.juicer.view.JListView;

import app.feature.stub.ViewTypes;
import app.util.CommonUtils;
import app.util.ThreadUtil;

import org.apache.commons.lang3.StringUtils;

public final class TaskListView extends FrameLayout {
    /**
     * Read by TaskItemClickListener for the open and play actions, and it may stay null.
     */
    TaskActionListener listener;
    /**
     * setFilter stores this lowercased, so refresh can compare it against lowercased file names.
     */
    private String filter;
    boolean castEnabled = false;
    /**
     * The polling thread that runs now; volatile because that thread reads it while the UI thread
     * sets it.
     */
    private volatile Thread running;
    private boolean filterFinished = false;
    private JListView listView;

    public interface TaskActionListener {
        public void onPlayUrl(String url);
        public void onOpenUrl(String url);
    }

    public TaskListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor no list is inflated, so listView stays null there.
        if (isInEditMode()) return;
        this.listView = (JListView) LayoutInflater.from(context).inflate(ViewTypes.task_list, null);
        this.addView(this.listView, LayoutParams.MATCH_PARENT,  LayoutParams.MATCH_PARENT);
        this.listView.setOnListClickListener(new TaskItemClickListener(this, context));
    }

    /**
     * Every call starts another polling thread, which ends the one before it. stopMonitor ends it.
     */
    public void startMonitor() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TaskListView.class.getSimpleName(), "下载监控开始");
                // The loop ends once running points to any other thread or is null. Noticing the
                // change can take up to one sleep, about 1.5 seconds.
                while (running == Thread.currentThread()) {
                    Activity host = (Activity) getContext();
                    // refresh touches the adapter, so it must run on the UI thread.
                    ThreadUtil.runOnUiThread(host, () -> refresh());
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.d(TaskListView.class.getSimpleName(), "下载监控结束");
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        // running is set before start, so the new thread passes its first check and any older
        // thread fails its next one.
        running = thread;
        thread.start();
    }

    public void stopMonitor() {
        running = null;
    }

    public void refresh() {
        // Every row is rebuilt from scratch, and the adapter is notified once at the end rather
        // than once per item.
        listView.getAdapter().clear(false);
        for (Plan plan : Plan.getPlanList()) {
            // A blank filter shows every plan. Otherwise the lowercased file name must contain the
            // filter, so the filter "ep" keeps "Episode1.mp4".
            if (StringUtils.isNotBlank(filter)) {
                if (!plan.fileName.toLowerCase().contains(filter)) {
                    continue;
                }
            }

            if (filterFinished) {
                if (plan.status.equals("Finish")) {
                    continue;
                }
            }

            JSONObject obj = new JSONObject();
            obj.put("id", plan.getId());
            obj.put("type", plan.type);
            obj.put("url", plan.url);
            obj.put("targetUri", plan.targetUri);
            obj.put("fileName", plan.fileName);
            obj.put("size", CommonUtils.formatFileSize(plan.fileSize));
            obj.put("status", plan.status);
            obj.put("speed", CommonUtils.formatFileSize(plan.speed) + " / s");
            obj.put("progress", plan.progressText);
            obj.put("liveAutoEnd", plan.liveAutoEnd == 1);
            obj.put("canOperate", true);

            obj.put("isM3U8Encrypted", StringUtils.isNotEmpty(plan.m3u8EncryptMethod));
            if (StringUtils.isNotEmpty(plan.m3u8EncryptMethod)) {
                obj.put("m3u8EncryptInfo", "Encrypted By " + plan.m3u8EncryptMethod);
            }

            String status = plan.status;

            // Only Downloading offers pause and shows speed, and only Failed offers start.
            obj.put("isFinish", ("Finish".equals(status)));
            obj.put("canPause", ("Downloading".equals(status)));
            obj.put("canStart", ("Failed".equals(status)));
            obj.put("canShowSpeed", obj.getBooleanValue("canPause"));

            // For types 3, 6, 7 and 8, the list labels below say Live, and they offer finish
            // instead of showing speed. The auto-end switch shows until the plan finishes. For
            // example, a type 8 plan in Downloading gets canPause, canFinish and showLiveAutoEnd
            // true and canShowSpeed false.
            if (plan.type == 3 || plan.type == 6 || plan.type == 7 || plan.type == 8) {
                obj.put("canFinish", obj.getBooleanValue("canPause"));
                obj.put("canShowSpeed", false);
                obj.put("showLiveAutoEnd", !obj.getBooleanValue("isFinish"));
            }

            // A plan in Resolution status shows the resolution button, and its progress text is
            // forced to 100%.
            if (("Resolution").equals(status)) {
                obj.put("canResolution", true);
                obj.put("progress", "100%");
            }

            if (StringUtils.isNotEmpty(plan.targetUri)) {
                obj.put("hasTargetUri", true);
            }

            obj.put("remark", plan.remark);
            // The remark shows only on Failed plans that have one.
            obj.put("showRemark", ("Failed".equals(status) && StringUtils.isNotEmpty(plan.remark)));

            switch (plan.type) {
                case 1:
                    obj.put("taskType", "File");
                    break;
                case 2:
                    obj.put("taskType", "M3U8");
                    break;
                case 3:
                    obj.put("taskType", "M3U8 Live");
                    break;
                case 4:
                    obj.put("taskType", "Parallel");
                    break;
                case 5:
                    obj.put("taskType", "MPD");
                    break;
                case 6:
                    obj.put("taskType", "MPD Live");
                    break;
                case 7:
                    obj.put("taskType", "FLV Live");
                    break;
                case 8:
                    obj.put("taskType", "TS Live");
                    break;
                case 9:
                    obj.put("taskType", "YT Video");
                    break;
                // Other types get no taskType entry.
                default:
                    break;
            }

            listView.addItem(obj, ViewTypes.task_list_item, false);

        }
        listView.getAdapter().notifyDataSetChanged();
    }

    public JListView getListView() {
        return this.listView;
    }

    public void setCastEnable(boolean castEnabled) {
        this.castEnabled = castEnabled;
    }

    public void setFilter(String filter) {
        // The filter is lowercased once here, and the list refreshes at once.
        this.filter = filter.toLowerCase();
        this.refresh();
    }

    public void setFilterFinished(boolean filterFinished) {
        // Takes effect on the next poll or refresh call.
        this.filterFinished = filterFinished;
    }

    public void setListener(TaskActionListener listener) {
        this.listener = listener;
    }
}
