/*
 * Receives home-screen widget lifecycle callbacks and app broadcasts for every widget size, each
 * of which is an empty subclass, and turns them into update requests to GMWidgetService. A
 * widget's stored location from WidgetPreferences decides which broadcasts refresh it: -1 means it
 * follows the current point held by Settings2, and any other value ties it to that location.
 * Deleting a widget unregisters its id from Settings2, may drop that location's weather data,
 * clears its preferences and reports the removal to analytics. Enabling or updating only starts
 * GMScreenStateService.
 */
package ru.privara.privara.ui.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import gis.meteo.aze.R;

import ru.privara.data.LocationWeather;
import ru.privara.privara.Analytics;
import ru.privara.privara.Settings2;
import ru.privara.privara.service.GMScreenStateService;
import ru.privara.privara.service.GMWidgetService;
import ru.privara.privara.ui.widgets.preference.WidgetPreferences;

public class PrivaraWidgetProvider extends AppWidgetProvider
{
    /**
     * Requests an update, with true as the third argument, for every registered widget whose
     * stored location is -1, that is, each widget following the current point; widgets tied to a
     * fixed location are left alone.
     */
    public static void refreshLocationlessWidgets( Context context )
    {
        for (int widgetId : Settings2.instance.getWidgetIds()) {
            WidgetPreferences prefs = new WidgetPreferences(context, widgetId);
            if (prefs.getLocation() == -1) {
                GMWidgetService.requestWidgetUpdate(context, widgetId, true);
            }
        }
    }

    @Override
    public void onAppWidgetOptionsChanged( Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions )
    {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // Both real option changes and the Samsung resize path below end here, so any size change
        // asks GMWidgetService for a view update of this one widget.
        GMWidgetService.requestViewUpdate(context, appWidgetId);
    }

    @Override
    public void onDeleted( Context context, int[] appWidgetIds )
    {
        super.onDeleted( context, appWidgetIds );
        String classname = this.getClass().getName();
        // True only for the 4x3, 4x3 resizable and the two variant subclasses; it is passed to
        // typeName to build the analytics label for the provider class that received the callback.
        boolean wide = classname.equals(PrivaraWidget4x3.class.getName()) ||
                classname.equals(PrivaraWidget4x3Resizable.class.getName()) ||
                classname.equals(PrivaraWidgetVariantB.class.getName()) ||
                classname.equals(PrivaraWidgetVariantC.class.getName());
        for (int widgetId : appWidgetIds) {
            Settings2 settings2 = Settings2.instance;
            int locationID;
            // The id list may not be loaded yet in this process, and the remove below needs it in
            // memory.
            if (settings2.widgetIds == null) {
                settings2.loadWidgetIds();
            }
            WidgetPreferences prefs = new WidgetPreferences(settings2.context, widgetId);
            locationID = prefs.getLocation();
            // The boxed value makes remove match the id as an element; on a List a bare int would
            // pick the index overload instead.
            settings2.widgetIds.remove(Integer.valueOf(widgetId));
            settings2.saveWidgetIds();
            // A widget following the current point (-1) has no location data of its own to drop; a
            // fixed location's weather is removed only when isLocationInUse reports false, checked
            // after this widget's id was removed and saved.
            if (locationID != -1) {
                if (!settings2.isLocationInUse(locationID)) {
                    settings2.removeWeatherData(locationID);
                }
            }
            WidgetPreferences prefs2 = new WidgetPreferences(context, widgetId);
            // The view type must be read before the clear below, after which getViewType would
            // fall back to 0.
            int viewType = prefs2.getViewType();
            // Clearing the whole per-widget preference file removes every stored setting of the
            // deleted widget.
            prefs2.preferences.edit().clear().apply();

            Analytics.getInstance().sendEvent( context.getResources().getString( R.string.Category_Widget ),
                    context.getResources().getString( R.string.Action_DeleteWidget ),
                    WidgetBuilder.typeName( viewType, wide ) );
        }
    }

