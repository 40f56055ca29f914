package app.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import o1.ArrayUtils;
import o1.CollectionUtils;

/** Reads the settings the UI saves in the preferences "qris_hook_settings". */
public final class AppSettings {
    public static final Set<String> LANGUAGE_OPTIONS = CollectionUtils.toSet(ArrayUtils.asList("system", "id", "en"));
    public static final Set<String> THEME_MODES = CollectionUtils.toSet(ArrayUtils.asList("system", "light", "dark"));

    private AppSettings() {
    }

    public static HookConfig loadSettings(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("qris_hook_settings", 0);
        // Every merchant app is selected until the user saves a choice.
        Set<String> allKeys = new LinkedHashSet<>();
        for (NotificationParser parser : ParserRegistry.PARSERS) {
            allKeys.add(parser.getKey());
        }
        return new HookConfig(
                prefs.getBoolean("active", false),
                prefs.getString("webhook_url", ""),
                prefs.getString("webhook_secret", ""),
                new LinkedHashSet<>(prefs.getStringSet("selected_merchants", allKeys)));
    }

    /** The stored language when it is one of LANGUAGE_OPTIONS, else "system". */
    public static String getLanguage(Context context) {
        String language = context.getApplicationContext().getSharedPreferences("qris_hook_settings", 0)
                .getString("language", "system");
        return LANGUAGE_OPTIONS.contains(language) ? language : "system";
    }

    /** A context whose resources are in the chosen language; "system" gives the context itself. */
    public static Context localizedContext(Context context) {
        String language = getLanguage(context);
        if (language.equals("system")) {
            return context;
        }
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(language));
        return context.createConfigurationContext(configuration);
    }
}
