/*
 * Sets up process-wide hooks when the application starts: a feature stub that classifies FLV and
 * TS live URLs through the app config, and an ad manager. Only the main process then reads the ad
 * section of the config, registers the AdMob interstitial and banner IDs and initialises ads;
 * other processes get the stub and the manager but no ad IDs.
 */
package com.velvino.component;

import app.ads.AdManager;
import ads.AdRegistry;
import base.BaseApplication;
import app.bookmark.AppConfig;
import app.feature.stub.ProFeatureStub;
import helper.ListHelper;

import com.alibaba.fastjson2.JSONObject;

public final class VelvinoApplicationImpl extends BaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        // Installed before the main-process check, so every process gets it.
        ListHelper.setFeatureStub(new ProFeatureStub(this::isFlvLiveUrl, this::isTsLiveUrl));

        AdRegistry.setAdManager(new AdManager());
        if (isMainProcess) {
            JSONObject ad = AppConfig.getJsonObject(this, "ad");
            if (ad != null) {
                JSONObject admob = ad.getJSONObject("admob");
                // 广告位
                AdRegistry.setInterstitialId(admob.getString("interstitial"));
                AdRegistry.setBannerId(admob.getString("banner"));

                // 初始化
                AdRegistry.init(this);
            }
        }
    }

    /**
     * Adapters for the stub's callbacks; each binds this application as the context for the config
     * lookup.
     */
    private Boolean isFlvLiveUrl(String url) {
        return AppConfig.isFlvLiveUrl(this, url);
    }

    private Boolean isTsLiveUrl(String url) {
        return AppConfig.isTsLiveUrl(this, url);
    }
}
