/*
 * Fixed table of supported languages, each with a display name and a language code, kept in
 * alphabetical order of name; findLanguage maps a locale code to an entry, and getLanguageNames
 * lists the names in table order.
 */
package app.util;

import java.util.LinkedList;
import java.util.List;

public class LanguageUtils {
    /**
     * Order matters, because findLanguage's fallback takes the first entry whose code occurs in
     * the input.
     */
    private static List<Language> LANGUAGES = new LinkedList<>();

    static {
        LANGUAGES.add(new Language("Arabic", "ar"));
        LANGUAGES.add(new Language("Chinese", "zh"));
        LANGUAGES.add(new Language("Danish", "da"));
        LANGUAGES.add(new Language("English", "en"));
        LANGUAGES.add(new Language("Filipino", "en-PH"));
        LANGUAGES.add(new Language("Finnish", "fi"));
        LANGUAGES.add(new Language("French", "fr"));
        LANGUAGES.add(new Language("German", "de"));
        LANGUAGES.add(new Language("Greek", "el"));
        LANGUAGES.add(new Language("Hindi", "hi"));
        LANGUAGES.add(new Language("Indonesian", "id"));
        LANGUAGES.add(new Language("Irish", "ga"));
        LANGUAGES.add(new Language("Italian", "it"));
        LANGUAGES.add(new Language("Japanese", "ja"));
        LANGUAGES.add(new Language("Korean", "ko"));
        LANGUAGES.add(new Language("Latin", "la"));
        LANGUAGES.add(new Language("Malay", "ms"));
        LANGUAGES.add(new Language("Norwegian", "nb"));
        LANGUAGES.add(new Language("Polish", "pl"));
        LANGUAGES.add(new Language("Portuguese", "pt"));
        LANGUAGES.add(new Language("Romanian", "ro"));
        LANGUAGES.add(new Language("Russian", "ru"));
        LANGUAGES.add(new Language("Serbian", "sr"));
        LANGUAGES.add(new Language("Slovak", "sk"));
        LANGUAGES.add(new Language("Spanish", "es"));
        LANGUAGES.add(new Language("Swedish", "sv"));
        LANGUAGES.add(new Language("Thai", "th"));
        LANGUAGES.add(new Language("Turkish", "tr"));
        LANGUAGES.add(new Language("Ukrainian", "uk"));
        LANGUAGES.add(new Language("Vietnamese", "vi"));
    }

    /**
     * code must not be null. An exact match is tried over the whole list first, so en-PH gives
     * Filipino rather than English. Otherwise the first code contained in the input wins, so zh-CN
     * gives Chinese and en-US gives English. Returns null when neither pass matches.
     */
    public static Language findLanguage(String code) {
        for (Language language : LANGUAGES) {
            if (language.code.equals(code)) {
                return language;
            }
        }
        for (Language language : LANGUAGES) {
            if (code.contains(language.code)) {
                return language;
            }
        }
        return null;
    }

    public static List<String> getLanguageNames() {
        // A new list is built on each call, so callers may change it without touching the table.
        List<String> names = new LinkedList<>();
        LANGUAGES.forEach(language -> addName(names, language));
        return names;
    }

    private static void addName(List list, Language language) {
        list.add(language.name);
    }

    public static class Language {
        public String name, code;

        public Language(String name, String code) {
            this.name = name;
            this.code = code;
        }
    }
}
