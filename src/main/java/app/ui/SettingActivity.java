/*
 * Displays and edits app settings held in two places: the ListHelper config (thread count, live
 * recording, live timeout) and the Setting store (ad blocking, language, user agent), plus the
 * download folder from LocationHelper. onCreate binds the views, fills them through
 * refreshSettings and only then attaches the switch listeners, which write each toggle straight
 * back. The public View handlers open other screens, pickers or dialogs. Pickers that change a
 * value call back into refreshSettings, so every row is redrawn from the stores rather than
 * patched one by one. onResume refreshes only the language row.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.documentfile.provider.DocumentFile;

import com.valretro.common.proxy.ActivityLauncher;
import com.velvino.core.Setting;

import app.feature.LocationHelper;
import helper.ListHelper;

import app.resource.ResLayout;
import resource.Strings;

import app.bookmark.BookmarkHtml;
import app.bookmark.BaseProxyActivity;
import feature.FeatureGate;
import app.util.DialogUtils;
import app.resource.ResId;
import app.resource.ResourceIds;

/**
 * 设置
 */
public final class SettingActivity extends BaseProxyActivity {

    /**
     * These view fields are bound once in onCreate and read again by refreshSettings and the
     * timeout dialog; they are null until onCreate has run.
     */
    private TextView downloadPathView;
    private SwitchCompat liveRecordSwitch;
    private SwitchCompat adBlockSwitch;
    private TextView threadCountView;
    private TextView languageView;
    private TextView timeoutView;
    private TextView userAgentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentLayout(ResLayout.activitySetting);
        this.getActivity().getWindow().setStatusBarColor(this.getActivity().getColor(ResourceIds.iconId));

        threadCountView = this.findView(ResId.threadCount, TextView.class);
        downloadPathView = this.findView(ResId.downloadPath, TextView.class);
        liveRecordSwitch = this.findView(ResId.liveRecord, SwitchCompat.class);
        adBlockSwitch = this.findView(ResId.adBlock, SwitchCompat.class);
        languageView = this.findView(ResId.language, TextView.class);
        timeoutView = this.findView(ResId.liveTimeout, TextView.class);
        userAgentView = this.findView(ResId.userAgent, TextView.class);

        // Filling the views before the switch listeners exist keeps the initial setChecked calls
        // from firing them and writing the same values back.
        refreshSettings();

        liveRecordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                // Each toggle is stored at once; there is no separate save step when leaving the
                // screen.
                ListHelper.setRecordLive(checked);
            }
        });

        adBlockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                Setting.setAdBlockEnabled(checked);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from LanguageActivity: show the language picked there.
        languageView.setText(Setting.getLanguage().title);
    }

    /**
     * Reloads every row from its store, so picker callbacks only need to call this once; it also
     * sets the switches, and CompoundButton fires their listeners only when the stored value
     * differs from the shown one.
     */
    private void refreshSettings() {
        threadCountView.setText("" + ListHelper.getInstance().getConfig().threadCount);

        DocumentFile downloadDir = LocationHelper.getDefaultLocation(this.getContext());

        downloadPathView.setText(LocationHelper.getDisplayPath(downloadDir));
        liveRecordSwitch.setChecked(ListHelper.getInstance().getConfig().recordLive);
        adBlockSwitch.setChecked(Setting.isAdBlockEnabled());
        languageView.setText(Setting.getLanguage().title);

        // The config keeps the timeout in milliseconds and the row shows whole seconds by integer
        // division, so 45500 ms shows as 45.
        timeoutView.setText(String.valueOf(ListHelper.getInstance().getConfig().liveTimeout / 1000L));

        userAgentView.setText(Setting.getUserAgent());
    }

    public static void launch(Context context) {
        Intent i = ActivityLauncher.createIntent(context, SettingActivity.class);
        context.startActivity(i);
    }

    public void about(View view) {
        AboutActivity.launch(this.getActivity());
    }

    public void clearCache(View view) {
        ClearDataActivity.launch(this.getActivity());
    }

    public void downloadLocation(View view) {
        // The picked folder is not used directly: onDownloadDirChanged just calls refreshSettings,
        // which asks LocationHelper for the default location again.
        LocationHelper.selectLocation(this.getActivity(), true, this::onDownloadDirChanged);
    }

    private void onDownloadDirChanged(DocumentFile dir) {
        refreshSettings();
    }

    public void exportImport(View view) {
        DialogUtils.PopupMenuBuilder builder = DialogUtils.createPopupMenu(this.getActivity(), view);
        builder.addItem(getStringRes(Strings.exportBookmarks), () -> showExportDialog());
        builder.addItem(getStringRes(Strings.importBookmarks), () -> showImportDialog());
        builder.show();
    }

    private void showExportDialog() {
        BookmarkHtml.exportBookmarks(this.getActivity());
    }

    private void showImportDialog() {
        BookmarkHtml.importBookmarks(this.getActivity(), null);
    }

    public void language(View view) {
        LanguageActivity.launch(this.getActivity());
    }

    public void liveTimeout(View view) {
        // The dialog opens with the seconds currently shown; a cancelled dialog (ok false) changes
        // nothing.
        DialogUtils.inputText(this.getActivity(), "timeout seconds", timeoutView.getText().toString(), new DialogUtils.InputDialogCallback() {
            @Override
            public void onResult(boolean ok, String input) {
                if (ok) {
                    try {
                        // Input is whole seconds: 30 is stored as 30000 ms and shown as 30; 0 or
                        // -5 give the error toast, and text such as 1.5 or abc fails parseLong and
                        // lands in the catch with the same toast.
                        long seconds = Long.parseLong(input);
                        if (seconds <= 0) {
                            Toast.makeText(SettingActivity.this.getActivity(), "error value", Toast.LENGTH_SHORT).show();
                        } else {
                            ListHelper.setLiveTimeout(seconds * 1000L);
                            timeoutView.setText("" + seconds);
                        }
                    } catch (Exception e) {
                        Toast.makeText(SettingActivity.this.getActivity(), "error value", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    public void setM3U8Thread(View view) {
        // The thread picker runs only through FeatureGate.runIfAllowed; its result comes back in
        // onThreadChanged, which redraws every row.
        FeatureGate.of(this.getContext()).runIfAllowed(this::pickThreadCount);
    }

    private void pickThreadCount() {
        ListHelper.getInstance().pickThreadCount(this.getActivity(), this::onThreadChanged);
    }

    private void onThreadChanged(Integer thread) {
        refreshSettings();
    }

    public void showLiveTimeoutTip(View view) {
        DialogUtils.alert(this.getActivity(), getStringRes(Strings.liveTimeoutTip));
    }

    public void showThreadTip(View view) {
        DialogUtils.alert(this.getActivity(), getStringRes(Strings.threadTip));
    }

    public void siteSetting(View view) {
        SiteSettingActivity.launch(this.getActivity());
    }

    public void userAgent(View view) {
        // The order of this array matters: showOptions reports an index, and applyUserAgent uses
        // it to read the title back from this same array.
        String[] titleArr = new String[]{
                "Default",
                "Android",
                "iPhone",
                "iPad",
                "Chrome PC"
        };
        DialogUtils.showOptions(this.getActivity(), null, titleArr, which -> applyUserAgent(titleArr,which));
    }

    private void applyUserAgent(String[] titleArr, Integer which) {
        // The stored value is the title string itself, so choosing index 2 stores iPhone, and
        // refreshSettings then shows it from Setting.getUserAgent.
        String ua = titleArr[which];
        Setting.setUserAgent(ua);
        refreshSettings();
    }
}
