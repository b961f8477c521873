/*
 * Implements AdProvider on top of AdLoader. init records the context and starts the Mobile Ads
 * SDK. showInterstitial shows a preloaded interstitial or falls straight through to the caller's
 * action. loadBanner places a banner view inside a container that stays hidden until the ad loads.
 * The caller's action is parked in a single static slot, which the interstitial callbacks in
 * AdLoader drain through runPendingAction.
 */
package app.ads;

import app.adcore.AdConfig;
import app.adcore.AdProvider;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson2.JSON;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.apache.commons.lang3.StringUtils;

/**
 * 广告管理
 */
public class AdManager implements AdProvider {
    private static final String TAG = "AdManager";
    /**
     * Holds one action at a time; a new showInterstitial call replaces any action not yet run.
     */
    private static Runnable pendingAction;
    /**
     * Set by init and read by AdLoader.loadInterstitial, so interstitials can only load after
     * init.
     */
    protected static Context appContext;

    /* 调度交互广告 */
    @Override
    public void showInterstitial(Activity activity, Runnable postAction) {
        // 保存回调函数指针
        AdManager.pendingAction = postAction;
        //获取待展示的插屏广告
        InterstitialAd interstitialAd = AdLoader.takeInterstitialAd();
        // With no ready ad the action runs immediately; postAction must be non-null.
        if(interstitialAd == null){
            postAction.run();
        }else{
            interstitialAd.show(activity);
        }
    }

    /** 创建横幅广告 */
    @Override
    public void loadBanner(Context context, ViewGroup content, int bannerMode){
        //隐藏容器, 等待广告获取成功后再显示
        content.setVisibility(View.GONE);
        AdSize adSize;
        // Mode 2 gives MEDIUM_RECTANGLE; mode 1 and any other value, such as 0, give BANNER.
        switch (bannerMode){
            case 1:
                adSize = AdSize.BANNER;
                break;
            case 2:
                adSize = AdSize.MEDIUM_RECTANGLE;
                break;
            default:
                adSize = AdSize.BANNER;
                break;
        }

        //获取横幅广告视图
        View adView = AdLoader.loadBannerView(context, adSize, () -> {
            //显示容器
            showGroup(content);
        });

        //如果广告视图为空, 不展示容器
        if(adView == null){
            // With no banner unit id, nothing is added and the container stays hidden.
            content.setVisibility(View.GONE);
            return;
        }

        //加入到容器
        if(adSize == AdSize.BANNER) {
            content.addView(adView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if(adSize == AdSize.MEDIUM_RECTANGLE){
            content.addView(adView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private static void showGroup(ViewGroup group){
        group.setVisibility(View.VISIBLE);
    }

    /* 执行点击广告关闭待处理动作 */
    public static void runPendingAction(){
        // Clearing before the run keeps one stored action from being run twice by later callbacks,
        // and keeps an action that the run itself stores for the next close.
        Runnable action = AdManager.pendingAction;
        if(action != null){
            AdManager.pendingAction = null;
            action.run();
        }
    }

    /* 初始化广告环境 */
    @Override
    public void init(Context context) {
        AdManager.appContext = context;
        if(StringUtils.isNotEmpty(AdConfig.bannerAdUnitId) ||
                StringUtils.isNotEmpty(AdConfig.interstitialAdUnitId)) {
            // The SDK is initialized only when at least one unit id is configured; appContext is
            // stored either way.
            MobileAds.initialize(context, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    Log.d(TAG, "AdContext初始化AdMob完成" + JSON.toJSONString(initializationStatus.getAdapterStatusMap()));
                    // 加载首个插屏广告
                    if(StringUtils.isNotEmpty(AdConfig.interstitialAdUnitId)) {
                        // Only the first interstitial is requested here; later loads start from
                        // AdLoader.takeInterstitialAd.
                        AdLoader.loadInterstitial();
                    }
                }
            });
        }
    }
}
