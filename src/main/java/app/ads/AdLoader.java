/*
 * Creates AdMob banner views and keeps at most one preloaded interstitial ad in a static slot
 * shared across the app. loadInterstitial starts an asynchronous load, and a successful load
 * stores the ad in that slot. takeInterstitialAd hands the stored ad out once, empties the slot
 * and starts the next load. Interstitial loads use AdManager.appContext, so AdManager.init must
 * run first. When a shown ad is dismissed or fails to show, AdManager.runPendingAction is called
 * so the caller's follow-up action still runs.
 */
package app.ads;

import app.adcore.AdConfig;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import org.apache.commons.lang3.StringUtils;

/**
 * 广告加载器
 */
public class AdLoader {
    private final static String TAG = "AdLoader";
    /* 插屏广告对象 */
    private static InterstitialAd interstitialAd;

    /** 构建 横幅广告 */
    protected static View loadBannerView(Context context, AdSize adSize, Runnable callback){
        // An empty banner unit id means no banner: null is returned, and the caller must treat
        // that as no view.
        if(StringUtils.isEmpty(AdConfig.bannerAdUnitId)){
            return null;
        }

        AdView adView = new AdView(context);
        adView.setAdUnitId(AdConfig.bannerAdUnitId);
        adView.setAdSize(adSize);
        // callback runs only after a successful load and must be non-null. A failed load just
        // logs, so anything the callback would reveal stays as it was.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d(TAG, "AdContext加载Admob横幅广告成功");
                //回调函数
                callback.run();
            }
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                Log.d(TAG, "AdContext加载Admob横幅广告失败:" + adError.getCode() + ", " + adError);
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        // loadAd is asynchronous, so the view is returned before any ad has arrived.
        adView.loadAd(adRequest);
        Log.d(TAG, "AdContext开始加载Admob横幅广告");
        return adView;
    }

    /** 获取并清空插屏广告 */
    protected static InterstitialAd takeInterstitialAd(){
        // 复制广告指针
        InterstitialAd interstitialAd = AdLoader.interstitialAd;
        // When the slot is empty, null is returned and no new load is started here.
        if(interstitialAd != null) {
            // 清空已获取的插屏广告
            AdLoader.interstitialAd = null;
            // 再加载一次
            loadInterstitial();
            // 返回广告指针
            return interstitialAd;
        }
        return null;
    }

    /** 加载插页广告 */
    protected static void loadInterstitial(){
        if(StringUtils.isEmpty(AdConfig.interstitialAdUnitId)){
            return;
        }
        // The load completes later on a callback; until then the slot keeps its previous value,
        // which is null right after takeInterstitialAd.
        InterstitialAd.load(
                AdManager.appContext,
                AdConfig.interstitialAdUnitId,
                new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        //给广告绑定生命周期回调
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                Log.d(TAG, "AdContext Admob插页广告关闭");
                                // 执行待处理动作
                                AdManager.runPendingAction();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                Log.d(TAG, "AdContext Admob插页广告展示失败: " + adError.getMessage());
                                // 执行待处理动作
                                AdManager.runPendingAction();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                Log.d(TAG, "AdContext Admob插页广告成功展示");
                            }
                        });
                        // 保存
                        AdLoader.setInterstitialAd(interstitialAd);
                        Log.d(TAG, "AdContext加载Admob插屏广告成功");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        Log.d(TAG, "AdContext加载Admob插屏广告失败:" + adError.getMessage());
                        // 清空插屏广告
                        AdLoader.setInterstitialAd(null);
                    }
                });

        Log.d(TAG, "AdContext开始加载Admob插屏广告");
    }

    protected static void setInterstitialAd(InterstitialAd interstitialAd){
        AdLoader.interstitialAd = interstitialAd;
    }
}
