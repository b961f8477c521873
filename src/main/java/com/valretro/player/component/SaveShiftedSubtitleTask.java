/*
 * Does the saving step for SubtitleShiftDialog: in the background it reads the chosen offset,
 * shifts the subtitle, writes it to the app-private file "subtitle" and returns that file's Uri.
 * onResult then dismisses the shift dialog and either shows the error in a toast or hands the Uri
 * to the callback. Exceptions are returned as the result, not thrown.
 */
package com.valretro.player.component;

import android.app.Dialog;
import android.net.Uri;
import android.widget.TextView;
import android.widget.Toast;

import app.util.DialogTask;
import app.util.DialogUtils;
import app.util.FileHelper;

import java.io.File;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;

import core.SubtitleShifter;

class SaveShiftedSubtitleTask extends DialogTask.TaskCallback {

    final SubtitleShiftDialog shiftDialog;
    final TextView offsetText;
    final Dialog dialog;
    final Consumer callback;

    SaveShiftedSubtitleTask(SubtitleShiftDialog shiftDialog, TextView offsetText, Dialog dialog, Consumer callback) {
        this.shiftDialog = shiftDialog;
        this.offsetText = offsetText;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public Object doInBackground(DialogTask.TaskRunner runner) {
        try {
            // The tag holds the offset in milliseconds as a Long, set to 0 by SubtitleShiftDialog
            // and stepped by its buttons.
            long offset = (Long) offsetText.getTag();

            SubtitleShifter subtitle = SubtitleShifter.create(shiftDialog.getHost(), shiftDialog.getUri());
            subtitle.shift(offset);

            File dataFile = shiftDialog.getHost().getFileStreamPath("subtitle");
            // The same file is reused on every save, so an earlier shifted Uri now points at the
            // newest content.
            FileHelper.resetFile(dataFile);
            FileUtils.writeStringToFile(dataFile, subtitle.toString(), "utf-8", false);

            return Uri.fromFile(dataFile);
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    public void onResult(Object result) {
        DialogUtils.dismiss(dialog);

        // doInBackground returns either an Exception or a Uri, so anything that is not an
        // Exception is taken as the Uri.
        if (result instanceof Exception) {
            Exception e = (Exception) result;
            Toast.makeText(shiftDialog.getHost(), "parse subtitle error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }

        callback.accept((Uri) result);
    }
}
