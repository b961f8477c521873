/*
 * Handles taps on the child views of a download list row, where the clicked view's id picks an
 * action on the task named by the row's "id" field. Start, pause, finish and open go to ListHelper
 * and then refresh the list. The resolution button reads the task's saved playlist or manifest and
 * opens a picker activity. When the user picks an entry, the choice is stored in the plan's extral
 * and the task is started again. The more button builds a popup menu whose items depend on the
 * plan type and on castEnabled, and URL actions go to the TaskListView listener, which may be
 * unset.
 */
package com.valretro.download.component;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.alibaba.fastjson2.JSONObject;
import com.valretro.download.core.AbstractDownloader;
import com.valretro.download.core.M3u8Downloader;
import com.valretro.download.core.Plan;
import com.valretro.download.m3u8.M3U8;
import com.valretro.download.m3u8.M3U8ResolutionInfo;
import com.valretro.download.mpd.MPDResolutionInfo;
import com.valretro.download.mpd.Mpd;
import com.valretro.download.yt.YtResolutionInfo;
import com.valretro.juicer.view.JListView;

import base.BaseActivity;

import guard.ActionGuard;

import helper.ListHelper;

import res.Strings;
import app.feature.stub.ViewIds;

import app.download.ui.ConvertModeActivity;
import app.download.ui.DashResolutionActivity;
import app.download.ui.HlsResolutionActivity;
import app.download.ui.LogViewActivity;
import app.download.ui.YoutubeResolutionActivity;

import app.util.DeviceUtils;
import app.util.DialogUtils;
import app.util.DocumentPicker;
import app.util.DownloadUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Keeps the list view for its context, refresh and listener, and keeps the context given at
 * construction for strings and toasts.
 */
class TaskItemClickListener extends JListView.ListClickListener {
    final TaskListView taskListView;
    final Context appContext;

    TaskItemClickListener(TaskListView taskListView, Context appContext) {
        this.taskListView = taskListView;
        this.appContext = appContext;
    }

    /**
     * A tap on the row itself does nothing, and only the child views act.
     */
    @Override
    public void onItemClick(View view, JSONObject data, int pos) {

    }

