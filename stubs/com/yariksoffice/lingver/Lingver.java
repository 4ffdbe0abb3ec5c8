/*
 * Stand-in for com.yariksoffice.lingver.Lingver (Lingver library, not served by any registry here).
 * Written from the app's callers (common.SharedData, base.BaseActivity): it sets the app's locale
 * (Locale.setDefault and the resources configuration of the application and of the given context) and
 * keeps the chosen language in its own SharedPreferences, so that the next start comes up in it.
 */
package com.yariksoffice.lingver;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class Lingver {

    private static final String PREFS_NAME = "lingver_preferences";
    private static final String KEY_LANGUAGE = "language";

    private static Lingver instance;

    /**
     * Creates the single instance and applies the language kept from an earlier run, or
     * defaultLanguage when none was kept yet. A second call throws IllegalStateException.
     */
    public static Lingver init(Application application, String defaultLanguage) {
        if (instance != null) {
            throw new IllegalStateException("Lingver is already initialized");
        }
        SharedPreferences preferences = preferences(application);
        String language = preferences.getString(KEY_LANGUAGE, null);
        if (language == null) {
            language = defaultLanguage;
            preferences.edit().putString(KEY_LANGUAGE, language).apply();
        }
        apply(application, new Locale(language));
        instance = new Lingver();
        return instance;
    }

    public static Lingver getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Lingver is not initialized: call Lingver.init first");
        }
        return instance;
    }

    /** Switches the app to language (e.g. "ru", "ky"), applies it to context as well and keeps it. */
    public void setLocale(Context context, String language) {
        Context application = context.getApplicationContext();
        preferences(application).edit().putString(KEY_LANGUAGE, language).apply();
        Locale locale = new Locale(language);
        apply(application, locale);
        if (context != application) {
            apply(context, locale);
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @SuppressWarnings("deprecation")
    private static void apply(Context context, Locale locale) {
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
