/*
 * Builds the root settings page from the main_preference XML and wires up its entries. Value
 * changes update summaries and set RESULT_OK on the host activity, with an isLanguageChanged extra
 * for the language. Clicks on Units, weather parameters, Gear and status-bar entries go to the
 * host through NavigationListener, and other entries send feedback or open the web site.
 * onCreateView adds a header with the logo and version above the list. onResume rebuilds the units
 * and strong-wind summaries from the stored unit indices and refreshes the language summary. The
 * language read in onCreate is the baseline for deciding whether it changed.
 */
package ru.privara.privara.ui.preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import gis.meteo.aze.R;

import ru.privara.privara.Settings2;
import ru.privara.privara.service.GMLocationService;
import ru.privara.privara.util.AppUtils;
import ru.privara.privara.util.UnitConverter;
import ru.privara.privara.util.WindUnitFormatter;
import ru.privara.gmgraphics.SvgBitmapCache;
import ru.privara.web.UrlBuilder;

@SuppressWarnings("deprecation")
public final class MainPreferenceFragment extends PreferenceFragment {
	@SuppressWarnings("FieldCanBeLocal")
	private final int requestCode = 1;
	/**
	 * The language in Settings2 when onCreate ran. Every isLanguageChanged value is computed
	 * against it.
	 */
	private String language;
	/**
	 * Stays null if the host does not implement the interface. Each navigation click checks for
	 * that and then does nothing.
	 */
	private NavigationListener navigationListener;