    @Override
    public void onChildClick(View view, JSONObject data, int pos) {
        BaseActivity host = (BaseActivity) taskListView.getContext();
        final long taskId = data.getLongValue("id");
        // The plan is fetched once and captured by every branch and menu callback below, so
        // callbacks that run later use this same object.
        final Plan plan = Plan.getPlan(taskId);

        final int id = view.getId();
        if (id == ViewIds.open) {
            ListHelper.openTask(taskListView.getContext(), taskId);
        } else if (id == ViewIds.start) {
            ListHelper.startTask(taskListView.getContext(), taskId);
            taskListView.refresh();
        } else if (id == ViewIds.resolution) {
            // Only types 2, 5, 6 and 9 have a picker. Any other type fails all three checks below,
            // and the tap does nothing.
            final int planType = plan.type;
            final String url = plan.url;
            if (planType == 2) {
                M3U8 m3u8;
                try {
                    // Reads the playlist saved in the task directory for this URL. A null result
                    // and a thrown exception produce different toasts.
                    m3u8 = M3u8Downloader.loadM3U8(AbstractDownloader.getTaskDir(taskListView.getContext(), taskId), url);
                    if (m3u8 == null) {
                        Toast.makeText(
                                appContext,
                                "m3u8 file not exists",
                                Toast.LENGTH_SHORT
                        ).show();
                        return;
                    }
                } catch (Exception exception) {
                    Toast.makeText(
                            appContext,
                            "error m3u8 file",
                            Toast.LENGTH_SHORT
                    ).show();
                    return;
                }

                // The choice comes back on a callback, and the playlist download that follows runs
                // on its own thread through launchM3U8Thread.
                HlsResolutionActivity.start(host, m3u8, (M3U8ResolutionInfo info) -> {
                    launchM3U8Thread(taskId, appContext, plan, url, info);
                });
            }
            if (planType == 5 || planType == 6) {
                Mpd mpd;
                try {
                    mpd = Mpd.readMpdFromFile(AbstractDownloader.getTaskDir(taskListView.getContext(), taskId), url);
                } catch (Exception e) {
                    Toast.makeText(
                            appContext,
                            "error mpd file",
                            Toast.LENGTH_SHORT
                    ).show();
                    return;
                }

                DashResolutionActivity.start(host, mpd, (MPDResolutionInfo info) -> {
                    onMpdResolved(plan, taskId, info);
                });
            }
            if (planType == 9) {
                // The path is the task directory string with "file" appended directly, and no
                // separator is added here.
                YoutubeResolutionActivity.start(host, new File(AbstractDownloader.getTaskDir(taskListView.getContext(), taskId) + "file"), (YtResolutionInfo info) -> {
                    onYtResolved(plan, taskId, info);
                });
            }
        } else if (id == ViewIds.pause) {
            ListHelper.pauseTask(taskListView.getContext(), taskId);
            taskListView.refresh();
        } else if (id == ViewIds.finish) {
            ListHelper.finishTask(taskListView.getContext(), taskId);
            taskListView.refresh();
        } else if (id == ViewIds.more) {
            DialogUtils.PopupMenuBuilder menus = DialogUtils.createPopupMenu(host, view);
            // Play is offered only when casting is enabled and the URL contains .m3u8, .mpd or
            // .mp4 anywhere, including in its query.
            if (taskListView.castEnabled == true) {
                // 播放
                if (plan.url.contains(".m3u8") || plan.url.contains(".mpd") || plan.url.contains(".mp4")) {
                    menus.addItem(appContext.getString(Strings.play), () -> {
                        notifyPlayUrl(plan);
                    });
                }
            }
            menus.addItem(appContext.getString(Strings.copy_url), () -> {
                copyUrlChecked(host, plan, appContext);
            });
            menus.addItem(appContext.getString(Strings.share_url), () -> {
                shareUrlChecked(host, plan);
            });
            menus.addItem(appContext.getString(Strings.delete_task), () -> {
                confirmDelete(host, taskId);
            });
            menus.addItem(appContext.getString(Strings.delete_task_with_file), () -> {
                confirmDeleteWithFile(host, taskId);
            });

            // Convert mode and the log viewer are offered only for types 2, 3, 5 and 6.
            if (plan.type == 2 ||
                    plan.type == 3 ||
                    plan.type == 5 ||
                    plan.type == 6
            ) {
                menus.addItem(appContext.getString(Strings.convert_mode), () -> {
                    openConvertMode(host, taskId);
                });
                menus.addItem(appContext.getString(Strings.view_log), () -> {
                    showLog(plan);
                });
            }

            menus.addItem(appContext.getString(Strings.change_location), () -> {
                pickDirectory(appContext, plan);
            });
            menus.addItem(appContext.getString(Strings.open_url), () -> {
                notifyOpenUrl(plan);
            });
            menus.show();
        } else if (id == ViewIds.live_auto_end) {
            SwitchCompat switchCompat = (SwitchCompat) view;
            // Saves the switch's new checked state straight to the plan, and the list is not
            // refreshed here.
            Plan.updateLiveAutoEnd(plan.getId(), switchCompat.isChecked());
        }
    }

    private void confirmDelete(BaseActivity host, long taskId) {
        DialogUtils.confirm(host, "Delete this task?", (Boolean value) -> {
            onDeleteConfirmed(taskId, value);
        });
    }

    private void onDeleteConfirmed(long taskId, Boolean value) {
        // Deletion happens only on a true answer. Here ListHelper.deleteTask gets false, while the
        // with-file variant below passes true.
        if (value == true) {
            ListHelper.deleteTask(taskListView.getContext(), taskId, false);
            taskListView.refresh();
        }
    }

    private void confirmDeleteWithFile(BaseActivity host, long taskId) {
        DialogUtils.confirm(host, "Delete this task with file?", (Boolean value) -> {
            onDeleteWithFileConfirmed(taskId, value);
        });
    }

    private void onDeleteWithFileConfirmed(long taskId, Boolean value) {
        if (value == true) {
            ListHelper.deleteTask(taskListView.getContext(), taskId, true);
            taskListView.refresh();
        }
    }

    private static void openConvertMode(BaseActivity host, long taskId) {
        ConvertModeActivity.start(host, taskId);
    }

    private void showLog(Plan plan) {
        LogViewActivity.start(taskListView.getContext(), AbstractDownloader.getTaskDir(taskListView.getContext(), plan.getId()));
    }

    /**
     * A null URI only shows a toast. Otherwise persistable read and write permission is taken, so
     * the tree stays usable after a restart, and then the URI is stored on the plan.
     */
    private static void onDirectoryPicked(Context ctx, Plan plan, Uri uri) {
        if (uri == null) {
            Toast.makeText(ctx, "failed to access dir", Toast.LENGTH_SHORT).show();
        } else {
            ctx.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Plan.updateLocationUri(plan.getId(), uri);
        }
    }

    private void pickDirectory(Context ctx, Plan plan) {
        BaseActivity host = (BaseActivity) taskListView.getContext();
        DocumentPicker.openDocumentTree(host, (Uri uri) -> {
            onDirectoryPicked(ctx, plan, uri);
        });
    }

