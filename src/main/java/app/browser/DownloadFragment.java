/*
 * Hosts the download task list, with adding from the clipboard, search, bulk deletion, a custom ad
 * card and a free-storage readout. A new task goes through ListHelper.checkBeforeAdd, then
 * ActivityLauncher.runWhenAllowed, and only then reaches ListHelper.addTask. The static
 * addDownload path lets other screens add tasks without this fragment, while the instance path
 * also refreshes the list. onCreateView starts the list monitor and onDestroyView stops it.
 * onResume reloads the ad and the free-space text each time.
 */
package app.browser;

import android.os.Bundle;
import android.os.StatFs;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson2.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.valretro.download.api.DownloadInfo;
import com.valretro.download.component.TaskListView;

import base.BaseActivity;
import base.BaseApplication;
import app.bookmark.AppConfig;
import helper.ListHelper;
import com.valretro.common.proxy.ActivityLauncher;
import app.layout.LayoutBuilder;
import app.resource.ResLayout;
import app.resource.ResId;
import app.resource.ResString;
import app.util.AppInfo;
import app.util.CommonUtils;
import app.util.DeviceUtils;
import app.util.DialogUtils;
import app.util.KeyboardUtils;

import org.apache.commons.lang3.StringUtils;

public final class DownloadFragment extends Fragment {
    private TextView storageText;
    private TextView titleText;
    private EditText searchInput;
    private View adContainer;
    private TaskListView taskList;

    /**
     * Static, so callers without this fragment can queue a task. The same false and true flags as
     * addTask are passed to checkBeforeAdd, and only the task delivered to its callback is added.
     */
    public static void addDownload(BaseActivity activity, DownloadInfo task) {
        ListHelper.checkBeforeAdd(activity, task, false, true, (newTask)-> {
            addTaskAfterPermission(activity, newTask);
        });
    }
    /**
     * Adds the task without refreshing any list, since no fragment instance is involved here.
     */
    private static void addTaskNow(BaseActivity activity, DownloadInfo task) {
        ListHelper.addTask(activity, task);
        Toast.makeText(activity, "add to download tasks", Toast.LENGTH_SHORT).show();
    }
    private static void addTaskAfterPermission(BaseActivity activity, DownloadInfo newTask) {
        ActivityLauncher.runWhenAllowed(activity, ()->{
            addTaskNow(activity, newTask);
        });
    }
    /**
     * refresh reloads the list so the new task appears right away.
     */
    private void onDownloadAdded(DownloadInfo task) {
        ListHelper.addTask(getActivity(), task);
        taskList.refresh();
        Toast.makeText(getActivity(), "add success", Toast.LENGTH_SHORT).show();
    }
    private void requestPermissionAndAdd(DownloadInfo task) {
        ActivityLauncher.runWhenAllowed(getActivity(), ()->{
            onDownloadAdded(task);
        });
    }

    /**
     * The two delete paths differ only in the boolean passed to deleteAllTasks: true for the menu
     * item that mentions files. Both refresh the list afterwards.
     */
    private void onDeleteAllConfirmed(Boolean ok) {
        if(ok) {
            ListHelper.deleteAllTasks(getContext(), false);
            taskList.refresh();
        }
    }
    private void confirmDeleteAll() {
        // Nothing is deleted unless the dialog answers true.
        DialogUtils.confirm(getActivity(), "Delete all tasks?", (ok)-> {
            onDeleteAllConfirmed(ok);
        });
    }

    private void onDeleteAllWithFilesConfirmed(Boolean ok) {
        if(ok) {
            ListHelper.deleteAllTasks(getContext(), true);
            taskList.refresh();
        }
    }
    private void confirmDeleteAllWithFiles() {
        DialogUtils.confirm(getActivity(), "Delete all tasks with files?", (ok)-> {
            onDeleteAllWithFilesConfirmed(ok);
        });
    }

    /**
     * Opens the url value from the same custom config object that filled the card.
     */
    private void openAdLink(JSONObject custom, View view) {
        DeviceUtils.openUrl(getContext(), custom.getString("url"));
    }

    public static Fragment newInstance() {
        Fragment taskFragment = new DownloadFragment();
        Bundle args = new Bundle();
        taskFragment.setArguments(args);
        return taskFragment;
    }

