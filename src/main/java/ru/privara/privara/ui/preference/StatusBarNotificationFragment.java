/*
 * Builds the status bar notification settings screen by appending a custom layout below the
 * preference list and binding its rows to values stored through Settings2. A master switch enables
 * or greys out three rows. The first is a current-location switch. The second is a location row
 * that is collapsed while current location is on. The third is a decoration row that saves dark or
 * light colors chosen from a single-choice dialog. Location selection is handed to the host
 * activity through LocationCallback, obtained in onAttach. Each saved change is followed by
 * GMScreenStateService.requestNotificationUpdate, and ensureLocationEnabled works only after
 * onCreateView has assigned the switches.
 */
package ru.privara.privara.ui.preference;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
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
import ru.privara.privara.Settings2;
import ru.privara.privara.service.GMScreenStateService;
import ru.privara.privara.ui.animation.HeightAnimation;
import ru.privara.privara.util.AppUtils;

/**
 * A PreferenceFragment for changing status bar notification settings
 */
public final class StatusBarNotificationFragment extends PreferenceFragment
{

    /**
     * View references assigned in onCreateView; they are null before it runs, so any method
     * touching them, ensureLocationEnabled included, needs the view created first.
     */
    LinearLayout locationLayout;
    LinearLayout enableLocationLayout;
    LinearLayout typeDecorLayout;

    TextView locationSummary;
    TextView summaryText;
    TextView typeDecorSummary;

    SwitchCompat currentLocationSwitch;
    SwitchCompat enableNotificationSwitch;

    private final int initialState;
    private final int darkDecorIndex;
    private final int lightDecorIndex;

    /**
     * -1 means no saved location, which pairs with using the current location. It is loaded in
     * onCreate and reset to -1 when the switch turns on or when Settings2 has no data for the
     * stored id.
     */
    int currentLocationId;

    /**
     * Null when the host activity does not implement LocationCallback, which is why every use is
     * guarded by a null check.
     */
    LocationCallback callback;

    public StatusBarNotificationFragment()
    {
        super();

        this.initialState = 0;
        // darkDecorIndex and lightDecorIndex are indexes into R.array.settings_types_decor.
        this.darkDecorIndex = 0;
        this.lightDecorIndex = 1;

        this.currentLocationId = -1;
    }

    /**
     * Implemented by the host activity to open a location picker and to be told when current
     * location is turned on from the no-location dialog.
     */
    interface LocationCallback
    {
        void onSelectLocation();

        /**
         * fromApply is passed through unchanged from ensureLocationEnabled, letting the host tell
         * which path triggered the call.
         */
        void onLocationEnabled(boolean fromApply);
    }