    private void notifyOpenUrl(Plan plan) {
        // Without a listener this menu item does nothing.
        if (taskListView.listener != null) {
            taskListView.listener.onOpenUrl(plan.url);
        }
    }

    private void notifyPlayUrl(Plan plan) {
        if (taskListView.listener != null) {
            taskListView.listener.onPlayUrl(plan.url);
        }
    }

    private void copyUrl(Plan plan, Context ctx) {
        DeviceUtils.copyToClipboard(taskListView.getContext(), plan.url);
        Toast.makeText(ctx, "copy Success", Toast.LENGTH_SHORT).show();
    }

    /**
     * Copying, and sharing below, run only through ActionGuard.runGuarded with the host activity.
     */
    private void copyUrlChecked(BaseActivity host, Plan plan, Context ctx) {
        ActionGuard.runGuarded(host, () -> {
            copyUrl(plan, ctx);
        });
    }

    private void shareUrl(Plan plan) {
        DeviceUtils.shareText(taskListView.getContext(), "Share Url", plan.url);
    }

    private void shareUrlChecked(BaseActivity host, Plan plan) {
        ActionGuard.runGuarded(host, () -> {
            shareUrl(plan);
        });
    }

    /**
     * The playlist fetch does network and file I/O, so it runs on a new thread rather than on the
     * thread that delivered the picker result.
     */
    private void launchM3U8Thread(long taskId, Context ctx, Plan plan, String url, M3U8ResolutionInfo info) {
        Thread thread = new Thread(() -> {
            downloadM3U8(taskId, ctx, info, plan, url);
        });
        thread.start();
    }

    /**
     * Marks the task Downloading, fetches the chosen variant playlist into the cache, parses it
     * and saves the choice in extral. A live playlist switches the plan to type 3 with the variant
     * URL as its URL. Otherwise the plan stays type 2 under the original URL, and the parsed
     * playlist is saved in the task directory under the variant URL. In both cases the task is
     * then started. An IOException records its message as the remark and marks the task Failed.
     */
    private void downloadM3U8(long taskId, Context ctx, M3U8ResolutionInfo info, Plan plan, String url) {
        try {
            Plan.updateStatus(taskId, "Downloading");
            // Each call uses this one fixed cache file and deletes it right after parsing.
            File file = new File(ctx.getCacheDir().getAbsolutePath() + "/tmp.m3u8");
            // M3U8.parse gets the return value of DownloadUtil.download together with the file's
            // UTF-8 text.
            M3U8 m3u8 = M3U8.parse(DownloadUtil.download(info.videoUrl, plan.getHeader(), file.getAbsolutePath(), null), FileUtils.readFileToString(file, "utf-8"));
            file.delete();

            // 解析成功
            plan.setExtralM3U8ResolutionInfo(info);
            Plan.updateExtral(taskId, plan.extral);

            if (m3u8.isLive()) {
                Plan.changeType(taskId, info.videoUrl, 3);
            } else {
                // 常规任务
                Plan.changeType(taskId, url, 2);
                // A failed save is only printed, and the task is still started below.
                try {
                    M3u8Downloader.saveM3U8(AbstractDownloader.getTaskDir(taskListView.getContext(), taskId), info.videoUrl, m3u8);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            ListHelper.startTask(taskListView.getContext(), taskId);
        } catch (IOException ex) {
            Plan.updateRemark(taskId, ex.getMessage());
            Plan.updateStatus(taskId, "Failed");
        }
    }

    private void onYtResolved(Plan plan, long taskId, YtResolutionInfo info) {
        try {
            // An empty video URL renames the target from .mp4 to .mp3, so "clip.mp4" becomes
            // "clip.mp3". String.replace changes every ".mp4" in the name.
            if (StringUtils.isEmpty(info.videoUrl)) {
                Plan.updateFileName(taskId, plan.fileName.replace(".mp4", ".mp3"));
            }

            // 解析成功
            Plan.updateStatus(taskId, "Downloading");
            plan.setExtralYtResolutionInfo(info);
            Plan.updateExtral(taskId, plan.extral);

            ListHelper.startTask(taskListView.getContext(), taskId);
        } catch (Exception ex) {
            Plan.updateRemark(taskId, ex.getMessage());
            Plan.updateStatus(taskId, "Failed");
        }
    }

    /**
     * Stores the chosen resolution info and starts the task, leaving the plan's status as it was.
     */
    private void onMpdResolved(Plan plan, long taskId, MPDResolutionInfo info) {
        plan.setExtralMPDResolutionInfo(info);
        Plan.updateExtral(taskId, plan.extral);

        ListHelper.startTask(taskListView.getContext(), taskId);
    }
}