    @Override
    public void onDisabled( Context context )
    {
    }

    @Override
    public void onEnabled( Context context )
    {
        context.startService( new Intent( context, GMScreenStateService.class ) );
    }

    @Override
    public void onReceive( Context context, Intent intent )
    {
        super.onReceive( context, intent );

        String action = intent.getAction();

        if (action.equalsIgnoreCase("ru.privara.privara.action.BROADCAST_ACTION_WEATHER_INFO_UPDATED")) {
            int locationID = intent.getIntExtra("locationID", -1);
            for (int widgetId : Settings2.instance.getWidgetIds()) {
                WidgetPreferences prefs = new WidgetPreferences(context, widgetId);
                // Example: a broadcast with locationID 5 updates widgets stored with 5, while
                // widgets stored with -1 update only if there is no current point or the current
                // point's id is also 5. A broadcast without the extra reads -1 and reaches only
                // the -1 widgets, and only when the current point is missing or itself has id -1.
                if (prefs.getLocation() == locationID && locationID != -1) {
                    GMWidgetService.requestWidgetUpdate( context, widgetId, true );
                }
                else if (prefs.getLocation() == -1) {
                    LocationWeather locationWeather = Settings2.instance.getCurrentPoint();
                    if (locationWeather == null || locationWeather.locationId == locationID) {
                        GMWidgetService.requestWidgetUpdate(context, widgetId, true);
                    }
                }
            }
        }
        else if (intent.getAction().contentEquals("com.sec.android.widgetapp.APPWIDGET_RESIZE")) //resize on samsung launcher
        {
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            Bundle options = new Bundle();
            // Each missing extra reads as 0.
            int WidgetID = intent.getIntExtra("widgetId", 0);
            int SPANX = intent.getIntExtra("widgetspanx", 0);
            int SPANY = intent.getIntExtra("widgetspany", 0);

            // Example: spans 4 by 2 give 296 for both min and max width and 148 for both min and
            // max height; if any of the three values is 0 or less the bundle stays empty and no
            // option change is delivered.
            if (WidgetID > 0 && SPANX > 0 && SPANY > 0)
            {
                options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, (SPANY) * 74); //Widget Min Height
                options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, (SPANY) * 74); //Widget Max Height
                options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, (SPANX) * 74); //Widget Min Width
                options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, (SPANX) * 74); //Widget Max Width
            }

            int appWidgetId = intent.getIntExtra("widgetId", 0);
            if(!options.isEmpty()) {
                // Handing the built bundle to onAppWidgetOptionsChanged reuses the normal resize
                // path for this widget id.
                onAppWidgetOptionsChanged(context, widgetManager, appWidgetId, options);
            }
        } else if(action.equalsIgnoreCase("ru.privara.privara.action.UPDATED_CURRENT_LOCATION_WEATHER")) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Only widgets of the receiving provider's own component are examined, and only those
            // also listed in getWidgetIds.
            // The receiving provider's own component (a device also puts it on the delivered intent).
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass()));  //class which extends AppWidgetProvider

            for(int widgetId : appWidgetIds) {
                if(Settings2.instance.getWidgetIds().contains(widgetId)) {
                    WidgetPreferences prefs = new WidgetPreferences(context, widgetId);
                    if(prefs.getLocation() == -1) {
                        // Passes false here, where the other refresh paths pass true.
                        GMWidgetService.requestWidgetUpdate( context, widgetId, false );
                    }
                }
            }
        }
    }

    @Override
    public void onRestored( Context context, int[] oldWidgetIds, int[] newWidgetIds )
    {
        super.onRestored( context, oldWidgetIds, newWidgetIds );
    }

    @Override
    public void onUpdate( Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds )
    {
        // Starts the screen-state service on every update broadcast, as onEnabled does; no views
        // are built here.
        context.startService( new Intent( context, GMScreenStateService.class ) );
    }
}
