package license;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import app.R;
import app.util.DeviceUtils;
import app.util.DialogUtils;

/**
 * Play licence check at start: only a licensed answer runs the app's start-up; any other answer
 * shows a dialog that leads to the store page and closes the screen.
 */
public final class LicenseVerifier {

    public static void verify(Activity activity, String licenseKey, String playStoreUrl, Runnable onAllowed) {
        LicenseChecker checker = new LicenseChecker(activity, licenseKey);
        checker.checkAccess(new LicenseCheckerCallback() {
            @Override
            public void allow(int reason) {
                answer(onAllowed);
            }

            @Override
            public void dontAllow(int reason) {
                answer(() -> showNotLicensed(activity, playStoreUrl));
            }

            @Override
            public void applicationError(int errorCode) {
                answer(() -> showNotLicensed(activity, playStoreUrl));
            }

            // Answers may arrive on any thread; they act on the main thread.
            private void answer(Runnable action) {
                activity.runOnUiThread(() -> {
                    checker.onDestroy();
                    action.run();
                });
            }
        });
    }

    private static void showNotLicensed(Activity activity, String playStoreUrl) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.license_title)
                .setMessage(R.string.license_message)
                .setCancelable(false)
                .setPositiveButton(R.string.license_buy, (d, which) -> {
                    DeviceUtils.openUrl(activity, playStoreUrl);
                    activity.finish();
                })
                .setNegativeButton(R.string.license_exit, (d, which) -> activity.finish())
                .create();
        DialogUtils.show(dialog);
    }

    /**
     * The licensing client reports only allow or deny, not the signed response, so there is no
     * signature to send along with requests.
     */
    public static boolean isSigned() {
        return false;
    }

    public static String getSignature() {
        return null;
    }

    public static String getSignedData() {
        return null;
    }
}
