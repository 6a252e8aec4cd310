/*
 * Shows a list of nearby weather locations inside a parent fragment and reports taps and favorite
 * requests to that parent. A broadcast receiver registered in onCreateView starts a
 * LoadLocationsTask. The task turns the cached nearby list from Settings2 into section headers and
 * location rows, and it returns nothing when the cache is 30 or more minutes old. LocationAdapter
 * draws those rows, reusing a recycled view only when it is of the same kind. onCreate must run
 * before onCreateView, and each onCreateView registration is undone in onDestroyView.
 */
package ru.privara.privara.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import gis.meteo.aze.R;
import ru.privara.PrivaraApplication;
import ru.privara.data.CurrentWeather;
import ru.privara.data.LocationWeather;
import ru.privara.privara.Analytics;
import ru.privara.privara.ListItem;
import ru.privara.privara.service.GMLocationService;
import ru.privara.privara.Settings2;
import ru.privara.privara.util.AppUtils;
import ru.privara.privara.util.UnitConverter;
import ru.privara.privara.util.WindUnitFormatter;
import ru.privara.gmgraphics.SvgBitmapCache;
import ru.privara.gmgraphics.TemperatureColors;

/**
 * Class implements fragment with list of nearby locations
 */
public final class NearbyLocationsFragment extends ListFragment implements AdapterView.OnItemLongClickListener {
    // Interface for listener events
    public interface OnLocationActionListener {
        /**
         * Called with the tapped row's location after a list item click, before the analytics
         * event is sent.
         */
        void onLocationSelected(LocationWeather location);

        /**
         * Called from the long-press popup menu with the location captured when the menu was
         * opened.
         */
        void onFavoriteRequested(LocationWeather location);
    }

    /**
     * Wind speed above this resource value gets the strong-wind background and white text. Speeds
     * equal to it use the normal style.
     */
    private int strongWindSpeed;
    private int windSpeedColor;
    private int strongWindSpeedColor;
    /**
     * Both icons are built once in onCreate and shared by every row whose kind is station or
     * airport.
     */
    private Drawable stationIcon = null;
    private Drawable airportIcon = null;

    /**
     * The empty text and the progress bar are found in onViewCreated. Only onPostExecute toggles
     * them.
     */
    private TextView emptyText;
    private ProgressBar progressBar;
    private OnLocationActionListener listener;
    /**
     * Built in onCreate, registered in onCreateView and unregistered in onDestroyView, so these
     * calls must stay paired.
     */
    private BroadcastReceiver updateReceiver;
    private IntentFilter updateFilter;
    View emptyView;
    /**
     * Package-private so the inner task can clear and refill it. It exists only after
     * onViewCreated.
     */
    LocationAdapter adapter;
    /**
     * Holds the latest task only; earlier tasks are not tracked once it is replaced.
     */
    LoadLocationsTask loadTask;

    // Factory method
    public static NearbyLocationsFragment newInstance() {
        // The arguments bundle is empty, so the fragment reads no arguments.
        NearbyLocationsFragment f = new NearbyLocationsFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    /**
     * Returns false only on API 23 and later when coarse or fine location is denied, as the
     * location search needs both. With both granted, or with no activity, it returns true.
     */
    boolean isLocationAvailable() {
        // Starts as true so devices below API 23, where permissions are granted at install, skip
        // the check entirely.
        boolean result = true;
        // Runtime location permissions exist only from API 23, so the check is limited to those
        // versions.
        if (Build.VERSION.SDK_INT >= 23) {
            android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity) getActivity();
            if (activity != null
                    && (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)
                    || (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)) {
                result = false;
            }
        }
        return result;
    }

