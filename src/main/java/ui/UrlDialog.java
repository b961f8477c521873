package ui;

import java.util.function.Consumer;

import base.BaseActivity;
import app.util.DialogUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Edits the address of the current tab.
 */
public final class UrlDialog {

    /**
     * Opens an input prefilled with currentUrl; a confirmed, non-blank text goes to onUrl trimmed.
     */
    public static void show(BaseActivity activity, String currentUrl, Consumer<String> onUrl) {
        DialogUtils.inputText(activity, "input url", currentUrl, new DialogUtils.InputDialogCallback() {
            @Override
            public void onResult(boolean ok, String text) {
                if (ok && StringUtils.isNotBlank(text)) {
                    onUrl.accept(text.trim());
                }
            }
        });
    }
}
