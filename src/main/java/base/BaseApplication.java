package base;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Process;
import android.widget.Toast;

import app.R;
import app.ui.PromoActivity;
import app.util.DatabaseLock;

import com.valretro.common.util.KeyValueUtil;
import com.velvino.core.Setting;

import java.util.Locale;

/**
 * Application base: sets up what every process needs (the key-value store and the database)
 * before the subclass runs.
 */
public class BaseApplication extends Application {

    /**
     * True in the app's own process, false in the extra processes (e.g. the download service).
     */
    public boolean isMainProcess;

    public static BaseApplication getInstance(Context context) {
        return (BaseApplication) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isMainProcess = getPackageName().equals(getCurrentProcessName());
        KeyValueUtil.init(this);
        // Opens the shared database and its cross-process lock file.
        DatabaseLock.init(this);
    }

    private String getCurrentProcessName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null && manager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        }
        return getPackageName();
    }

    /**
     * Applies the language chosen in the settings before the main screen builds its views.
     */
    public void prepare() {
        Locale locale = Locale.forLanguageTag(Setting.getLanguage().lan);
        Locale.setDefault(locale);
        Configuration config = new Configuration(getResources().getConfiguration());
        config.setLocale(locale);
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    /**
     * The base64 public key of the app's Play licence.
     */
    public String getLicenseKey() {
        return getString(R.string.license_key);
    }

    public boolean isProVersion() {
        return false;
    }

    /**
     * Runs action in the pro version; otherwise says so and opens the pro version's page.
     */
    public static void runIfPro(Activity activity, Runnable action) {
        if (getInstance(activity).isProVersion()) {
            action.run();
        } else {
            Toast.makeText(activity, R.string.only_pro_version, Toast.LENGTH_SHORT).show();
            PromoActivity.launch(activity);
        }
    }
}