    // Starts listening for list updates and inflates the layout
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Relies on onCreate having built updateReceiver and updateFilter. The receiver is
        // unregistered in onDestroyView().
        getActivity().registerReceiver(updateReceiver, updateFilter);
        // The view is inflated with no parent, so layout params from the container are not applied
        // to the root.
        return inflater.inflate(R.layout.frag_nearby, null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // listener stays null when the parent fragment does not implement the interface. Clicks and the favorite
            // menu then do nothing.
            listener = (OnLocationActionListener) getParentFragment();
        } catch (ClassCastException e) {
            // parent is not a callback listener
        }
    }

    // Fragment's lifecycle: prepares resources and the update receiver
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These values are read here once rather than per row, because getView uses them for every
        // location row.
        strongWindSpeed = getResources().getInteger(R.integer.strong_speed_wind);
        strongWindSpeedColor = ContextCompat.getColor(getContext(), android.R.color.white);
        windSpeedColor = ContextCompat.getColor(getContext(), R.color.wind_speed);

        // The same name-size dimension is used for both icons so they match the location name text
        // height.
        airportIcon = AppUtils.createTextDrawable(getActivity().getApplicationContext(),
                getResources().getDimensionPixelSize(R.dimen.location_listitem_locationname_size),
                getResources().getString(R.string.compound_airport_file),
                getResources().getString(R.string.icons_directory));

        stationIcon = AppUtils.createTextDrawable(getActivity().getApplicationContext(),
                getResources().getDimensionPixelSize(R.dimen.location_listitem_locationname_size),
                getResources().getString(R.string.compound_station_file),
                getResources().getString(R.string.icons_directory));

        // The filter matches one action, and onReceive checks the action again before it acts.
        updateFilter = new IntentFilter();
        updateFilter.addAction("ru.privara.privara.action.UPDATED_NEARBY_LOCATION_LIST");
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The location_type extra decides the mode: the value "gps" runs the task with
                // gpsOnly true, and any other value runs it with gpsOnly false. With one
                // parameter, showProgress stays true.
                if (intent.getAction().equals("ru.privara.privara.action.UPDATED_NEARBY_LOCATION_LIST")) {
                    String locationType = intent.getStringExtra("location_type");
                    // Each broadcast replaces loadTask, so onDestroyView() can cancel only the most recent
                    // task. Tasks on the thread pool may run at the same time.
                    loadTask = new LoadLocationsTask();
                    // The thread-pool executor is used so a refresh is not queued behind a task on
                    // the default serial executor.
                    loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            locationType.equals("gps"));
                }
            }
        };
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Long presses are handled by onItemLongClick, which opens a popup, so the context-menu
        // listener is set as well as the long-click listener.
        getListView().setOnCreateContextMenuListener(this);
        getListView().setOnItemLongClickListener(this);
        getListView().setVerticalScrollBarEnabled(false);
        getListView().setDivider(null);
        getListView().setDrawSelectorOnTop(true);

        // create list adapter
        adapter = new LocationAdapter(getActivity().getApplicationContext());
        // The adapter starts empty. Rows appear only after a load task's onPostExecute fills it.
        setListAdapter(adapter);
        emptyText = (TextView) v.findViewById(R.id.tvEmpty);
        // If permission is available, the initial load runs on the serial executor with (false,
        // true). Two parameters leave gpsOnly false and set showProgress from the second value, so
        // a stale cache shows the spinner while a broadcast is awaited.
        progressBar = (ProgressBar) v.findViewById(R.id.pbProgressLoad);

        // initialize loader
        loadTask = new LoadLocationsTask();

        // show empty view for denied location
        if (!isLocationAvailable()) {
            // This repeats the API level check because the denied-location view and the permission
            // request exist only for runtime permissions.
            if (Build.VERSION.SDK_INT >= 23) {
                emptyView = v.findViewById(R.id.llDeniedLocationEmptyView);
                if (emptyView != null) {
                    Button btnRequestLocation = (Button) emptyView.findViewById(R.id.btnEnableLocationRequest);
                    btnRequestLocation.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if ((ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION)
                                    != PackageManager.PERMISSION_GRANTED)
                                    || (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                                    != PackageManager.PERMISSION_GRANTED)) {
                                if (Build.VERSION.SDK_INT >= 23) {
                                    String[] permissions = new String[]{
                                            android.Manifest.permission.ACCESS_COARSE_LOCATION,
                                            android.Manifest.permission.ACCESS_FINE_LOCATION};
                                    // The request is made through the activity with request code
                                    // 2, so the activity's permission result callback receives the
                                    // answer, not this fragment.
                                    getActivity().requestPermissions(permissions, 2);
                                }
                            }
                        }
                    });
                }
            }
            // When the layout has no denied-location view, the list stays visible but empty and no
            // load is started.
            if (emptyView != null) {
                getListView().setVisibility(View.INVISIBLE);
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            // try to load received locations
            loadTask.execute(false, true);
        }
    }

    // ListFragment's events handlers
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Header rows carry a null location, so tapping one selects nothing and sends no event.
        super.onListItemClick(l, v, position, id);
        if (listener != null) {
            // Get location from the data
            LocationWeather location = ((ListItem) getListView().getAdapter().getItem(position)).location;
            // Only location rows carry a location. Header rows have none, so tapping a header does
            // nothing.
            if (location != null) {
                // Call selected action
                listener.onLocationSelected(location);

                // The analytics index is the row's position within its own section, counted from
                // zero.
                String action;
                int index = 0;
                // These kind codes match case-sensitively here, while the loading task compares
                // them ignoring case.
                if (location.locationKind.equals("F") || location.locationKind.equals("M")
                        || location.locationKind.equals("A")) {
                    // nearby stations and airports
                    action = getResources().getString(R.string.Action_NearbyStationIndex);
                    // The station section, when present, always starts at position 0 with its
                    // header, so position minus one gives the index. For example, position 3 gives
                    // index 2.
                    index = position - 1;   // -1 is for section header
                } else {
                    // nearby towns
                    action = getResources().getString(R.string.Action_NearbyPlaceIndex);
                    // The town index is counted from the town header, wherever that header sits.
                    // For [header1, S1, S2, header2, T1, T2], tapping T2 at position 5 finds the
                    // header at i = 3, so the index is 5 - 3 - 1 = 1.
                    for (int i = 0; i < getListView().getAdapter().getCount(); i++) {
                        ListItem listItem = (ListItem) getListView().getAdapter().getItem(i);
                        // The town header is the only item with a null location and type 2. If no
                        // such header is found, the index stays 0.
                        if (listItem.location == null && listItem.type == 2) {
                            index = position - i - 1;
                            break;
                        }
                    }
                }

                // The event is sent only after the listener has been told about the selection.
                Analytics.getInstance().sendEvent(
                        getResources().getString(R.string.Category_Nearby),
                        action,
                        String.valueOf(index) );
            }
        }
    }

    /**
     * Holds the long-pressed item so the menu callback does not have to look up a position that
     * may have changed.
     */
    private final class FavoriteMenuClickListener implements PopupMenu.OnMenuItemClickListener {
        ListItem listItem = null;

        FavoriteMenuClickListener(ListItem item) {
            listItem = item;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // The item was taken at long-press time, so a reload while the menu is open does not
            // change or remove it.
            if (listItem != null && listener != null) {
                // Any item in the popup triggers the favorite request. The "add" item is disabled
                // beforehand when the location is already a favorite.
                listener.onFavoriteRequested(listItem.location);
            }
            return true;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Only type 0 items are location rows, so header rows get no popup.
        ListItem listItem = adapter.getItem(position);
        if (listItem != null && listItem.type == 0) {
            PopupMenu popup = new PopupMenu(getActivity(), view, Gravity.RIGHT);
            popup.inflate(R.menu.popup_nearby_location_list);
            popup.setOnMenuItemClickListener(new FavoriteMenuClickListener(listItem));
            // Favorites are matched by locationId against the ids stored in Settings2.
            if (Settings2.instance.getFavoriteIds().contains(listItem.location.locationId)) {
                popup.getMenu().findItem(R.id.itemAddToFavorites).setEnabled(false);
            }
            popup.show();
        }
        // Returning true consumes the long press on every row, including headers.
        return true;
    }

    // Stops loading and listening for list updates
    @Override
    public void onDestroyView() {
        // Only a running task is cancelled. A pending task or a finished one is left alone.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
        }
        // This must come before super.onDestroyView so no broadcast starts a task after the views
        // are gone.
        getActivity().unregisterReceiver(updateReceiver);
        super.onDestroyView();
    }

    // Background operation for loading nearby locations
    final class LoadLocationsTask extends AsyncTask<Boolean, Void, Object> {
        /**
         * Both flags are set in doInBackground and read later in onPostExecute on the main thread.
         */
        private boolean gpsOnly = false;
        private boolean showProgress = true;

        // Methods
        @Override
        protected Object doInBackground(Boolean[] params) {
            // Only a single parameter sets gpsOnly. The (false, true) call from onViewCreated
            // therefore leaves it false.
            gpsOnly = params.length == 1 ? params[0] : Boolean.valueOf(false);
            // Only a two-parameter call sets showProgress. A single-parameter broadcast call
            // leaves it true.
            showProgress = params.length == 2 ? params[1] : Boolean.valueOf(true);

            Calendar currentDate = Calendar.getInstance();
            Calendar lastLoadDate = Settings2.instance.getLastNearbyLoadTime();
            // The age of the cache is the difference in milliseconds, then divided by 60000 to get
            // whole minutes. For example, 1,830,000 ms becomes 30 minutes, which counts as stale.
            long length = currentDate.getTime().getTime() - lastLoadDate.getTime().getTime();
            length /= 1000 * 60;
            // use previously loaded locations only if they were loaded less than 30 minutes ago
            if (length < 30) {
                // Settings2 supplies the list. A null list is treated like a stale cache and
                // yields a null result.
                ArrayList<LocationWeather> locations = Settings2.instance.getNearbyLocations();
                // Avoid not initialized
                if (locations != null) {
                    // The result keeps the cache order within each section: stations and airports
                    // first, then towns.
                    ArrayList<ListItem> retval = new ArrayList<>();

                    // Section 1: stations and airports
                    {
                        // Add stations and airports
                        for (LocationWeather locationWeather : locations) {
                            // Kinds A, M and F count as stations or airports. Every other kind
                            // falls into the towns section.
                            boolean isStationOrAirport =
                                    locationWeather.locationKind.equalsIgnoreCase("A") ||
                                    locationWeather.locationKind.equalsIgnoreCase("M") ||
                                    locationWeather.locationKind.equalsIgnoreCase("F");

                            // Skip locations
                            if (!isStationOrAirport) {
                                continue;
                            }

                            // Add item to the list
                            if (locationWeather.currentWeather != null) {
                                // Locations with no current weather are left out of both sections.
                                retval.add(new ListItem(0, locationWeather));
                            }
                        }

                        // Add header for item list
                        if (retval.size() > 0) {
                            // The station header (type 1) is inserted at index 0 only when at
                            // least one station or airport row was added.
                            retval.add(0, new ListItem(1, null));
                        }
                    }

                    // Section 2: towns
                    {
                        // The town header (type 2) is added lazily, just before the first loaded
                        // town, so an empty section gets no header.
                        boolean isAddSectionHeader = false;
                        for (LocationWeather locationWeather : locations) {
                            boolean isStationOrAirport  =
                                    locationWeather.locationKind.equalsIgnoreCase("A") ||
                                    locationWeather.locationKind.equalsIgnoreCase("M") ||
                                    locationWeather.locationKind.equalsIgnoreCase("F");
                            // For example, cache [T1 loaded, S1 loaded, T2 unloaded] produces
                            // [header1, S1, header2, T1].
                            boolean isLoaded = locationWeather.currentWeather != null;

                            // Skip locations
                            if (isStationOrAirport || !isLoaded) {
                                continue;
                            }

                            // Add section header for towns
                            if (!isAddSectionHeader) {
                                isAddSectionHeader = true;

                                // Add header for current section
                                retval.add(new ListItem(2, null));
                            }

                            // Add item to the list
                            retval.add(new ListItem(0, locationWeather));
                        }
                    }

                    // An empty but non-null list is returned when nothing has weather.
                    // onPostExecute then clears the adapter and shows neither spinner nor empty
                    // text.
                    return retval;
                }
            }
            // Null signals a cache that is stale or missing, and onPostExecute decides between the
            // spinner and the empty text.
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is either null or the ArrayList built above, so this unchecked cast
            // holds.
            ArrayList<ListItem> items = (ArrayList<ListItem>) result;
            // With no cached data, what the user sees depends on how the task was started.
            if (items == null) {
                // Without gpsOnly, fresh data may still arrive through a broadcast, so waiting can
                // make sense.
                if (!gpsOnly) {
                    // When showProgress is set, the spinner is shown and the empty text is hidden.
                    if (showProgress) {
                        progressBar.setVisibility(View.VISIBLE);
                        emptyText.setVisibility(View.INVISIBLE);
                    } else {
                        // When showProgress is cleared, the spinner stays up only while
                        // GMLocationService is running, since that service may still deliver data.
                        // Otherwise the empty text is shown.
                        if (AppUtils.isServiceRunning(getActivity(), GMLocationService.class)) {
                            progressBar.setVisibility(View.VISIBLE);
                            emptyText.setVisibility(View.INVISIBLE);
                            return;
                        }
                        progressBar.setVisibility(View.GONE);
                        emptyText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A GPS-only load that finds no fresh cache shows the empty text at once
                    // instead of waiting.
                    progressBar.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);
                }
            } else {
                progressBar.setVisibility(View.GONE);
                emptyText.setVisibility(View.INVISIBLE);
                // The adapter is replaced as a whole, and the list shows the new rows after
                // notifyDataSetChanged.
                adapter.clear();
                adapter.addAll(items);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPreExecute() {
            // A load hides the denied-location view and shows the list again. This covers a load
            // started by a broadcast after permission was granted.
            if (emptyView != null && emptyView.getVisibility() == View.VISIBLE) {
                emptyView.setVisibility(View.GONE);
                getListView().setVisibility(View.VISIBLE);
            }
            // Clearing here empties the list while loading. If the result is null, it stays empty.
            adapter.clear();
            super.onPreExecute();
        }
    }

    /**
     * A holder is either a header holder, with only headerText set and locationId -1, or a row
     * holder with the location widgets set.
     */
    private static final class ViewHolder {
        /**
         * The id is -1 for header holders and the location's id for row holders. getView uses this
         * value to tell the two kinds apart on recycled views.
         */
        public int locationId;
        public ImageView weatherIcon;
        public ImageView mistIcon;
        public TextView temperatureText;
        public TextView windSpeedText;
        public TextView locationNameText;
        public TextView secondLineText;
        public TextView headerText;
        public View separator;
    }

    // Adapter for locations list
    final class LocationAdapter extends ArrayAdapter<ListItem> {

        /**
         * Obtained once from the context and reused for every inflation.
         */
        private final LayoutInflater inflater;
        /**
         * This is the width available for the wind label: the column width minus its left and
         * right padding.
         */
        private final int windSpeedWidth;
        private final int windSpeedTextSize;
        private final int iconSize;

        LocationAdapter(Context context) {
            super(context, R.layout.location_list_item);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // For example, a 60 px column with 8 px padding on each side leaves 44 px for the
            // label.
            windSpeedWidth = context.getResources().getDimensionPixelSize(R.dimen.location_listitem_width_windspeed) -
                    context.getResources().getDimensionPixelSize(R.dimen.list_location_windspeed_padding_left_right) * 2;
            windSpeedTextSize = context.getResources().getDimensionPixelSize(R.dimen.location_listitem_windspeed_text_size);
            // Weather icon bitmaps are requested at this size, taken from a field of the
            // application object.
            iconSize = ((PrivaraApplication) getContext().getApplicationContext()).histogramItemWidth;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Both the holder and the view come from convertView when it can be reused. Otherwise
            // they are created below.
            ViewHolder holder = null;
            View view = null;
            ListItem item = getItem(position);
            // A recycled view always carries a ViewHolder in its tag, because both inflation
            // branches set one.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            }

            // A null item is drawn as a location row type, but the row data block then skips
            // filling it.
            int viewType = 0;
            if (item != null) {
                viewType = item.type;
            }

            // Inflate new layout
            if (convertView == null ||
                    ((-1 == holder.locationId) && (0 == viewType)) ||
                    ((-1 != holder.locationId) && (0 != viewType))) {
                // A new view is inflated when there is no recycled view or its kind does not
                // match. For example, a recycled header (id -1) cannot show a type 0 item.
                holder = new ViewHolder();
                // Both header types (1 and 2) share one layout. Only their text differs.
                if (0 != viewType) {
                    view = inflater.inflate(R.layout.location_listitem_header, null);
                    holder.headerText = (TextView) view.findViewById(R.id.text_header);
                    // This -1 marks the holder as a header holder for the reuse test above.
                    holder.locationId = -1;
                    view.setTag(holder);
                    // A clickable header consumes its own clicks, so tapping a section title does
                    // not select a list item.
                    view.setClickable(true);
                } else {
                    view = inflater.inflate(R.layout.location_list_item, null);
                    // Retrieve child widgets
                    holder.weatherIcon = (ImageView) view.findViewById(R.id.image_wether);
                    holder.mistIcon = (ImageView) view.findViewById(R.id.image_mist);
                    holder.temperatureText = (TextView) view.findViewById(R.id.text_temperature);
                    holder.windSpeedText = (TextView) view.findViewById(R.id.text_windspeed);
                    holder.locationNameText = (TextView) view.findViewById(R.id.text_location_name);
                    holder.secondLineText = (TextView) view.findViewById(R.id.text_second_line);
                    holder.separator = view.findViewById(R.id.vSeparator);
                    // The padding is set only at inflation, since recycled row views keep it.
                    holder.locationNameText.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.compounddrawable_padding));
                    view.setTag(holder);
                }
            } else {
                // A reused view keeps its holder from the tag, and the data below overwrites its
                // previous contents.
                view = convertView;
            }

            // Draw data in view for location
            if (viewType != 0) {
                // Types other than 1 and 2 leave the header text as it was on the recycled view.
                switch (item.type) {
                    case 1:
                        holder.headerText.setText(getResources().getString(R.string.section_airoports_and_meteostation));
                        break;

                    case 2:
                        holder.headerText.setText(getResources().getString(R.string.section_location));
                        break;
                }
            } else {



                // The divider shows only between two adjacent location rows. It is hidden on the
                // last row and on a row followed by a header.
                boolean hasDirectSequentLocation = false;
                if (position < getCount() - 1) {
                    ListItem nextItem = getItem(position + 1);
                    if (nextItem != null && nextItem.type == 0) {
                        hasDirectSequentLocation = true;
                    }
                }
                // Visibility is always set, either way, because recycled rows may carry the other
                // state.
                holder.separator.setVisibility(hasDirectSequentLocation ? View.VISIBLE : View.INVISIBLE);
                if (item != null) {
                    // Retrieve item information
                    LocationWeather location = item.location;
                    // The loader adds only locations with current weather, yet the null case is
                    // still drawn below as "nodata".
                    CurrentWeather weather = location.currentWeather;
                    // The NTP offset is passed to isDayAt so the day or night icon is chosen from
                    // corrected time, not the raw device clock.
                    long ntpOffset = Settings2.instance.ntpOffset;

                    // Set location id
                    holder.locationId = location.locationId;

                    // Weather state
                    int windSpeed = 0;

                    // Every widget is set in both branches so no value from a recycled row remains
                    // visible.
                    if (weather != null) {
                        // Retrieve weather icon
                        holder.weatherIcon.setImageBitmap(SvgBitmapCache.getInstance(getContext()).getWeatherBitmap(
                                weather.getDayNightIcon(true, location.isDayAt(ntpOffset)), iconSize));

                        // Retrieve mist icon
                        if (weather.hasPrecipitation() && !weather.getIcon(true).equals("mist")) {
                            // The mist overlay is added for precipitation unless the main icon is
                            // already the mist icon, which avoids drawing it twice.
                            holder.mistIcon.setImageBitmap(
                                    SvgBitmapCache.getInstance(getContext()).getWeatherBitmap("mist", iconSize));
                        } else {
                            holder.mistIcon.setImageBitmap(null);
                        }

                        // The unit setting is passed both to the conversion and to the formatting,
                        // so the number and its sign formatting agree.
                        int temperatureUnit = Settings2.instance.temperatureUnit;
                        holder.temperatureText.setText(
                                UnitConverter.formatSigned(
                                        UnitConverter.toFahrenheit(weather.temp, temperatureUnit),
                                        temperatureUnit));
                        // The color comes from the raw temperature, not the converted value, so it
                        // does not change with the display unit.
                        holder.temperatureText.setTextColor(TemperatureColors.colorFor(weather.temp));
                        windSpeed = weather.windSpeed;
                    } else {
                        // With no weather, windSpeed stays 0. This hides the label when only
                        // strong wind is shown, and otherwise shows the normal style.
                        holder.weatherIcon.setImageBitmap(
                                SvgBitmapCache.getInstance(getContext()).getWeatherBitmap("nodata", iconSize));
                        holder.mistIcon.setImageBitmap(null);
                        holder.temperatureText.setText("--");
                        // The placeholder uses the color for a temperature of 0.
                        holder.temperatureText.setTextColor(TemperatureColors.colorFor(0));
                    }

                    int distanceUnit = Settings2.instance.distanceUnit;

                    // A converted distance of 0 or less is shown as "less than 1" in the current
                    // unit. Unit 0 uses kilometres and any other unit uses miles.
                    if (UnitConverter.toMiles(location.distance, distanceUnit) <= 0) {
                        if (Settings2.instance.distanceUnit == 0) {
                            holder.secondLineText.setText(getResources().getString(R.string.less_1_km));
                        } else {
                            holder.secondLineText.setText(getResources().getString(R.string.less_1_mile));
                        }
                    } else {
                        // The activity context is used here to read the unit label arrays.
                        Context context = getActivity();
                        int distance = UnitConverter.toMiles(location.distance, distanceUnit);
                        String unitLabel;
                        // Unit 0 always uses the first kilometre label. Unit 1 picks a plural form
                        // of the mile label by the distance, and any other unit gets no label.
                        switch (distanceUnit) {
                            case 0:
                                unitLabel = context.getResources().getStringArray(R.array.distance_units)[0];
                                break;

                            case 1:
                                // getPluralForm turns the distance into an index into the mile
                                // labels. For example, distance 5 selects whichever form that
                                // index gives.
                                unitLabel = context.getResources().getStringArray(R.array.distance_units_mile)[
                                        UnitConverter.getPluralForm(distance)];
                                break;

                            default:
                                unitLabel = "";
                                break;
                        }
                        // The result reads as the number, a space, then the label, for example "12
                        // " followed by the chosen unit label.
                        holder.secondLineText.setText(String.valueOf(distance) + " " + unitLabel);
                    }

                    // Location name and kind
                    holder.locationNameText.setText(location.locationName);
                    // When the kind is null, no drawable is set here, so the recycled row keeps
                    // its previous one.
                    if (location.locationKind != null) {
                        switch (location.locationKind) {
                            case "F":
                            case "M":
                                // Kinds F and M share the station icon, and A uses the airport
                                // icon. Matching here is case-sensitive.
                                holder.locationNameText.setCompoundDrawables(stationIcon, null, null, null);
                                break;

                            case "A":
                                holder.locationNameText.setCompoundDrawables(airportIcon, null, null, null);
                                break;

                            default:
                                holder.locationNameText.setCompoundDrawables(null, null, null, null);
                                break;
                        }
                    }

                    // Wind speed
                    if (Settings2.instance.onlyStrongWind &&
                            windSpeed <= getResources().getInteger(R.integer.strong_speed_wind)) {
                        // With onlyStrongWind on, any speed not above the threshold is hidden,
                        // including the 0 used for missing weather.
                        holder.windSpeedText.setVisibility(View.GONE);
                    } else {
                        holder.windSpeedText.setVisibility(View.VISIBLE);
                        // The unit setting is read per row, so a change in settings shows on the
                        // next redraw.
                        int windUnit = Settings2.instance.windSpeedUnit;
                        // If wind label width is bigger than allowed item width value than
                        // display wind speed only instead of speed and units
                        String windLabel = WindUnitFormatter.getWindLabel(getActivity(), windSpeed, windUnit);
                        // The full label is measured at the wind text size to check whether it
                        // fits the column.
                        int windLabelWidth =
                                AppUtils.measureText(windLabel, windSpeedTextSize).width;
                        // If the measured label is too wide, only the scaled number is shown. For
                        // example, if "25 km/h" measures 50 px against 44 px available, only "25"
                        // is shown.
                        if (windLabelWidth > windSpeedWidth) {
                            windLabel = String.valueOf(
                                    UnitConverter.scaleSpeed(windSpeed, windUnit));
                        }

                        holder.windSpeedText.setText(windLabel);

                        // Wind speed formatting
                        if (windSpeed > strongWindSpeed) {
                            // The style is chosen by comparing the raw speed, before unit scaling,
                            // with the threshold.
                            holder.windSpeedText.setBackgroundResource(R.drawable.fast_windspeed_border);
                            holder.windSpeedText.setTextColor(strongWindSpeedColor);
                        } else {
                            holder.windSpeedText.setBackgroundResource(R.drawable.windspeed_border);
                            holder.windSpeedText.setTextColor(windSpeedColor);
                        }
                    }
                }
            }
            // For a null item, the view is returned with only its divider updated.
            return view;
        }
    }
}
