/*
 * Builds the app's dialogs on the given Activity: confirm, alert, text input, single and multi
 * choice, and custom-layout and progress dialogs, each reporting the user's answer through a
 * callback. PopupMenuBuilder collects menu entries first and ties each tapped entry back to its
 * action by index. Most dialogs are shown at once through show; createDialog and
 * createProgressDialog return unshown dialogs so the caller can fill or hold them first.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import app.R;
import res.DialogIds;

/**
 * The app's dialogs and popup menus. Several methods have a second name that other screens call.
 */
public final class DialogUtils {

    /**
     * ok tells which button was pressed; text is the box's content at that moment either way.
     */
    public interface InputDialogCallback {
        void onResult(boolean ok, String text);
    }

    /**
     * Collects popup menu items in order; show() opens them at the anchor and runs the tapped
     * item's action.
     */
    public static class PopupMenuBuilder {
        private final Context context;
        private final View anchor;
        /**
         * titles and actions are parallel lists: entry i of one belongs to entry i of the other,
         * which addItem keeps by always adding to both.
         */
        private final List<String> titles = new ArrayList<>();
        private final List<Runnable> actions = new ArrayList<>();

        PopupMenuBuilder(Context context, View anchor) {
            this.context = context;
            this.anchor = anchor;
        }

        public PopupMenuBuilder addItem(String title, Runnable action) {
            titles.add(title);
            actions.add(action);
            return this;
        }

        public void show() {
            PopupMenu menu = new PopupMenu(context, anchor);
            for (int i = 0; i < titles.size(); i++) {
                // The item id and order are the list index, so the listener can map a tap back to
                // its action: with items Copy and Delete, tapping Delete has id 1 and runs
                // actions.get(1).
                menu.getMenu().add(Menu.NONE, i, i, titles.get(i));
            }
            menu.setOnMenuItemClickListener(item -> {
                actions.get(item.getItemId()).run();
                // Returning true marks the click as handled.
                return true;
            });
            menu.show();
        }
    }

    public static PopupMenuBuilder createPopupMenu(Context context, View anchor) {
        return new PopupMenuBuilder(context, anchor);
    }

    /**
     * OK gives true; Cancel gives false.
     */
    public static void confirm(Activity activity, String message, Consumer<Boolean> callback) {
        // Closing with back or a tap outside calls neither button, so callback may never run.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (d, which) -> callback.accept(true))
                .setNegativeButton(android.R.string.cancel, (d, which) -> callback.accept(false))
                .create();
        show(dialog);
    }

    public static void alert(Activity activity, String message) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        show(dialog);
    }

    /**
     * An input box prefilled with text: OK gives (true, typed text), Cancel (false, typed text).
     */
    public static void inputText(Activity activity, String title, String text, InputDialogCallback callback) {
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setText(text);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (d, which) -> callback.onResult(true, input.getText().toString()))
                .setNegativeButton(android.R.string.cancel, (d, which) -> callback.onResult(false, input.getText().toString()))
                .create();
        show(dialog);
    }

    /**
     * callback gets the index of the picked item; nothing is called when no item is picked.
     */
    public static void showOptions(Activity activity, String title, String[] items, Consumer<Integer> callback) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(items, (d, which) -> callback.accept(which))
                .create();
        show(dialog);
    }

    /**
     * OK gives the indices of the checked items in order.
     */
    public static void showMultiChoiceDialog(Activity activity, String title, String[] items, Consumer<List<Integer>> callback) {
        // checked starts all false and is given to the dialog as its state; the listener keeps it
        // in step with each tick.
        boolean[] checked = new boolean[items.length];
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMultiChoiceItems(items, checked, (d, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    List<Integer> indices = new ArrayList<>();
                    // Indices are collected in ascending order; with nothing ticked the callback
                    // gets an empty list.
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i]) {
                            indices.add(i);
                        }
                    }
                    callback.accept(indices);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        show(dialog);
    }

    /**
     * A dialog whose content is layoutRes, already set so its views can be found before show.
     */
    public static Dialog createDialog(Activity activity, int layoutRes) {
        Dialog dialog = new Dialog(activity);
        // The no-title feature has to be requested before setContentView, or the window throws an
        // AndroidRuntimeException.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutRes);
        return dialog;
    }

    /**
     * An unshown progress dialog whose text (the title, if any) is the view DialogIds.message.
     */
    public static Dialog createProgressDialog(Activity activity, String title, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = createDialog(activity, R.layout.shell_progress_dialog);
        TextView message = dialog.findViewById(DialogIds.message);
        // A null title hides the text view instead of showing it empty.
        if (title == null) {
            message.setVisibility(View.GONE);
        } else {
            message.setText(title);
        }
        dialog.setCancelable(cancelable);
        // A touch outside never cancels; when cancelable, back cancels and runs cancelListener.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(cancelListener);
        return dialog;
    }

    /**
     * show and dismiss only forward to the Dialog, giving callers one place for both.
     */
    public static void show(Dialog dialog) {
        dialog.show();
    }

    public static void dismiss(Dialog dialog) {
        dialog.dismiss();
    }

}
