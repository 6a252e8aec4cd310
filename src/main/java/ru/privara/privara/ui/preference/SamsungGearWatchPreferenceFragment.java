/*
 * Shows the location setting for a Samsung Gear watch: a switch for using the current location
 * and, when the switch is off, a row that asks the host activity to pick a saved location.
 * locationId holds the chosen saved location, with -1 meaning none. It is loaded from Settings2 in
 * onCreate and, in this file, written back only by applyLocationChoice. The host receives requests
 * through LocationCallback, taken in onAttach. The custom layout is appended below the preference
 * list in onCreateView, and permission requests and their results keep the switch in step with the
 * granted location permissions.
 */
package ru.privara.privara.ui.preference;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import gis.meteo.aze.R;

import ru.privara.data.LocationWeather;
import ru.privara.privara.util.AppUtils;
import ru.privara.privara.ui.animation.HeightAnimation;
import ru.privara.privara.Settings2;

public final class SamsungGearWatchPreferenceFragment extends PreferenceFragment {
    private final String tag = "FragSamsungGearWatchPreference";
	
    private LinearLayout locationContainer;
    private SwitchCompat locationSwitch;
    TextView locationSummaryView;
    private TextView summaryView;
    
    private final int defaultValue = 0;

    /**
     * Set from the host activity in onAttach; it stays null when the host does not implement
     * LocationCallback, which is why every use checks for null first.
     */
    private LocationCallback callback;
    
    /**
     * Saved location id for the watch; -1 means none, and -1 together with the switch off makes
     * applyLocationChoice prompt instead of saving.
     */
    int locationId = -1;
    
    /**
     * Интерфейс обратной связи для взаимодействия с хост-активностью
     */
    public interface LocationCallback {
        /**
         * Вызывается после включения текущего местоположения, если разрешения на доступ к местоположению выданы.
         */
        void onLocationPermissionChecked(boolean fromApply);

        /**
         * Запросить у хоста выбор локации.
         */
        void onLocationPickRequested();
    }
    