	/**
	 * Takes its summary from the English-names array at the value's index, so that array must line
	 * up with the list's values. An unknown value gives -1 from findIndexOfValue and falls back to
	 * the first name. onResume calls this too, so merely opening the page sets RESULT_OK, with the
	 * extra false while the stored language matches the baseline.
	 */
	private void updateLanguageSummary(Preference preference, Object newValue) {
		ListPreference listPreference = (ListPreference) preference;
		int prefIndex = listPreference.findIndexOfValue((String) newValue);

		if (prefIndex < 0) {
			prefIndex = 0;
		}

		listPreference.setSummary(
				this.getResources().getStringArray(R.array.pref_language_code_english_name)[prefIndex]);

		// Set the result
		this.getActivity().setResult(Activity.RESULT_OK,
		                             this.getActivity().getIntent().putExtra("isLanguageChanged",
		                                                                     !this.language.equals(
				                                                                     newValue)));
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 with a RESULT_OK is passed on, as an OK result of the host activity.
		// Anything else leaves its result as it was.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 1:
					this.getActivity().setResult(Activity.RESULT_OK);
					break;
			}
		}
	}

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);

		// A host of the wrong type is not an error; navigation clicks are just ignored.
		try {
			this.navigationListener = (NavigationListener) activity;
		} catch (ClassCastException ignore) {
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.main_preference);

		// Get instances of some variables
		final Resources resources = this.getResources();

		// Variable listeners
		Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String key = preference.getKey();

				// Example: if the value is the list's third entry value, index 2 shows the third
				// entry as the summary. A value missing from the list shows the first entry.
				if (preference instanceof ListPreference) {
					ListPreference listPreference = (ListPreference) preference;

					// Set the summary of list preference items
					int prefIndex = listPreference.findIndexOfValue((String) newValue);

					if (prefIndex < 0) {
						prefIndex = 0;
					}

					listPreference.setSummary(listPreference.getEntries()[prefIndex]);

					if (key.equals(MainPreferenceFragment.this.getString(R.string.pref_key_language))) {
						// Set the result
						MainPreferenceFragment.this.getActivity().setResult(Activity.RESULT_OK,
						                                                    MainPreferenceFragment.this.getActivity()
						                                                                               .getIntent()
						                                                                               .putExtra("isLanguageChanged",
						                                                                                         !MainPreferenceFragment.this.language.equals(
								                                                                                         newValue)));
					}
				} else {
					// Set the result
					MainPreferenceFragment.this.getActivity()
					                           .setResult(Activity.RESULT_OK,
					                                      MainPreferenceFragment.this.getActivity()
					                                                                 .getIntent());

					// Turning GPS off stops any location search in progress. Turning it on starts
					// nothing here.
					if (key.equals(resources.getString(R.string.pref_key_enable_gps))) {
						boolean isEnableLocation = (boolean) newValue;

						if (!isEnableLocation) {
							GMLocationService.stopLocationSearch(
									MainPreferenceFragment.this.getActivity());
						}
					}
				}

				// Returning true lets the preference store the new value.
				return true;
			}
		};

		Preference.OnPreferenceClickListener clickListener = new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				String key = preference.getKey();
				if (key.equals(MainPreferenceFragment.this.getResources()
				                                          .getString(R.string.pref_key_send_feedback))) {
					MainPreferenceFragment.this.getActivity();
					MainPreferenceFragment.this.getString(R.string.userecho_url);
					AppUtils.isFeatureEnabled();

					// Feedback is sent as an email from the host activity.
					AppUtils.sendFeedbackEmail(MainPreferenceFragment.this.getActivity());
				} else if (key.equals(MainPreferenceFragment.this.getResources()
				                                                 .getString(R.string.pref_key_units))) {
					if (MainPreferenceFragment.this.navigationListener != null) {
						MainPreferenceFragment.this.navigationListener.showUnitsSettings();
					}
				} else if (key.equals(MainPreferenceFragment.this.getString(R.string
						                                                            .pref_key_weather_parameters))) {
					if (MainPreferenceFragment.this.navigationListener != null) {
						MainPreferenceFragment.this.navigationListener.showOrderViews();
					}
				} else if (key.equals(MainPreferenceFragment.this.getString(R.string
						                                                            .pref_key_samsung_gear_settings))) {
					if (MainPreferenceFragment.this.navigationListener != null) {
						MainPreferenceFragment.this.navigationListener.showGearSettings();
					}
				} else if (key.equals(MainPreferenceFragment.this.getString(R.string
						                                                            .pref_key_statusbar_notification))) {
					if (MainPreferenceFragment.this.navigationListener != null) {
						MainPreferenceFragment.this.navigationListener.showStatusBarSettings();
					}
				}

				return true;
			}
		};

		// Language setting launcher listener
		Preference language = this.findPreference(resources.getString(R.string.pref_key_language));
		// The language entry gets its own listener, so its summary uses the English names and not
		// the list's entries.
		language.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object o) {
				updateLanguageSummary(preference, o);

				return true;
			}
		});

		// Remember the currently chosen language
		this.language = Settings2.instance.language;

		// Set up some other preferences from the main preference xml
		this.findPreference(this.getString(R.string.pref_key_update_period))
		    .setOnPreferenceChangeListener(changeListener);

		Preference sendFeedbackPref = this.findPreference(this.getResources()
		                                                      .getString(R.string.pref_key_send_feedback));
		sendFeedbackPref.setOnPreferenceClickListener(clickListener);
		Preference units = this.findPreference(resources.getString(R.string.pref_key_units));
		units.setOnPreferenceClickListener(clickListener);
		Preference orderViews = this.findPreference(resources.getString(R.string
				                                                                .pref_key_weather_parameters));
		orderViews.setOnPreferenceClickListener(clickListener);

		this.findPreference(resources.getString(R.string.pref_key_only_strong_wind))
		    .setOnPreferenceChangeListener(changeListener);
		this.findPreference(resources.getString(R.string.pref_key_hourformat))
		    .setOnPreferenceChangeListener(changeListener);
		this.findPreference(resources.getString(R.string.pref_key_enable_gps))
		    .setOnPreferenceChangeListener(changeListener);

		// Opens the web site in a browser
		Preference openPrivara = this.findPreference(resources.getString(R.string
				                                                                  .pref_key_open_privara));
		openPrivara.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The redirect URL combines the app's stored language with the device locale's
				// language. Resources.getSystem reports the system configuration, not any override
				// in the app.
				String appLocale = Resources.getSystem().getConfiguration().locale.getLanguage();
				String url = UrlBuilder.buildRedirectUrl(Settings2.instance.language,
				                                                                 appLocale);

				MainPreferenceFragment.this.startActivity(new Intent(Intent.ACTION_VIEW,
				                                                     Uri.parse(url)));

				// Returning false leaves the click unconsumed, so any default handling of the
				// preference still runs after the browser intent.
				return false;
			}
		});

		this.findPreference(this.getString(R.string.pref_key_statusbar_notification))
		    .setOnPreferenceClickListener(clickListener);

		// Gear settings are only offered when the watch manager app is installed
		if (AppUtils.isPackageInstalled("com.samsung.android.app.watchmanager", this.getActivity())) {
			this.findPreference(this.getString(R.string.pref_key_samsung_gear_settings))
			    .setOnPreferenceClickListener(clickListener);
		} else {
			this.getPreferenceScreen()
			    .removePreference(
					    this.findPreference(this.getString(R.string.pref_key_samsung_gear_settings)));
			this.getPreferenceScreen()
			    .removePreference(
					    this.findPreference(
							    this.getString(R.string.pref_key_samsung_gear_settings_category)));
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
	                               Bundle savedInstanceState) {
		// The list is changed only when the superclass actually made a view.
		View v = super.onCreateView(inflater, container, savedInstanceState);

		// Remove divider from preference screen
		if (v != null) {
			ListView lv = (ListView) v.findViewById(android.R.id.list);
			lv.setDrawSelectorOnTop(true);
			lv.setVerticalScrollBarEnabled(false);
			lv.setDivider(null);
			lv.setPadding(0, 0, 0, 0);

			View headerLayout = View.inflate(this.getActivity(), R.layout.preference_logo, null);
			String versionInfoString =
					this.getResources().getString(R.string.label_version) + " 1.1.10";
			TextView versionInfo = (TextView) headerLayout.findViewById(R.id.tvVersion);
			versionInfo.setText(versionInfoString);

			Context context = this.getActivity().getApplicationContext();
			ImageView logo = (ImageView) headerLayout.findViewById(R.id.imgLogo);
			// The logo is drawn from the icons directory at half the display width.
			Bitmap logoBitmap = SvgBitmapCache.getInstance(context)
			                                  .loadBitmap(context.getResources().getString(R.string.icons_directory), "logo",
			                                              this.getResources().getDisplayMetrics().widthPixels / 2, 0);
			logo.setImageBitmap(logoBitmap);

			// A clickable header takes its own taps, so the list does not treat them as item
			// clicks.
			headerLayout.setClickable(true);

			lv.addHeaderView(headerLayout);
		}

		return v;
	}

	@Override
	public final void onResume() {
		// The title is set on every resume, including the return from a sub-page.
		android.support.v7.app.ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) this.getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.title_activity_act_preference);
		}

		// Get resources
		Resources resources = this.getResources();

		// Show the units' summaries appropriately

		/*
			Get the checked item from the shared preference
			* The first argument of getString() is the key and the second one is the default value
		 */

		StringBuilder summary = new StringBuilder();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
				this.getActivity().getApplicationContext());
		// Unit choices are stored as index strings, and a missing key reads as "0". Each value
		// then picks an entry from the matching units array.
		int windValue = Integer.parseInt(sharedPreferences.getString(resources.getString(R.string.pref_key_wind_speed), "0"));
		int temperatureValue = Integer.parseInt(sharedPreferences.getString(resources.getString(R.string.pref_key_temperature), "0"));
		int distanceValue = Integer.parseInt(sharedPreferences.getString(resources.getString(R.string.pref_key_distance), "0"));
		int pressureValue = Integer.parseInt(sharedPreferences.getString(resources.getString(R.string.pref_key_pressure), "0"));
		int precipitationValue = Integer.parseInt(sharedPreferences.getString(resources.getString(R.string.pref_key_precipitation), "0"));

		// A stored -1 is mapped to index 0, the same as a missing value. Example: temperature "1"
		// and wind "-1" give the second temperature unit and the first wind unit.
		if (windValue == -1) windValue = 0;
		if (temperatureValue == -1) temperatureValue = 0;
		if (distanceValue == -1) distanceValue = 0;
		if (pressureValue == -1) pressureValue = 0;
		if (precipitationValue == -1) precipitationValue = 0;

		// Build the summary for the general: units preference
		summary.append(resources.getStringArray(R.array.temperature_units)[temperatureValue])
		       .append(", ")
		       .append(resources.getStringArray(R.array.wind_units)[windValue])
		       .append(", ")
		       .append(resources.getStringArray(R.array.distance_units)[distanceValue])
		       .append(", ")
		       .append(resources.getStringArray(R.array.pressure_units)[pressureValue])
		       .append(", ")
		       .append(resources.getStringArray(R.array.precipitation_units)[precipitationValue]);

		// Set the summary
		Preference units = this.findPreference(this.getResources().getString(R.string.pref_key_units));
		units.setSummary(summary.toString());

		// The strong-wind threshold from resources is converted into the chosen wind unit. The
		// converted value and the unit name then fill the summary's @windspeed and @windunit
		// placeholders.
		int currentWindLimit = resources.getInteger(R.integer.strong_speed_wind);
		Preference currentWindPreference = this.findPreference(resources.getString(R.string.pref_key_only_strong_wind));
		String stringSummary = resources.getString(R.string.pref_only_strong_wind_summary)
		                                .replace("@windspeed",
		                                         String.valueOf(UnitConverter.scaleSpeed(currentWindLimit,
		                                                                                 windValue)))
		                                .replace("@windunit",
		                                         String.valueOf(
				                                         WindUnitFormatter.getWindUnit(this.getActivity(),
				                                                                       currentWindLimit,
				                                                                       windValue)));

		currentWindPreference.setSummary(stringSummary);

		// Language setting
		Resources appResources = this.getResources();
		Preference language =
				this.findPreference(appResources.getString(R.string.pref_key_language));
		SharedPreferences shardPreferences =
				PreferenceManager.getDefaultSharedPreferences(this.getActivity().getApplicationContext());
		// If no language is stored, "ru" is used.
		String preLanguage =
				shardPreferences.getString(appResources.getString(R.string.pref_key_language), "ru");

		// Refreshes the language summary on every resume. This also sets the host's result, as
		// updateLanguageSummary always does.
		this.updateLanguageSummary(language, preLanguage);

		super.onResume();
	}

	/**
	 * Implemented by the host activity. Each method opens a settings sub-page in place of the main
	 * page.
	 */
	public interface NavigationListener {
		void showUnitsSettings();

		void showOrderViews();

		void showGearSettings();

		void showStatusBarSettings();
	}
}
