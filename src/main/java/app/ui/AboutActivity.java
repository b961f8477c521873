package app.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import base.BaseApplication;
import app.bookmark.AppConfig;
import app.bookmark.BaseProxyActivity;
import app.resource.ResLayout;
import app.resource.ResId;
import app.resource.ResourceIds;
import app.util.AppInfo;
import app.util.DeviceUtils;

import com.valretro.common.proxy.ActivityLauncher;

import java.util.Calendar;

public final class AboutActivity extends BaseProxyActivity {

    public static void launch(Context context) {
        context.startActivity(ActivityLauncher.createIntent(context, AboutActivity.class));
    }

    /**
     * The device details go after several blank lines, so the user types above them. The recipient
     * address comes from AppConfig.
     */
    public void feedback(View v) {
        String pkgName = getContext().getPackageName();
        String versionCode = AppInfo.getVersionCode(getContext()) + "";
        String versionName = AppInfo.getVersionName(getContext());
        String cpu = DeviceUtils.getCpuInfo();
        String title = "Video Download Feedback";
        // The five newlines leave room for the user's message before the diagnostic lines.
        String text = "write your feedback here"
                + "\n\n\n\n\n"
                + "Package: " + pkgName
                + "\nVersionCode: " + versionCode
                + "\nVersionName: " + versionName
                + "\nCPU: " + cpu;

        DeviceUtils.sendEmail(getActivity(), AppConfig.getEmail(getContext()), title, text);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the findView calls below.
        setContentLayout(ResLayout.about);
        // Status bar colour is read from the colour resource ResourceIds.iconId.
        getActivity().getWindow().setStatusBarColor(getActivity().getColor(ResourceIds.iconId));

        // 应用名
        String name = BaseApplication.getInstance(getContext()).isProVersion()
                ? "Video Download Pro"
                : "Video Download";
        findView(ResId.appNameText, TextView.class).setText(name);

        // 版本
        String versionName = AppInfo.getVersionName(getContext());
        findView(ResId.versionText, TextView.class).setText("Version " + versionName);

        // CPU信息
        findView(ResId.cpuText, TextView.class).setText(DeviceUtils.getCpuInfo());

        // 设备信息
        String manufacturer = Build.MANUFACTURER.toUpperCase();
        String model = Build.MODEL;
        String release = Build.VERSION.RELEASE;
        findView(ResId.deviceText, TextView.class).setText(manufacturer + " " + model + " Android " + release);

        // 版权信息
        int year = Calendar.getInstance().get(Calendar.YEAR);
        String copyright =  "© " + year + " Sample Studio. all rights reserved";
        findView(ResId.copyrightText, TextView.class).setText(copyright);
    }

    public void privacy(View v){
        DeviceUtils.openUrl(getContext(), "https://www.company.example/app/videoapp/policy.html");
    }

    /**
     * The shared text is just the store URL from AppConfig, under a fixed subject.
     */
    public void share(View v) {
        String subject = "Share Video Download";
        String text = AppConfig.getPlayStoreUrl(getContext());
        DeviceUtils.shareText(getActivity(), subject, text);
    }
}
