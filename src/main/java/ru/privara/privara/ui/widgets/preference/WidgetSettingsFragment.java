/*
 * onCreateView loads the widget's stored preferences into editable fields and picks the view types
 * the widget's provider class allows. It then fills a preview pager and the check boxes from those
 * fields. Every check box change edits the fields and rebuilds all preview pages, which read the
 * same fields through PreviewAdapter. Location choice and permission results go to the host
 * activity through WidgetSettingsListener, and the clock application is picked in a dialog that
 * lists the launcher activities.
 */
package ru.privara.privara.ui.widgets.preference;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import gis.meteo.aze.R;

import java.util.Arrays;
import java.util.List;

import ru.privara.data.LocationWeather;
import ru.privara.privara.Settings2;
import ru.privara.privara.ui.widgets.PrivaraWidget1x1;
import ru.privara.privara.ui.widgets.PrivaraWidget2x1;
import ru.privara.privara.ui.widgets.PrivaraWidget4x1_FactAndForecast;
import ru.privara.privara.ui.widgets.WidgetBuilder;
import ru.privara.privara.util.AppUtils;

/**
 * The settings page of one widget: a preview pager of the view types its size offers, the place,
 * the colours, the clock and its application. ActWidgetSettings reads the fields on Apply.
 */
public class WidgetSettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener
{
    public interface WidgetSettingsListener
    {
        void openLocationSettings();

        void onLocationPermissionGranted();
    }

    private int widgetId;
    private WidgetSettingsListener listener;
    /**
     * True for a widget of none of the three known provider classes. Only then are the
     * show-current-weather box, the clock box and the clock application shown.
     */
    private boolean histogram;

    TextView locationText;
    /**
     * -1 means the current location, as onCheckedChanged and the location text show.
     */
    int locationId;
    CompoundButton currentLocationCheck;
    CompoundButton showCurrentWeatherCheck;
    List<Integer> viewTypes;
    ViewPager viewTypePager;
    WidgetPreferences prefs;
    int fontColor;
    int backgroundColor;
    boolean showClock;
    String clockApplication;
    /**
     * The stored clock application as it was loaded, kept apart from the edited clockApplication.
     */
    String initialClockApplication;

    public static WidgetSettingsFragment newInstance( int widgetId )
    {
        WidgetSettingsFragment fragment = new WidgetSettingsFragment();
        Bundle args = new Bundle();
        // The id travels in the arguments, so it survives the fragment being recreated.
        args.putInt( "widgetID", widgetId );
        fragment.setArguments( args );
        return fragment;
    }

