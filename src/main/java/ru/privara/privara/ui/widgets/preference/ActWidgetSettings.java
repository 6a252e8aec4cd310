/*
 * Configuration screen for a home-screen widget: it takes the widget id from the launching intent,
 * shows a WidgetSettingsFragment form for it, and can swap in a LocationSearchFragment driven by
 * the action bar search item to pick a fixed location. The apply menu item checks that a location
 * source is chosen, writes the form's values into that widget's SharedPreferences, registers the
 * widget in Settings2, requests its update and returns RESULT_OK. Selecting a location, collapsing
 * the search and permission callbacks all funnel back into the form fragment's fields, which are
 * persisted only by apply.
 */
package ru.privara.privara.ui.widgets.preference;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import gis.meteo.aze.R;

import ru.privara.data.LocationWeather;
import ru.privara.privara.Analytics;
import ru.privara.privara.Settings2;
import ru.privara.privara.service.GMScreenStateService;
import ru.privara.privara.service.GMWidgetService;
import ru.privara.privara.ui.LocationSearchFragment;
import ru.privara.privara.ui.widgets.WidgetBuilder;
import ru.privara.privara.util.AppUtils;

public class ActWidgetSettings
        extends AppCompatActivity
        implements
        MenuItemCompat.OnActionExpandListener,
        SearchView.OnQueryTextListener,
        LocationSearchFragment.OnLocationSelectedListener,
        WidgetSettingsFragment.WidgetSettingsListener
{
    private final String tag = ActWidgetSettings.class.getSimpleName();

    /**
     * Both are taken from the inflated menu in onCreateOptionsMenu and are null until then; the
     * code keeps one visible at a time, apply while the form shows and search while the search
     * list shows.
     */
    private MenuItem applyItem;
    private MenuItem searchItem;

    private WidgetSettingsFragment settingsFragment;
    /**
     * Non-null only while the search list is attached; the collapse handler and query forwarding
     * test it.
     */
    private LocationSearchFragment searchFragment;

    private View shadowView;
    /**
     * Stays invalid when the launching intent carries no widget id, which makes onCreate finish at
     * once.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    public ActWidgetSettings()
    {
        searchFragment = null;
    }

    @Override
    public final void onLocationSelected(LocationWeather point)
    {
        // Collapsing first runs onMenuItemActionCollapse, which removes the search list and shows
        // the form again; the chosen id then lives only in the fragment until apply writes it
        // under "location".
        searchItem.collapseActionView();

        settingsFragment.locationText.setText(point.locationName);
        settingsFragment.locationId = point.locationId;
    }

    @Override
    public final boolean onMenuItemActionExpand(MenuItem menuItem)
    {
        // Dims the form behind the expanded search view; returning true lets the expansion
        // proceed.
        shadowView.setVisibility(View.VISIBLE);
        return(true);
    }

    @Override
    public final boolean onMenuItemActionCollapse(MenuItem menuItem)
    {
        // Collapse can happen with no search list open, and then only the menu and shadow reset
        // runs.
        if (searchFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(searchFragment);
            transaction.show(settingsFragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            transaction.commit();
            searchFragment = null;
        }

        applyItem.setVisible(true);
        searchItem.setVisible(false);
        shadowView.setVisibility(View.GONE);
        return(true);
    }

    @Override
    public final void openLocationSettings()
    {
        // Expanding the search item also fires onMenuItemActionExpand, which shows the shadow.
        searchItem.setVisible(true);
        searchItem.expandActionView();
        applyItem.setVisible(false);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        searchFragment = LocationSearchFragment.newFavoritesInstance();

        // The form is hidden rather than removed, so its unsaved choices survive the search and
        // reappear on collapse.
        transaction.hide(settingsFragment);
        transaction.add(R.id.flWidgetSettingsContent, searchFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);

        transaction.commit();
    }

    @Override
    public final void onLocationPermissionGranted()
    {
        // Repeats the apply action as if the user had tapped it, so the form is validated and
        // saved once permission is granted.
        onOptionsItemSelected(applyItem);
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.act_widget_settings );

        shadowView = findViewById( R.id.shadow );

        Toolbar toolbar = (Toolbar)findViewById( R.id.tbWidgetSettings );
        setSupportActionBar( toolbar );

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle( getResources().getString( R.string.title_activity_act_widget_settings ) );
        }

        // Set before anything else so that every exit that never reaches a successful apply,
        // including the finish below for a missing id, reports cancellation to the widget host.
        setResult( RESULT_CANCELED );

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt( AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID );
        }

        if( widgetId == AppWidgetManager.INVALID_APPWIDGET_ID )
        {
            finish();
        }
        else
        {
            settingsFragment = WidgetSettingsFragment.newInstance( widgetId );
            // The form fragment is built for this widget id and holds every edited value until
            // apply.
            getSupportFragmentManager().beginTransaction().replace( R.id.flWidgetSettingsContent, settingsFragment ).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate( R.menu.menu_act_widget_settings, menu );

        applyItem = menu.findItem( R.id.itemApplyWidgetSettings );
        searchItem = menu.findItem( R.id.action_search );
        // The search item is wired to this activity for both its expand/collapse and its query
        // callbacks.
        AppUtils.setupSearchView(this, searchItem, this, this);

        return true;
    }

    @Override
    protected void onDestroy()
    {
        settingsFragment = null;
        searchFragment = null;

        // Started on every teardown, whether the widget was saved or cancelled.
        startService( new Intent( this, GMScreenStateService.class ) );

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch( item.getItemId() )
        {
            case android.R.id.home:
                // Home leaves without saving, so the result is the RESULT_CANCELED set in
                // onCreate.
                finish();
                return true;
            case R.id.itemApplyWidgetSettings:
            {
                WidgetSettingsFragment fragment = settingsFragment;
                boolean saved;
                if( !fragment.currentLocationCheck.isChecked() && fragment.locationId == -1 )
                {
                    // Neither the current location nor a fixed one is chosen: ask the user to select a location
                    AlertDialog.Builder builder = new AlertDialog.Builder( fragment.getActivity() );
                    builder.setMessage( R.string.settings_dialog_message_no_location )
                            .setPositiveButton( R.string.settings_dialog_select, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick( DialogInterface dialog, int which )
                                {
                                    openLocationSettings();
                                }
                            } )
                            .setOnCancelListener( new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel( DialogInterface dialog )
                                {
                                }
                            } );
                    builder.create().show();
                    // Nothing is written and the activity stays open; the dialog's positive button
                    // leads to the search list, and cancelling it does nothing.
                    saved = false;
                }
                else
                {
                    // The pager position indexes viewTypes, so the stored type is the list entry
                    // for the page on screen, not the position itself.
                    int viewType = fragment.viewTypes.get( fragment.viewTypePager.getCurrentItem() ).intValue();
                    // These keys must match the ones WidgetPreferences reads; each put is applied
                    // through its own editor.
                    fragment.prefs.preferences.edit().putInt( "view_type_widget", viewType ).apply();
                    // A -1 saved here is getLocation's default and is the value the widget
                    // provider treats as following the current point.
                    fragment.prefs.preferences.edit().putInt( "location", fragment.locationId ).apply();
                    fragment.prefs.preferences.edit().putInt( "font_color", fragment.fontColor ).apply();
                    fragment.prefs.preferences.edit().putInt( "background_color", fragment.backgroundColor ).apply();
                    fragment.prefs.preferences.edit().putBoolean( "show_clock", fragment.showClock ).apply();
                    fragment.prefs.preferences.edit().putString( "clock_application", fragment.clockApplication ).apply();
                    fragment.prefs.preferences.edit().putBoolean( "show_current_weather", fragment.showCurrentWeatherCheck.isChecked() ).apply();
                    // The clock app choice is reported only when it differs from the value the
                    // form started with.
                    if( !fragment.initialClockApplication.equals( fragment.clockApplication ) )
                    {
                        Analytics.getInstance().sendEvent( fragment.getString( R.string.Category_Widget ),
                                fragment.getString( R.string.Action_ClockApplication ),
                                fragment.clockApplication );
                    }
                    saved = true;
                }

                if( saved )
                {
                    Intent resultValue = new Intent();
                    // The widget id in the result intent together with RESULT_OK tells the host
                    // the configuration succeeded.
                    resultValue.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId );
                    setResult( Activity.RESULT_OK, resultValue );

                    // Registering the id puts the widget into Settings2.getWidgetIds, which each
                    // refresh loop in the widget provider iterates.
                    Settings2.instance.addWidget( widgetId );

                    // Update current widget
                    GMWidgetService.requestWidgetUpdate( getApplicationContext(), widgetId, true );

                    // Reads back through a fresh WidgetPreferences; apply updates the in-memory
                    // SharedPreferences at once, so the values just written are seen here.
                    WidgetPreferences prefs = new WidgetPreferences( getApplicationContext(), widgetId );
                    Analytics.getInstance().sendEvent( getResources().getString( R.string.Category_Widget ),
                            getResources().getString( R.string.Action_AddWidget ),
                            WidgetBuilder.typeName( prefs.getViewType(), prefs.getShowClock() ) );
                    finish();
                }
                return true;
            }
        }

        return super.onOptionsItemSelected( item );
    }

    @Override
    public boolean onQueryTextChange(String query)
    {
        if (searchFragment != null) {
            // Each text change is forwarded only while the search list exists; otherwise it is
            // dropped.
            searchFragment.search(query);
        }
        return(true);
    }

    @Override
    public boolean onQueryTextSubmit(String query)
    {
        // Returning false leaves submit handling to the SearchView itself.
        return(false);
    }
}
