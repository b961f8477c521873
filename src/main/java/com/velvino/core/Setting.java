/*
 * Reads and writes user preferences through a key-value store: the chosen language as a JSON
 * string, and the user agent, ad blocking and desktop mode as plain values. Getters fall back to
 * defaults when a key is absent, so nothing has to be written before the first read.
 */
package com.velvino.core;

import com.alibaba.fastjson2.JSON;
import com.valretro.common.util.KeyValueUtil;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public final class Setting {

    /**
     * A missing key gives null to the parser, and malformed JSON throws and is logged; both cases
     * end in the English default below.
     */
    public static Language getLanguage() {
        try {
            Language language = JSON.parseObject(KeyValueUtil.getString("Language", null), Language.class);
            if (language != null) {
                return language;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 默认是英文
        return new Language("English", "en");
    }

    // 语言列表
    public static List<Language> getLanguageList() {
        // A new list is built on every call, and getLanguage returns a fresh object too; Language
        // does not override equals, so matching the stored choice against this list has to compare
        // lan or title.
        List<Language> result = new LinkedList<>();
        result.add(new Language("English", "en"));
        result.add(new Language("हिंदी", "hi"));
        result.add(new Language("português", "pt"));
        result.add(new Language("Español", "es"));
        result.add(new Language("عربي", "ar"));
        result.add(new Language("français", "fr"));
        result.add(new Language("Deutsch", "de"));
        result.add(new Language("日本語", "ja"));
        result.add(new Language("한국인", "ko"));
        result.add(new Language("русский язык", "ru"));
        result.add(new Language("Tiếng Việt", "vi"));
        result.add(new Language("繁體中文", "zh"));
        result.add(new Language("简体中文", "zh-CN"));
        return result;
    }

    /**
     * Pair of display title and language code, stored as JSON under the Language key.
     */
    public static class Language implements Serializable {
        public String title;
        public String lan;

        public Language(String title, String lan) {
            this.title = title;
            this.lan = lan;
        }

        public Language() {
        }
    }

    public static void setLanguage(Language language) {
        KeyValueUtil.put("Language", JSON.toJSONString(language));
    }

    public static String getUserAgent() {
        return KeyValueUtil.getString("Setting_UserAgent", "Android");
    }

    public static void setUserAgent(String ua) {
        KeyValueUtil.put("Setting_UserAgent", ua);
    }

    public static boolean isAdBlockEnabled() {
        return KeyValueUtil.getBoolean("AdBlockEnable", false);
    }

    public static void setAdBlockEnabled(boolean enabled) {
        KeyValueUtil.put("AdBlockEnable", enabled);
    }

    // 启用和关闭 PC 模式
    public static void setDesktopMode(boolean isEnabled) {
        KeyValueUtil.put("DesktopMode", isEnabled);
    }

    // PC 模式是否已经开启
    public static boolean isDesktopMode() {
        return KeyValueUtil.getBoolean("DesktopMode", false);
    }
}