    @Override
    public void onAttach( Context context )
    {
        super.onAttach( context );
        // The host activity must implement WidgetSettingsListener, or attaching throws a
        // ClassCastException.
        listener = (WidgetSettingsListener)context;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View view = inflater.inflate( R.layout.frag_widget_settings, container, false );
        widgetId = getArguments().getInt( "widgetID" );
        prefs = new WidgetPreferences( getActivity(), widgetId );
        locationId = prefs.getLocation();
        fontColor = prefs.getFontColor();
        backgroundColor = prefs.getBackgroundColor();
        showClock = prefs.getShowClock();
        clockApplication = prefs.getClockApplication();
        initialClockApplication = clockApplication;
        int viewType = prefs.getViewType();

        // The size of the widget decides which view types it offers
        AppWidgetProviderInfo info = AppWidgetManager.getInstance( getActivity() ).getAppWidgetInfo( widgetId );
        // Missing provider info, e.g. for an id the manager does not know, gives an empty name and
        // so falls through to the last branch.
        String provider = info == null ? "" : info.provider.getClassName();
        if( provider.equals( PrivaraWidget1x1.class.getName() ) ) {
            viewTypes = Arrays.asList( 2, 3 );
        } else if( provider.equals( PrivaraWidget2x1.class.getName() ) ) {
            viewTypes = Arrays.asList( 6, 7 );
        } else if( provider.equals( PrivaraWidget4x1_FactAndForecast.class.getName() ) ) {
            viewTypes = Arrays.asList( 4, 5 );
        } else {
            histogram = true;
            // The remaining size has two pairs. A stored type of 8 or more selects the pair with
            // current weather, matching the check box set below.
            viewTypes = viewType >= 8 ? Arrays.asList( 8, 9 ) : Arrays.asList( 0, 1 );
        }

        viewTypePager = (ViewPager)view.findViewById( R.id.vpWidgetTypes );
        viewTypePager.setAdapter( new PreviewAdapter() );
        // A stored type that is not in the list gives indexOf -1, clamped to page 0. For example,
        // a stored 3 on a 1x1 widget opens page 1.
        viewTypePager.setCurrentItem( Math.max( 0, viewTypes.indexOf( viewType ) ) );

        locationText = (TextView)view.findViewById( R.id.tvWidgetLocation );
        locationText.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                listener.openLocationSettings();
            }
        } );
        LocationWeather location = Settings2.instance.getLocationData( locationId );
        // The place name can only be tapped when a fixed place is set; with the current location
        // it shows the current-location text.
        locationText.setEnabled( locationId != -1 );
        if( locationId == -1 ) {
            locationText.setText( R.string.current_location );
        } else if( location != null ) {
            locationText.setText( location.locationName );
        }

        currentLocationCheck = bindCheck( view, R.id.cbCurrentLocation, locationId == -1, true );
        showCurrentWeatherCheck = bindCheck( view, R.id.cbShowCurrentWeather, viewType >= 8, histogram );
        // A light background is recognised by a red channel of 255, which the white set by this
        // check box has.
        bindCheck( view, R.id.cbLightBackground, Color.red( backgroundColor ) == 255, true );
        bindCheck( view, R.id.cbShowClock, showClock, histogram );

        final TextView clockText = (TextView)view.findViewById( R.id.tvClockApplication );
        clockText.setText( clockApplication );
        clockText.setVisibility( histogram ? View.VISIBLE : View.GONE );
        clockText.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                chooseClockApplication( clockText );
            }
        } );
        return view;
    }

    private CompoundButton bindCheck( View view, int id, boolean checked, boolean visible )
    {
        CompoundButton check = (CompoundButton)view.findViewById( id );
        // The check is set before the listener is attached, so the initial state does not run
        // onCheckedChanged.
        check.setChecked( checked );
        check.setVisibility( visible ? View.VISIBLE : View.GONE );
        check.setOnCheckedChangeListener( this );
        return check;
    }

    @Override
    public void onCheckedChanged( CompoundButton button, boolean isChecked )
    {
        switch( button.getId() ) {
            case R.id.cbCurrentLocation:
                locationText.setEnabled( !isChecked );
                if( isChecked ) {
                    // Checking switches to the current location and, on API 23 (M) and later, asks
                    // for location permission if coarse access is missing. The answer arrives in
                    // onRequestPermissionsResult.
                    locationId = -1;
                    locationText.setText( R.string.current_location );
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity().checkSelfPermission( Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) {
                        requestPermissions( new String[]{ Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION }, 0 );
                    }
                } else if( locationId == -1 ) {
                    // Unchecking while on the current location leaves locationId at -1 but shows
                    // the no-place text and enables the name, so the user picks a place through
                    // it.
                    locationText.setText( R.string.settings_location_no_define );
                }
                break;
            case R.id.cbShowCurrentWeather:
                // The type list is replaced, and the pager rebuilt below shows the other pair.
                viewTypes = isChecked ? Arrays.asList( 8, 9 ) : Arrays.asList( 0, 1 );
                break;
            case R.id.cbLightBackground:
                // The font colour is always the opposite of the background: black on white or
                // white on black.
                backgroundColor = isChecked ? Color.WHITE : Color.BLACK;
                fontColor = isChecked ? Color.BLACK : Color.WHITE;
                break;
            case R.id.cbShowClock:
                showClock = isChecked;
                break;
        }
        // Runs after every box, even those that change no preview input, and rebuilds all pages
        // because getItemPosition returns POSITION_NONE.
        viewTypePager.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        // Granted: the host saves the settings
        if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
            // Only the first result, for coarse location, decides.
            listener.onLocationPermissionGranted();
        }
    }

    private void chooseClockApplication( final TextView clockText )
    {
        PackageManager pm = getActivity().getPackageManager();
        // All launcher activities. names[i] is the label of the app at index i, so the index the
        // dialog returns selects from apps directly.
        final List<ResolveInfo> apps = pm.queryIntentActivities( new Intent( Intent.ACTION_MAIN ).addCategory( Intent.CATEGORY_LAUNCHER ), 0 );
        CharSequence[] names = new CharSequence[apps.size()];
        for( int i = 0; i < names.length; i++ ) {
            names[i] = apps.get( i ).loadLabel( pm );
        }
        new AlertDialog.Builder( getActivity() ).setItems( names, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                // Only the package name is kept, not the activity.
                clockApplication = apps.get( which ).activityInfo.packageName;
                clockText.setText( clockApplication );
            }
        } ).create().show();
    }

    /**
     * One preview page per view type, drawn by WidgetBuilder at the widget's size.
     */
    private final class PreviewAdapter extends PagerAdapter
    {
        @Override
        public int getCount()
        {
            // Follows viewTypes, which onCheckedChanged can replace; the pager learns of the
            // change through notifyDataSetChanged.
            return viewTypes.size();
        }

        @Override
        public boolean isViewFromObject( View view, Object object )
        {
            return view == object;
        }

        @Override
        public int getItemPosition( Object object )
        {
            // Every page counts as changed, so notifyDataSetChanged destroys all of them and
            // recreates them with the current settings.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem( ViewGroup container, int position )
        {
            // Each preview is drawn at the widget's actual size from the fields as they are now,
            // not from the stored preferences.
            Point size = AppUtils.getWidgetSize( getActivity(), widgetId );
            WidgetBuilder builder = new WidgetBuilder( getActivity() ).setSize( size.x, size.y );
            builder.widgetType = viewTypes.get( position );
            builder.weatherData = Settings2.instance.getLocationData( locationId );
            builder.textColor = fontColor;
            builder.backgroundColor = backgroundColor;
            builder.showClock = showClock;
            builder.widgetId = widgetId;
            FrameLayout page = new FrameLayout( getActivity() );
            page.addView( builder.getView(), new FrameLayout.LayoutParams( size.x, size.y, Gravity.CENTER ) );
            container.addView( page );
            // The page itself is the key object, matching the identity check in isViewFromObject
            // and the removal in destroyItem.
            return page;
        }

        @Override
        public void destroyItem( ViewGroup container, int position, Object object )
        {
            container.removeView( (View)object );
        }
    }
}