    /**
     * Подтверждение выбора местоположения
     * @param fromApply передаётся в {@link LocationCallback#onLocationPermissionChecked(boolean)}
     * @return false, если локация не выбрана и показан диалог, иначе true
     */
    public boolean applyLocationChoice(boolean fromApply) {
        // Если не выбрана текущая локация и локация не выбрана, то предлагаем выбрать её
    	if (!locationSwitch.isChecked() && locationId == -1) {
        	// The dialog is shown and the method returns false at once without waiting for an
        	// answer, so the buttons take effect later through the callback or the switch.
        	android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
            
        	builder.setMessage(R.string.settings_dialog_message_no_location)
            .setPositiveButton(R.string.settings_dialog_select, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                	if (callback != null) {
                        callback.onLocationPickRequested();
                    }
                }
            })
            .setNegativeButton(R.string.current_location, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                	locationSwitch.setChecked(true);
                    // Turning the switch on has already fired its change listener, which collapses
                    // the row, resets locationId and requests any missing permissions; the
                    // callback runs here only below Android 6.0 or when both coarse and fine
                    // location are already granted.
                    if((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED)) {
                        if (callback != null) {
                            callback.onLocationPermissionChecked(fromApply);
                        }
                    }
                }
            });

        	builder.create().show();
            
            return false;
        }
    	
    	// Reached with the switch on or an id set; turning the switch on resets locationId to -1
    	// in its listener, so in that case -1 is what gets stored.
    	Settings2.instance.preferences.edit().putInt("ru.privara.privara.watch_samsung_gear_location_id", locationId).apply();
    	
    	return true;
    }
    
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement LocationCallback makes this cast throw
            // ClassCastException, which is caught and printed, leaving callback null.
            this.callback = (LocationCallback)activity;
        } catch (Exception error) {
            error.printStackTrace();
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getActivity().getIntent();

        // The result is set to OK with the launching intent up front, so leaving the screen by any
        // route reports success.
        getActivity().setResult(Activity.RESULT_OK, intent);
        
        // Assumes the host is an AppCompatActivity; any other activity makes this cast throw.
        android.support.v7.app.ActionBar actionBar = ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
        	actionBar.setTitle(R.string.pref_samsung_gear_settings);
        }
        
        // Loaded before the view is built because onCreateView uses it to decide the switch's
        // starting state.
        locationId = Settings2.instance.getGearLocationId();
    }    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, root, savedInstanceState);
        
        if (view != null) {
            // The built-in preference list loses its scrollbar, padding and dividers so it lines
            // up with the custom layout added below it.
            ListView list = (ListView)view.findViewById(android.R.id.list);

            list.setVerticalScrollBarEnabled(false);
            list.setPadding(0, 0, 0, 0);
            list.setDivider(null);
            
            // Inflated without a parent; it is attached to the fragment's root further down.
            View mainView = inflater.inflate(R.layout.frag_samsung_gear_watch_preference, null);
            
            locationContainer = (LinearLayout)mainView.findViewById(R.id.llLocation);
            // Tapping the saved location row asks the host to show its location picker.
            locationContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (callback != null) {
	                    callback.onLocationPickRequested();
	                }
				}
			});
            
            locationSummaryView = (TextView)mainView.findViewById(R.id.tvSummaryLocation);
            
            summaryView = (TextView)mainView.findViewById(R.id.tvSummary);
            
            locationSwitch = (SwitchCompat)mainView.findViewById(R.id.switchCurrentLocation);
            // The switch starts on only when no saved id is set and AppUtils.isLocationEnabled
            // returns true; for example locationId 5 leaves it off regardless of location
            // settings.
            locationSwitch.setChecked(locationId == -1 && AppUtils.isLocationEnabled(getActivity()));
            
            // The summary looks enabled only while the current location is in use.
            summaryView.setEnabled(locationSwitch.isChecked());
            
            // With the switch off the location row must be visible, so it gets a full row height
            // here; later toggles animate it instead.
            if (!locationSwitch.isChecked()) {
            	android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) locationContainer.getLayoutParams();
            	// View.getMinimumHeight exists only from Jelly Bean on, so older versions take the
            	// height from the theme's listPreferredItemHeight attribute.
            	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            		int[] attrsArry = {R.attr.listPreferredItemHeight};
                    TypedArray styledAttrs = getActivity().obtainStyledAttributes(attrsArry);
                    params.height = styledAttrs.getDimensionPixelSize(0, 0);
                    styledAttrs.recycle();
            	} else {
            		params.height = locationContainer.getMinimumHeight();
            	}
            	locationContainer.setLayoutParams(params);
            	// Shows the saved location's name; when Settings2 has no data for the id, the id
            	// is dropped back to -1 so applyLocationChoice will prompt.
            	LocationWeather location = Settings2.instance.getLocationData(locationId);
            	if (location != null) {
            		locationSummaryView.setText(location.locationName);
            	} else {
            		
            		locationId = -1;
            	}
            }
            
            locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            	@Override
    			public void onCheckedChanged(
    					CompoundButton buttonView,
    					boolean isChecked) {
                    if (isChecked) {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                            // Both location permissions are requested when either is missing; the
                            // answer comes back in onRequestPermissionsResult with request code 0.
                            if (ContextCompat.checkSelfPermission(getActivity(),"android.permission.ACCESS_COARSE_LOCATION")  != PackageManager.PERMISSION_GRANTED ||
                            		ContextCompat.checkSelfPermission(getActivity(),"android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                            	requestPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}, 0);
                            }
                        }
                        // Using the current location hides the saved location row and forgets any
                        // chosen id.
                        HeightAnimation.collapse(locationContainer);
                        locationId = -1;
                    } else {
                        HeightAnimation.expand(locationContainer);
                        // The row reappears with placeholder text rather than a location name
                        // until the host supplies one.
                        locationSummaryView.setText(getResources().getString(R.string.settings_location_no_define));
                    }
                    
                    summaryView.setEnabled(isChecked);
    			}
 			});
            
            View layout = mainView.findViewById(R.id.llEnableLocation);
            // Tapping anywhere on this row flips the switch, which runs the same change listener
            // as touching the switch itself.
            layout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					locationSwitch.setChecked(!locationSwitch.isChecked());
				}
			});
            
            ((ViewGroup)view).addView(mainView);
            
            // The preference list, or its wrapper when the list is nested, is given wrap_content
            // height and zero weight so it no longer fills the screen and the appended layout
            // shows below it.
            try {
                if (list.getParent() == view) {
                    android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams)list.getLayoutParams();

                    params.height = android.widget.LinearLayout.LayoutParams.WRAP_CONTENT;
                    params.weight = 0.0f;

                    list.setLayoutParams(params);
                }
                else {
                    android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams)((ViewGroup)list.getParent()).getLayoutParams();

                    params.height = android.widget.LinearLayout.LayoutParams.WRAP_CONTENT;
                    params.weight = 0.0f;

                    ((ViewGroup)list.getParent()).setLayoutParams(params);
                }
            }
            catch(Exception error) {
                // When the params are not LinearLayout ones the cast throws, and the list is
                // collapsed to zero height instead.
                error.printStackTrace();

                ViewGroup.LayoutParams params = list.getLayoutParams();

                params.height = 0;

                list.setLayoutParams(params);
            }
        }
        
        return view;
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 0 is the one the switch listener uses; unless both permissions are granted now,
            // the switch goes back off, which also expands the saved location row again.
            case 0:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    if (ContextCompat.checkSelfPermission(getActivity(),"android.permission.ACCESS_COARSE_LOCATION")  != PackageManager.PERMISSION_GRANTED ||
                    		ContextCompat.checkSelfPermission(getActivity(),"android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                        locationSwitch.setChecked(false);
                    }
                }
        }
    }
}
