package app.ui.handlers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.LocaleList;

import androidx.preference.PreferenceManager;

import java.util.Locale;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Applies the stored UI language to each activity's context before it attaches. The static fields
 * keep the system locales and the last applied app locale across activities.
 */
public class LocalizedActivity extends AppCompatActivity {
	public static LocaleList defaultLocales;
	public static LocaleList appLocales;
	public static boolean localeChanged;
	// Applies the language chosen in the settings to the base context
	public void attachBaseContext(Context base) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(base);
		final String language = preferences.getString("UI/Language", "none"); // Retrieve the language setting key, use "none" as the default value
		final Configuration configuration = base.getResources().getConfiguration(); // Get the configuration

		// System locales are captured once, before any override, so that "none" can restore them.
		if (defaultLocales == null)
			defaultLocales = configuration.getLocales(); // Get the system default locales

		if (language.equals("none"))
		{
			if (localeChanged)
			{
				if (!defaultLocales.isEmpty())
					Locale.setDefault(defaultLocales.get(0));
				localeChanged = false;
				appLocales = null;
			}
		}
		else
		{
		 final String[] localeSplit = language.split("-"); // Split the locale string
		 // A value without a hyphen, such as "en", yields one part and leaves the context
		 // unchanged. "pt-BR" gives language pt and country BR.
		 if (localeSplit.length >= 2)
		 {
          Locale locale = new Locale(localeSplit[0], localeSplit[1]); // Create a new locale based on the locale string
          // The default locale changes only when the chosen locale differs from the last one
          // applied.
          if (appLocales == null || !appLocales.get(0).equals(locale))
          {
           appLocales = new LocaleList(locale); // Use only the custom locale
           Locale.setDefault(locale);
           localeChanged = true;
          }
          Configuration conf = new Configuration(configuration);
          conf.setLocales(appLocales);
          base = base.createConfigurationContext(conf);
        }
		}
		super.attachBaseContext(base);
	}
}
