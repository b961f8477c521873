package app.resource;

import app.R;

/**
 * Default images. Each constant is the R.drawable of the same name.
 */
public final class ResDefault {

    public static final int defaultIcon = R.drawable.defaultIcon;
    public static final int default_favicon = R.drawable.default_favicon;
    public static final int ic_bing = R.drawable.ic_bing;
    public static final int ic_google = R.drawable.ic_google;
}
