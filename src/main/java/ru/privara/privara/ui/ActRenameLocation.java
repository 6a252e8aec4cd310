/*
 * Lets the user give one saved location a custom name. onCreate reads the "locationID" extra,
 * fetches that location from Settings2, fills the type, name and country labels, and prefills the
 * editable field. The apply menu item writes the trimmed text into Settings2's weather data, saves
 * it, returns RESULT_OK with the same id and sends an analytics event. The exitedByUser flag is
 * set by the back, up and apply handlers and read in onPause, which reports a Home exit only when
 * none of them ran.
 */
package ru.privara.privara.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import gis.meteo.aze.R;

import ru.privara.data.LocationWeather;
import ru.privara.privara.Analytics;
import ru.privara.privara.Settings2;

public class ActRenameLocation extends AppCompatActivity {
    /**
     * Stays -1 when the intent has no "locationID" extra; whatever value it holds is sent back
     * unchanged in the result intent.
     */
    private int locationId = -1;

    /**
     * Set to true before every exit this class handles itself, so that onPause skips the Home exit
     * event for those exits.
     */
    private boolean exitedByUser;
    private EditText nameInput;

    static {
        // The static block runs once when the class loads, before any instance inflates its
        // layout, so vector drawables from resources work in AppCompat widgets here.
        android.support.v7.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public ActRenameLocation ()
    {
        this.exitedByUser = false;
    }

    @Override
    public void onBackPressed()
    {
        this.exitedByUser = true;
        super.onBackPressed();
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.act_rename_location);
        // The default result is canceled, so every exit except apply (back, up, system) reports
        // RESULT_CANCELED to the caller.
        this.setResult(RESULT_CANCELED);

        TextView tvType = (TextView) findViewById(R.id.tvLocationType);
        TextView tvName = (TextView) findViewById(R.id.tvLocationName);
        TextView tvCountry = (TextView) findViewById(R.id.tvLocationCountry);

        nameInput = (EditText) findViewById(R.id.etNewLocationName);

        // a tap on the right compound drawable clears the input
        nameInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Index 2 of getCompoundDrawables() is the right drawable. A tap counts when x
                    // falls in a strip at the right edge as wide as that drawable: for a 300px
                    // field with a 48px icon, any x from 252 up clears the text.
                    if (event.getX() >= nameInput.getWidth() - nameInput.getCompoundDrawables()[2].getBounds().width()) {
                        nameInput.setText("");
                        return true;
                    }
                }
                // Other touches return false, so the EditText still handles focus and cursor
                // placement itself.
                return false;
            }
        });

        Toolbar myToolbar = (Toolbar) findViewById(R.id.tbRenameLocation);
        this.setSupportActionBar(myToolbar);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().show();
            getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_rename));
        }

        Intent i = getIntent();
        locationId = i.getIntExtra("locationID", -1);

        LocationWeather locData = Settings2.instance.getLocationData(locationId);

        // Unknown id: the labels are blanked and the field is disabled so nothing can be typed.
        if (locData == null)
        {
            tvType.setText("");
            tvName.setText("");
            tvCountry.setText("");
            nameInput.setText("");

            nameInput.setEnabled(false);
        }
        else
        {
            // A null kind is treated as "", so the case-insensitive checks cannot throw. "A" maps
            // to airport, "F" or "M" to weather station, and anything else shows nothing. The
            // trailing space separates the type from the name.
            String locKind = locData.locationKind == null ? "" : locData.locationKind;

            if (locKind.equalsIgnoreCase("A")) { tvType.setText(this.getResources().getString(R.string.airport) + " "); }
            else if (locKind.equalsIgnoreCase("F") || locKind.equalsIgnoreCase("M")) { tvType.setText(this.getResources().getString(R.string.weather_station) + " "); }
            else { tvType.setText(""); }

            tvName.setText(locData.locationName);

            // The district is shown after a comma only when it is non-empty, e.g. "Country,
            // District"; otherwise only the country is shown.
            if (locData.districtName != null && !locData.districtName.isEmpty()) {
                tvCountry.setText(locData.countryName + ", " + locData.districtName);
            } else {
                tvCountry.setText(locData.countryName);
            }

            // The field is prefilled with the current custom name if there is one, else with the
            // original name. The hint always holds the original name, so it stays visible once the
            // field is cleared.
            if (locData.locationCustomName != null && !locData.locationCustomName.isEmpty()) {
                nameInput.setText(locData.locationCustomName);
            } else {
                nameInput.setText(locData.locationName);
            }

            nameInput.setHint(locData.locationName);

            // Puts the caret after the prefilled text.
            nameInput.setSelection(nameInput.getText().length());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_act_rename_location, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Focus is dropped and the keyboard hidden for every menu item, before the switch picks a
        // branch.
        nameInput.setFocusable(false);

        int id = item.getItemId();
        boolean rc = false;

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nameInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        switch (id)
        {
            case android.R.id.home:
            {
                this.exitedByUser = true;
                this.finish();

                rc = true;
                break;
            }

            case R.id.itemApplyRename:
            {
                // An empty result is stored as it is. Both this screen and the sort list treat an
                // empty custom name as none and fall back to locationName.
                String newName = nameInput.getText().toString().trim();

                Settings2 settings = Settings2.instance;
                // Weather data is loaded on first use, so the get below does not run on a null
                // map.
                if (settings.weatherData == null)
                {
                    settings.loadWeatherData();
                }

                LocationWeather renamedLoc = settings.weatherData.get(this.locationId);
                if (renamedLoc != null)
                {
                    renamedLoc.locationCustomName = newName;
                    settings.saveWeatherData();
                }

                // The id is returned even when no entry was found; the sort screen uses it to
                // refresh the matching row.
                Intent resultIntent = new Intent();
                resultIntent.putExtra("locationID", this.locationId);

                setResult(RESULT_OK, resultIntent);

                Analytics.getInstance().sendEvent
                    (
                        getResources().getString(R.string.Category_Favorites),
                        getResources().getString(R.string.Action_FavoritesRename),
                        getResources().getString(R.string.Label_LocationRenamed)
                    );

                // Leaving through apply is no exit from the app.
                this.exitedByUser = true;
                this.finish();

                rc = true;
                break;
            }

            default:
            {
                // Items not handled here go to the framework, which decides the return value.
                rc = super.onOptionsItemSelected(item);
                break;
            }
        }

        return rc;
    }

    @Override
    protected void onPause()
    {
        // Back, up and apply set the flag. Every other pause is tracked as an exit with the Home
        // label.
        if(!this.exitedByUser)
        {
            Analytics.getInstance().sendEvent
                (
                    getResources().getString(R.string.Category_UserAction),
                    getResources().getString(R.string.Action_ExitMethod),
                    getResources().getString(R.string.Label_Home)
                );
        }

        super.onPause();
    }
}
