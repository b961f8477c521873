/*
 * Holds an Activity and hands each action, with that Activity, to BaseApplication.runIfPro, which
 * decides whether the action runs.
 */
package feature;

import android.app.Activity;
import android.content.Context;

import base.BaseApplication;

/**
 * Lets pro-only features run only in the pro version.
 */
public final class FeatureGate {

    private final Activity activity;

    private FeatureGate(Activity activity) {
        this.activity = activity;
    }

    /**
     * The Context must be an Activity; any other Context fails the cast with a ClassCastException.
     */
    public static FeatureGate of(Context context) {
        return new FeatureGate((Activity) context);
    }

    public void runIfAllowed(Runnable action) {
        BaseApplication.runIfPro(activity, action);
    }
}