    /**
     * Если уведомление включено, а местоположение не выбрано, показывает диалог выбора местоположения
     *
     * @param fromApply - передаётся в {@link LocationCallback#onLocationEnabled(boolean)}
     * @return - false, если был показан диалог
     */
    public boolean ensureLocationEnabled(final boolean fromApply)
    {
        boolean status = true;
        // A dialog is needed only in one combination: notifications on, current location off and
        // no saved id. For example, enabled, switch off and id -1 shows the dialog and returns
        // false, while enabled with id 7 returns true at once.
        if (enableNotificationSwitch.isChecked()
                && (!currentLocationSwitch.isChecked()
                && currentLocationId == -1))
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.settings_dialog_message_no_location)
                    .setPositiveButton(R.string.settings_dialog_select,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(final DialogInterface dialog,
                                                    final int id)
                                {
                                    if (callback != null)
                                    {
                                        callback.onSelectLocation();
                                    }
                                }
                            }
                    )
                    .setNegativeButton(R.string.current_location, new DialogInterface.OnClickListener()
                           {
                               // setChecked(true) changes the switch state here, because it was
                               // off for the dialog to appear, so the switch listener also runs.
                               // That listener requests permissions, collapses the row and saves
                               // id -1. The host is notified only below API 23 or when both
                               // location permissions are already granted.
                               public void onClick(DialogInterface dialog, int id)
                               {
                                   currentLocationSwitch.setChecked(true);
                                   if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                                           || ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED
                                           && ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED)
                                           && callback != null)
                                   {
                                       callback.onLocationEnabled(fromApply);
                                   }
                               }
                           }
                    );
            builder.create().show();
            // false tells the caller that a dialog was shown instead of the check passing.
            status = false;
        }
        return status;
    }

    @Override
    public void onAttach(final Activity activity)
    {
        super.onAttach(activity);
        // A host that does not implement LocationCallback makes the cast throw, and the exception
        // is swallowed so the fragment still works without a callback.
        try
        {
            callback = (LocationCallback) activity;
        }
        catch (Exception e)
        {
        }
    }

    public void onCreate(final Bundle bundle)
    {
        super.onCreate(bundle);
        addPreferencesFromResource(R.xml.statusbar_notification_preference);
        // Set on open so the caller gets OK even if nothing changes.
        getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent());

        // The cast assumes the host is an AppCompatActivity; any other activity throws ClassCastException here.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(R.string.pref_statusbar_notification_settings);
        }

        // Read before onCreateView, which uses it to choose the initial switch state and the
        // location summary.
        currentLocationId = Settings2.instance.getNotificationLocationId();
    }

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View mainView = super.onCreateView(inflater, container, savedInstanceState);

        if (mainView != null)
        {
            // The framework list is stripped of scroll bar, padding and divider so it blends with
            // the custom rows appended after it.
            ListView list = (ListView) mainView.findViewById(android.R.id.list);

            list.setVerticalScrollBarEnabled(false);
            list.setPadding(0, 0, 0, 0);
            list.setDivider(null);

            // Inflated without a parent and appended to mainView further down, after all its rows
            // are wired.
            View contentView = inflater.inflate(R.layout.frag_statusbar_notification_settings, null);

            // Layout включения текущего местоопределения
            enableLocationLayout = (LinearLayout) contentView.findViewById(R.id.llEnableLocation);

            // Layout местоопределения
            locationLayout = (LinearLayout) contentView.findViewById(R.id.llLocation);
            locationLayout.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    if (StatusBarNotificationFragment.this.callback != null)
                    {
                        StatusBarNotificationFragment.this.callback.onSelectLocation();
                    }
                }
            });
            locationSummary = (TextView) contentView.findViewById(R.id.tvSummaryLocation);
            summaryText = (TextView) contentView.findViewById(R.id.tvSummary);

            // включение текущего местоопределения
            currentLocationSwitch = (SwitchCompat) contentView.findViewById(R.id.swCurrentLocation);
            // Current location starts on only when no location id is saved and AppUtils reports
            // location enabled. For example, a saved id of 5 starts it off regardless of location
            // services.
            currentLocationSwitch.setChecked(this.currentLocationId == -1 && AppUtils.isLocationEnabled(getActivity()));
            summaryText.setEnabled(this.currentLocationSwitch.isChecked());

            if (!currentLocationSwitch.isChecked())
            {
                LinearLayout.LayoutParams locationLayoutParams = (LinearLayout.LayoutParams) locationLayout.getLayoutParams();
                // The row gets a fixed height: its minimum height on API 16 and up, where
                // getMinimumHeight exists, and otherwise the theme's listPreferredItemHeight.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    locationLayoutParams.height = locationLayout.getMinimumHeight();
                }
                else
                {
                    int[] attrs = {R.attr.listPreferredItemHeight};
                    TypedArray ta =  getActivity().obtainStyledAttributes(attrs);
                    locationLayoutParams.height = ta.getDimensionPixelSize(0, 0);
                    // A TypedArray must be recycled after reading.
                    ta.recycle();
                }

                locationLayout.setLayoutParams(locationLayoutParams);

                // If Settings2 has no data for the id, the field is reset to -1 in memory only, so
                // ensureLocationEnabled then treats the screen as having no location.
                LocationWeather weather = Settings2.instance.getLocationData(currentLocationId);
                if (weather != null)
                {
                    locationSummary.setText(weather.locationName);
                }
                else
                {
                    currentLocationId = -1;
                }
            }
            currentLocationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (isChecked)
                    {
                        // On API 23 and up, a request is made if either location permission is
                        // missing. The rest of this branch runs without waiting for the answer,
                        // and onRequestPermissionsResult switches current location back off on
                        // denial.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                && (ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED
                                || ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED))
                        {
                            requestPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}, 0);
                        }
                        HeightAnimation.collapse(locationLayout);
                        currentLocationId = -1;
                        // The -1 is persisted, so a previously saved location is dropped as soon
                        // as current location is turned on.
                        Settings2.instance.setNotificationLocationId(currentLocationId);
                        GMScreenStateService.requestNotificationUpdate(getActivity());
                    }
                    else
                    {
                        // Turning off only expands the row and shows placeholder text; nothing is
                        // saved here and no update is requested.
                        HeightAnimation.expand(locationLayout);
                        locationSummary.setText(getResources().getString(R.string.settings_location_no_define));
                    }

                    summaryText.setEnabled(isChecked);
                }
            });

            // Same llEnableLocation row as enableLocationLayout. Tapping it flips the switch,
            // which runs the listener above.
            View enableLocationView = contentView.findViewById(R.id.llEnableLocation);
            enableLocationView.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    currentLocationSwitch.setChecked(!currentLocationSwitch.isChecked());
                }
            });

            typeDecorLayout = (LinearLayout) contentView.findViewById(R.id.llTypeDecor);
            typeDecorSummary = (TextView) contentView.findViewById(R.id.tvSummaryTypeDecor);
            boolean darkDecor;
            // Dark or light is decided from the green channel of the stored background color: zero
            // means dark, anything else light. For example, 0xFF000000 selects darkDecorIndex 0,
            // while 0xFFFFFFFF selects lightDecorIndex 1.
            if (Color.green(Settings2.instance.getNotificationBackgroundColor()) != 0)
            {
                darkDecor = false;
            }
            else
            {
                darkDecor = true;
            }
            typeDecorSummary.setText(getResources().getStringArray(R.array.settings_types_decor)[(darkDecor ? this.darkDecorIndex : this.lightDecorIndex)]);

            typeDecorLayout.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    // Uses the same green-channel test so the dialog preselects the entry shown in
                    // the summary.
                    int checkedItem = Color.green(Settings2.instance.getNotificationBackgroundColor()) == 0 ? darkDecorIndex : lightDecorIndex;
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.PrivaraPrefernceSingleChooseDialog);
                    builder.setSingleChoiceItems(R.array.settings_types_decor, checkedItem, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which)
                                {
                                    // Black background with white text is what gets saved if which
                                    // is anything other than 0 or 1. Cases 0 and 1 match
                                    // darkDecorIndex and lightDecorIndex.
                                    int backgroundColor = Color.BLACK;
                                    int textColor = Color.WHITE;
                                    switch (which)
                                    {
                                        default:
                                            break;

                                        case 0:
                                            backgroundColor = ContextCompat.getColor(getActivity(), R.color.background_dark);
                                            textColor = ContextCompat.getColor(getActivity(), R.color.dark_text);
                                            break;

                                        case 1:
                                            backgroundColor = ContextCompat.getColor(getActivity(), R.color.background_light);
                                            textColor = ContextCompat.getColor(getActivity(), R.color.light_text);
                                            break;
                                    }

                                    // Two separate asynchronous writes. The summary then indexes
                                    // the decor array directly with which, so the array order must
                                    // match the switch cases.
                                    Settings2.instance.preferences.edit().putInt("ru.privara.privara.sb_notification_background_color", backgroundColor).apply();
                                    Settings2.instance.preferences.edit().putInt("ru.privara.privara.sb_notification_text_color", textColor).apply();
                                    typeDecorSummary.setText(getResources().getStringArray(R.array.settings_types_decor)[which]);
                                    GMScreenStateService.requestNotificationUpdate(getActivity());
                                    dialogInterface.dismiss();

                                }
                            }
                    );
                    builder.create().show();
                }
            });

            LinearLayout enableNotificationLayout = (LinearLayout) contentView.findViewById(R.id.llEnableSBNotification);
            this.enableNotificationSwitch = (SwitchCompat) contentView.findViewById(R.id.swEnableSBNotification);
            // The rows start in step with the stored flag: restoring false fires no listener.
            AppUtils.setEnabledRecursive(enableLocationLayout, Settings2.instance.isNotificationEnabled());
            AppUtils.setEnabledRecursive(locationLayout, Settings2.instance.isNotificationEnabled());
            AppUtils.setEnabledRecursive(typeDecorLayout, Settings2.instance.isNotificationEnabled());
            this.enableNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    AppUtils.setEnabledRecursive(enableLocationLayout, isChecked);
                    AppUtils.setEnabledRecursive(locationLayout, isChecked);
                    AppUtils.setEnabledRecursive(typeDecorLayout, isChecked);

                    // The summary is enabled only while current location is both checked and
                    // enabled, so it follows the recursive enabling done just above.
                    summaryText.setEnabled(currentLocationSwitch.isChecked() && currentLocationSwitch.isEnabled());
                    Settings2.instance.preferences.edit().putBoolean("ru.privara.privara.sb_notification_enabled", isChecked).apply();
                    GMScreenStateService.requestNotificationUpdate(getActivity());
                }
            });

            // Set after the listener is attached. Restoring true runs the listener once, which
            // rewrites the same flag and requests an update.
            enableNotificationSwitch.setChecked(Settings2.instance.isNotificationEnabled());
            enableNotificationLayout.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    enableNotificationSwitch.setChecked(!enableNotificationSwitch.isChecked());
                }
            });

            ((ViewGroup) mainView).addView(contentView);

            // The list, or its wrapper when nested, is set to wrap content with zero weight so the
            // appended rows get room below it. Both branches cast to LinearLayout.LayoutParams.
            try
            {
                if (list .getParent() == mainView)
                {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) list.getLayoutParams();
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    layoutParams.weight = 0;
                    list.setLayoutParams(layoutParams);
                }
                else
                {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ((ViewGroup) list.getParent()).getLayoutParams();
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    layoutParams.weight = 0;
                    ((ViewGroup) list.getParent()).setLayoutParams(layoutParams);
                }

            }
            catch (Exception e)
            {
                // Any failure, such as a parent that is not a LinearLayout, falls back to a
                // zero-height list.
                e.printStackTrace();
                ViewGroup.LayoutParams layoutParams = list.getLayoutParams();
                layoutParams.height = 0;
                list.setLayoutParams(layoutParams);
            }
        }

        return mainView;
    }

    /**
     * grantResults is ignored and both permissions are rechecked directly. Only request code 0,
     * sent by the switch listener, is handled. A missing permission turns current location off,
     * which runs the listener's off branch and expands the location row.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return;
        }
        if (requestCode != 0)
        {
            return;
        }
        if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED)
        {
            this.currentLocationSwitch.setChecked(false);
        }
    }
}
