package app.resource;

import app.R;

/**
 * Colours (iconId: the status bar colour of the settings screens). Each constant is the R.color of the same name.
 */
public final class ResourceIds {

    public static final int iconId = R.color.iconId;
}
