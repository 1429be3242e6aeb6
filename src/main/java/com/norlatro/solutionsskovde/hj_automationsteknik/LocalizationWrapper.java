package com.norlatro.solutionsskovde.hj_automationsteknik;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Context wrapper used to apply runtime localization (language selection) to
 * {@link Activity} or {@link Context} instances.
 *
 * <p>This class provides a compact API to switch the global language used by
 * the application and to wrap contexts so that resources are loaded with the
 * selected Locale. It is marked {@code @SuppressWarnings("deprecation")}
 * because it also exposes the legacy {@code Configuration.locale} field.
 *
 * Note: This implementation recreates the activity when the language changes to
 * apply the new configuration. The class supports multiple languages. Use the
 * provided static helper methods (setLanguageXXX) to change the global language
 * and then call {@code wrap(Context)} to obtain a localized context.
 */
@SuppressWarnings("deprecation")
public class LocalizationWrapper extends ContextWrapper {
    // Language code used for the global app locale. Defaults to English.
    // Supported codes in this project: "en", "de", "es", "fr", and "kz".
    private static String LOCALE = "en";

    /**
     * Switch to English and recreate the given activity so the change is applied.
     */
    public static void setLanguageEnglish(Activity activity) {
        // Use a compact helper to centralize language changes
        updateLanguage("en", activity);
    }

    /**
     * Switch to German and recreate the given activity so the change is applied.
     */
    public static void setLanguageGerman(Activity activity) {
        updateLanguage("de", activity);
    }

    /**
     * Switch to Spanish and recreate the given activity so the change is applied.
     */
    public static void setLanguageSpanish(Activity activity) {
        // Spanish is ISO 639-1 "es", so Spanish resources and formatting apply
        updateLanguage("es", activity);
    }

    /**
     * Switch to French and recreate the given activity so the change is applied.
     */
    public static void setLanguageFrench(Activity activity) {
        updateLanguage("fr", activity);
    }

    /**
     * Switch to Kazakh and recreate the given activity so the change is applied.
     */
    public static void setLanguageKazakhstan(Activity activity) {
        updateLanguage("kz", activity);
    }

    /**
     * Internal helper that sets the global LOCALE string, and recreates the provided
     * Activity if the language differs from the current one.
     *
     * @param lang     language code to apply (for example "de")
     * @param activity activity to recreate when the language changes
     */
    private static void updateLanguage(String lang, Activity activity) {
        // LOCALE starts as "en", so choosing English on a fresh start neither changes anything nor
        // recreates the activity.
        if(lang.equals(LOCALE)) return; // nothing to do

        // LOCALE is a static field kept only in memory. It must be set before recreate() so that
        // the recreated activity's wrap(Context) call picks up the new code.
        LOCALE = lang;
        // Recreate the activity so that resources are reloaded with the new locale
        activity.recreate();
    }

    public LocalizationWrapper(Context base) {
        super(base);
    }

    /**
     * Core implementation that updates the configuration locale and returns a
     * wrapped context.
     *
     * @param context current context
     * @param lang    language code to apply
     * @return new wrapped context instance with the desired Locale applied
     */
    private static ContextWrapper wrap(Context context, String lang) {
        // This configuration is passed to createConfigurationContext below, with at most its
        // locale changed.
        Configuration conf = context.getResources().getConfiguration();

        // Read the current configuration locale (first entry of the LocaleList).
        Locale sysLocale = getSystemLocale(conf);

        // If the requested language is non-empty and different from the current system
        // locale, update the default locale and the configuration.
        if(!lang.equals("") && !sysLocale.getLanguage().equals(lang)){
            Locale newLocale = new Locale(lang);
            // Locale.setDefault is process-wide. It also changes default-locale formatting, not
            // just resource lookup.
            Locale.setDefault(newLocale);

            // Modify the Configuration instance (below) and then create a
            // configuration-aware context which will contain the new locale.
            setSystemLocale(conf, newLocale);
        }

        // Create a configuration context derived from the current context using the
        // updated configuration. This ensures resource lookup will follow the new locale.
        Context ctx = context.createConfigurationContext(conf);

        // Return a LocalizationWrapper containing the new configuration context.
        return new LocalizationWrapper(ctx);
    }

    /**
     * Public helper that wraps the provided context using the currently configured
     * global LOCALE value.
     *
     * @param context the input context
     * @return wrapped context localized according to {@code LOCALE}
     */
    public static ContextWrapper wrap(Context context) {
        // Reads LOCALE at call time, so it reflects the last updateLanguage call.
        return wrap(context, LOCALE);
    }

    /**
     * Legacy accessor to retrieve the Locale field from a Configuration object.
     *
     * @param conf configuration to read
     * @return the configured locale
     */
    @SuppressWarnings("deprecation")
    public static Locale getSystemLocaleLegacy(Configuration conf){
        // Pre-API-24 counterpart of getSystemLocale, reading the deprecated single locale field.
        return conf.locale;
    }

    /**
     * Returns the first locale in the configuration's locales list.
     *
     * @param conf configuration to extract locale from
     * @return the current system or configuration locale
     */
    public static Locale getSystemLocale(Configuration conf){
        // Only the first, highest-priority locale is considered. Configuration.getLocales needs
        // API level 24.
        return conf.getLocales().get(0);
    }

    /**
     * Legacy setter which simply sets the locale field.
     *
     * @param conf   configuration to update
     * @param locale new locale
     */
    @SuppressWarnings("deprecation")
    public static void setSystemLocaleLegacy(Configuration conf, Locale locale){
        conf.locale = locale;
    }

    /**
     * Sets the configuration locale via {@link Configuration#setLocale(Locale)}.
     *
     * @param conf   configuration to modify
     * @param locale locale to apply
     */
    public static void setSystemLocale(Configuration conf, Locale locale){
        // Besides the locale, Configuration.setLocale also updates the layout direction.
        conf.setLocale(locale);
    }
}
