package res;

import app.R;

/**
 * View ids inside the app's dialogs. Each constant is the R.id of the same name.
 */
public final class DialogIds {

    public static final int message = R.id.message;
}
