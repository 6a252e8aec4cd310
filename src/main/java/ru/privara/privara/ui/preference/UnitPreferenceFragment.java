/*
 * Loads the unit settings from an XML resource. When one of five unit preferences changes, its
 * summary is updated to the chosen entry and the host activity's result is set to OK. The
 * preference list loses its scroll bar, padding and divider. The action bar title is set on every
 * resume.
 */
package ru.privara.privara.ui.preference;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import gis.meteo.aze.R;

/**
 * A PreferenceFragment for changing unit settings
 */
public final class UnitPreferenceFragment extends PreferenceFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.unit_preference);
        final Resources resources = getResources();

        // One listener is shared by all five preferences. For a ListPreference, the summary
        // becomes the entry at the new value's position; for example, a value third in the value
        // list shows entries[2]. Returning true lets the new value be saved.
        Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                if (preference instanceof ListPreference)
                {
                    ListPreference listPreference = (ListPreference) preference;
                    listPreference.setSummary(listPreference.getEntries()[listPreference.findIndexOfValue((String)newValue)]);
                }

                // The result is set only when a value actually changes.
                getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent());
                return true;
            }
        };

        // findPreference returns null when a key is missing, so each of these keys must be present
        // in unit_preference.
        Preference pref = findPreference(resources.getString(R.string.pref_key_distance));
        pref.setOnPreferenceChangeListener(changeListener);

        pref = findPreference(resources.getString(R.string.pref_key_temperature));
        pref.setOnPreferenceChangeListener(changeListener);

        pref = findPreference(resources.getString(R.string.pref_key_wind_speed));
        pref.setOnPreferenceChangeListener(changeListener);

        pref = findPreference(resources.getString(R.string.pref_key_pressure));
        pref.setOnPreferenceChangeListener(changeListener);

        pref = findPreference(resources.getString(R.string.pref_key_precipitation));
        pref.setOnPreferenceChangeListener(changeListener);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View mainView = super.onCreateView(inflater, container, savedInstanceState);
        if (mainView != null)
        {
            ListView list = (ListView) mainView.findViewById(android.R.id.list);
            list.setVerticalScrollBarEnabled(false);
            list.setPadding(0, 0, 0, 0);
            list.setDivider(null);
        }
        return mainView;
    }

    @Override
    public void onResume()
    {
        // The cast needs an AppCompatActivity host. The title is set before super.onResume on
        // every resume.
        android.support.v7.app.ActionBar actionBar = ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(R.string.pref_units);
        }

        super.onResume();
    }
}