    /**
     * Pro users get the card hidden, and no config is read. Otherwise the card is filled from the
     * custom object under the ad key of AppConfig. Any exception, such as a missing custom object,
     * is only printed, and the card keeps whatever visibility it had.
     */
    private void loadAd() {
        BaseApplication app = BaseApplication.getInstance(getContext());
        if(app.isProVersion()) {
            adContainer.setVisibility(View.GONE);
            return;
        }

        try {
            JSONObject config = AppConfig.getJsonObject(getContext(), "ad");
            final JSONObject custom = config.getJSONObject("custom");

            ImageView iconView = adContainer.findViewById(ResId.AD_ICON);
            TextView titleView = adContainer.findViewById(ResId.AD_TITLE);
            TextView subTitleView = adContainer.findViewById(ResId.AD_SUBTITLE);


            // The icon is loaded through Glide with the application context and a 200 ms
            // cross-fade.
            Glide.with(getContext().getApplicationContext()).load(custom.getString("icon"))
                    .transition(DrawableTransitionOptions.withCrossFade(200))
                    .into(iconView);
            titleView.setText(custom.getString("title"));
            subTitleView.setText(custom.getString("subtitle"));

            adContainer.findViewById(ResId.AD_ITEM).setOnClickListener((v) -> {
                openAdLink(custom, v);
            });
            // The card is shown only after every field is set, so a failure partway through never
            // shows a half-filled card.
            adContainer.setVisibility(View.VISIBLE);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void addTask(View btn) {
        String link = DeviceUtils.getClipboardText(getActivity());
        if(!link.startsWith("http")) link = "";
        DownloadInfo task = new DownloadInfo(null, link);

        ListHelper.checkBeforeAdd((BaseActivity) getActivity(), task, false, true, (newTask)-> {
            requestPermissionAndAdd(newTask);
        });
    }

    public void more(View view) {
        // The popup menu is anchored to the tapped view, and each item leads to its own
        // confirmation dialog.
        DialogUtils.PopupMenuBuilder menu = DialogUtils.createPopupMenu(getActivity(), view);
        menu.addItem(getString(ResString.DELETE_ALL), ()-> {
            confirmDeleteAll();
        });
        menu.addItem(getString(ResString.DELETE_ALL_WITH_FILES), ()-> {
            confirmDeleteAllWithFiles();
        });
        menu.show();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutBuilder lb = new LayoutBuilder(inflater.getContext(), ResLayout.DOWNLOAD_PAGE);
        lb.bind(this);

        storageText = lb.findView(ResId.STORAGE_TEXT, TextView.class);
        titleText = lb.findView(ResId.TITLE_TEXT, TextView.class);
        searchInput = lb.findView(ResId.SEARCH_INPUT, EditText.class);
        adContainer = lb.findView(ResId.AD_LAYOUT);

        taskList = lb.findView(ResId.TASK_LIST, TaskListView.class);
        // The empty view is shown whenever the list has no rows.
        taskList.getListView().setEmptyView(lb.findView(ResId.EMPTY_VIEW));
        // The monitor runs until onDestroyView stops it.
        taskList.startMonitor();

        taskList.setListener(new TaskListView.TaskActionListener() {
            @Override
            public void onPlayUrl(String url) {
            }

            @Override
            public void onOpenUrl(String url) {
                DeviceUtils.openUrl(getContext(), url);
            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Only the search action is consumed. Returning false for any other action leaves
                // it to default handling.
                final boolean isActionSearch = actionId == EditorInfo.IME_ACTION_SEARCH;
                if (isActionSearch) {
                    String keyword = searchInput.getText().toString().trim();
                    KeyboardUtils.hideKeyboard(getActivity(), null);
                    // A blank keyword still goes to setFilter, and then the title comes back in
                    // place of the search box, undoing what search() did.
                    taskList.setFilter(keyword);
                    if(StringUtils.isBlank(keyword)) {
                        titleText.setVisibility(View.VISIBLE);
                        searchInput.setVisibility(View.GONE);
                    }
                }

                return isActionSearch;
            }
        });

        loadAd();

        return lb.getView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the monitor started in onCreateView, together with the view it fills.
        if(taskList != null) {
            taskList.stopMonitor();
        }
    }
    @Override
    public void onResume() {
        super.onResume();

        loadAd();

        StatFs st = new StatFs(AppInfo.getStorageDir().getAbsolutePath());
        // Free space is the available block count times the block size, both as long values. For
        // example, 1000 blocks of 4096 bytes give 4,096,000 bytes before formatting.
        long availableBytes = st.getAvailableBlocksLong() * st.getBlockSizeLong();
        storageText.setText(getString(ResString.AVAILABLE_STORAGE) + " " + CommonUtils.formatFileSize(availableBytes));
    }

    /**
     * Swaps the title for the search box and opens the keyboard on it. The editor listener in
     * onCreateView swaps them back when a blank search is submitted.
     */
    public void search(View view) {
        titleText.setVisibility(View.GONE);
        searchInput.setVisibility(View.VISIBLE);
        searchInput.requestFocus();
        KeyboardUtils.showKeyboard(getActivity(), searchInput);
    }
}
