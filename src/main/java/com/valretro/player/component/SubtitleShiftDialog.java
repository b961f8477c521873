/*
 * Dialog that lets the user shift a loaded subtitle in steps of 100 ms and save the shifted copy.
 * The current offset lives as a Long in the offset TextView's tag, which the plus and minus
 * buttons update and SaveShiftedSubtitleTask reads. Confirm runs that task with a progress dialog
 * and passes the new file's Uri to the callback. getHost and getUri give the task the activity and
 * the source subtitle.
 */
package com.valretro.player.component;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.util.DialogTask;
import app.util.DialogUtils;

import base.BaseActivity;

import java.util.function.Consumer;

import core.IdRes;
import core.LayoutRes;

public class SubtitleShiftDialog {

    BaseActivity getHost() {
        return host;
    }

    Uri getUri() {
        return uri;
    }

    private BaseActivity host;
    private Uri uri;

    public SubtitleShiftDialog(BaseActivity host, Uri uri) {
        this.host = host;
        this.uri = uri;
    }

    /**
     * Offsets may go below zero and have no bound, for example 0 becomes -100 and shows "-100ms".
     */
    private static void decrementOffset(TextView textView) {
        long offset = (Long) textView.getTag();
        offset -= 100;
        textView.setTag(offset);
        textView.setText(offset + "ms");
    }

    private static void incrementOffset(TextView textView) {
        long offset = (Long) textView.getTag();
        offset += 100;
        textView.setTag(offset);
        textView.setText(offset + "ms");
    }

    private static void dismissDialog(Dialog dialog) {
        DialogUtils.dismiss(dialog);
    }

    private void saveShifted(TextView textView, Dialog dialog, Consumer callback) {
        DialogTask.TaskConfig config = new DialogTask.TaskConfig();
        config.showDialog = true;
        DialogTask.execute(host, config, new SaveShiftedSubtitleTask(this, textView, dialog, callback));
    }

    public void show(Consumer<Uri> callback) {
        // With no subtitle loaded only a toast is shown and no dialog opens.
        if (uri == null) {
            Toast.makeText(host, "please load a srt subtitle", Toast.LENGTH_SHORT).show();
            return;
        }

        Dialog dialog = DialogUtils.createDialog(host, LayoutRes.dialogSubtitleShift);
        DialogUtils.show(dialog);

        View view = dialog.getWindow().getDecorView().getRootView();
        TextView textView = view.findViewById(IdRes.offsetText);
        // Must be set before any click, because the buttons and the save task all cast the tag to
        // Long.
        textView.setTag(0L);//current offset

        view.findViewById(IdRes.minusButton).setOnClickListener((v) -> {
            decrementOffset(textView);
        });
        view.findViewById(IdRes.plusButton).setOnClickListener((v) -> {
            incrementOffset(textView);
        });

        view.findViewById(IdRes.cancelButton).setOnClickListener((v) -> {
            dismissDialog(dialog);
        });

        // The shift dialog stays open while saving; the task dismisses it once the result arrives.
        view.findViewById(IdRes.confirmButton).setOnClickListener((v) -> {
            saveShifted(textView, dialog, callback);
        });
    }
}
