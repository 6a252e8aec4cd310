/*
 * List preference whose dialog rows use the platform single-choice layout with the app's
 * preference text colour. The row whose entry value matches the value saved under this
 * preference's key in the default SharedPreferences is shown checked. onPrepareDialogBuilder
 * validates the entry arrays and installs the custom adapter with this preference as the click
 * listener. It then runs the base class's preparation on the same builder.
 */
package ru.privara.privara.ui.custom_view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import gis.meteo.aze.R;

public class GMPreferenceListView extends ListPreference {

    public GMPreferenceListView(Context context) {
        super(context);
    }

    public GMPreferenceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
        if (builder == null)
            throw new NullPointerException("Builder is null");

        CharSequence[] allEntries = getEntries();
        CharSequence[] entryValues = getEntryValues();
        // Entries and values are paired by index, so both arrays must exist and have equal length.
        if (allEntries == null || entryValues == null || allEntries.length != entryValues.length)
            throw new IllegalStateException("Invalid entries array or entryValues array");

        final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_list_item_single_choice, android.R.id.text1, allEntries) {

            @Override
            public final View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
                }
                CheckedTextView tv = (CheckedTextView) convertView.findViewById(android.R.id.text1);
                tv.setTextColor(ContextCompat.getColor(getContext(), R.color.pref_first_text_color));
                // The saved value is reread for every row, so the check mark follows the stored
                // value and not a pending choice. When findIndexOfValue finds no match it returns
                // -1 and no row is checked.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
                String currentValue = sp.getString(getKey(), "");

                int index = findIndexOfValue(currentValue);
                tv.setChecked(position == index);
                // convertView is non-null here, so ArrayAdapter reuses it and only sets the row
                // text, which keeps the colour and checked state set above.
                return super.getView(position, convertView, parent);
            }
        };

        builder.setAdapter(adapter, this);
        super.onPrepareDialogBuilder(builder);
    }
}
