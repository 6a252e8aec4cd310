/*
 * Runs a delayed network city search as the user types and lists the results, or lists stored
 * locations when the query is empty. search() posts a SearchRunnable on the handler after
 * searchDelayMs. That runnable starts a SearchTask on the thread pool, and the task fetches and
 * parses the result off the main thread. onPostExecute shows the parsed list only if its task is
 * still the latest searchTask. Taps report the chosen location to OnLocationSelectedListener and
 * reorder the recently found list in Settings2, long-presses open popup menus, and a header hint
 * is animated open or snapped shut to match the query and the results.
 */
package ru.privara.privara.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import gis.meteo.aze.R;
import ru.privara.PrivaraApplication;
import ru.privara.data.PrivaraApi;
import ru.privara.data.HttpClient;
import ru.privara.data.LocationWeather;
import ru.privara.data.error.ServiceException;
import ru.privara.data.parse.PrivaraXmlParser;
import ru.privara.privara.Analytics;
import ru.privara.privara.Settings2;
import ru.privara.privara.service.GMIntentService;
import ru.privara.privara.ui.dialog.MessageDialogFragment;
import ru.privara.privara.util.AppUtils;

/**
 * Shows either live search results (searchAdapter) or stored locations (storedAdapter) under a
 * single header whose hint text expands and collapses.
 */
public final class LocationSearchFragment extends ListFragment implements AdapterView.OnItemLongClickListener {

    /**
     * Holds the latest network search results. It is cleared on each new query of two or more
     * characters and refilled in onPostExecute.
     */
    private LocationAdapter searchAdapter;
    /**
     * Rebuilt from Settings2 on every onResume. In favorites mode its order differs from the saved
     * found list.
     */
    private LocationAdapter storedAdapter;

    /**
     * Built once in onCreate and shared by every row that LocationAdapter binds.
     */
    private Drawable stationIcon = null;
    private Drawable airportIcon = null;

    /**
     * Created in onCreate on the main thread, so every posted runnable also runs there. It is used
     * for the delayed search and the delayed collapse.
     */
    private Handler handler;
    /**
     * The last SearchRunnable posted. It is removed when a newer query arrives and when the view
     * is destroyed.
     */
    private SearchRunnable pendingSearch;
    private SearchTask searchTask; // the task of the latest query, the only one whose results are shown
    private final int mode = 2;
    private final int searchDelayMs = 200; //Минимальный период между поисками при наборе локации
    private final int threshold = 10;
    private ValueAnimator heightAnimator;
    /**
     * The natural height of infoText, captured once at first layout. It is 0 until then, and
     * expandHeader animates toward it.
     */
    private int headerHeight;
    /**
     * Taken from the application object and applied as the minimum height of each row.
     */
    private int minItemHeight;
    private OnLocationSelectedListener listener;
    private boolean readOnly = false;
    private boolean favoritesMode = false;
    private TextView infoText;
    private TextView optionsText;

    /**
     * selectionMode sets readOnly. Long-press then does nothing, storedAdapter stays empty, and
     * taps report items from searchAdapter.
     */
    public static LocationSearchFragment newInstance(boolean selectionMode) {
        LocationSearchFragment instance = new LocationSearchFragment();
        instance.readOnly = selectionMode;
        instance.favoritesMode = false;
        return instance;
    }

    public static LocationSearchFragment newFavoritesInstance() {
        LocationSearchFragment instance = new LocationSearchFragment();
        instance.readOnly = false;
        instance.favoritesMode = true;
        return instance;
    }

    public interface OnLocationSelectedListener {
        void onLocationSelected(final LocationWeather loc);
    }

    /**
     * Removes any queued search, so a SearchRunnable cannot start a task after the view is gone.
     */
    @Override
    public void onDestroyView() {
        if (null != pendingSearch) {
            handler.removeCallbacks(pendingSearch);
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Uses the parent fragment as the listener when it is non-null, otherwise the context. If that object
            // does not implement the interface, listener stays null and item clicks are ignored.
            listener = (null==getParentFragment()) ? (OnLocationSelectedListener) context :(OnLocationSelectedListener) getParentFragment();
        } catch (ClassCastException e) {
            // the host does not listen for selections
        }
        // Reads the row height through getActivity(), so it needs the fragment to be attached to
        // an activity here.
        minItemHeight = ((PrivaraApplication)getActivity().getApplication()).histogramItemWidth;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both drawables share the location-name text size, so the icon matches the name beside
        // it.
        airportIcon = AppUtils.createTextDrawable(getActivity().getApplicationContext(),
                getResources().getDimensionPixelSize(R.dimen.location_listitem_locationname_size),
                getResources().getString(R.string.compound_airport_file), getResources().getString(R.string.icons_directory));
        stationIcon = AppUtils.createTextDrawable(getActivity().getApplicationContext(),
                getResources().getDimensionPixelSize(R.dimen.location_listitem_locationname_size),
                getResources().getString(R.string.compound_station_file), getResources().getString(R.string.icons_directory));

        // The handler and both adapters must exist before search(), onResume() or onViewCreated()
        // use them, and the fragment lifecycle runs onCreate first.
        handler = new Handler();
        searchAdapter = new LocationAdapter(getActivity().getApplicationContext());
        storedAdapter = new LocationAdapter(getActivity().getApplicationContext());

        Analytics.getInstance().sendScreen(getResources().getString(R.string.Screen_Search));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setOnCreateContextMenuListener(this);
        getListView().setDivider(null);
        getListView().setBackgroundResource(R.color.header_list_color);
        getListView().setOnItemLongClickListener(this);

        // Add the header
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.frag_find_header, getListView(), false);
        infoText = (TextView) header.findViewById(R.id.tvTextInfo);
        optionsText = (TextView) header.findViewById(R.id.tvSearchOptions);
        // Runs on the first layout only. It records the hint's natural height, then sets the
        // height to 0 so the header starts collapsed.
        infoText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                headerHeight = infoText.getHeight();
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) infoText.getLayoutParams();
                params.height = 0;
                infoText.setLayoutParams(params);
                // API 16 renamed the remove method, so the older name is kept for earlier
                // releases.
                if (Build.VERSION.SDK_INT >= 16) {
                    infoText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    infoText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        // The header is added as not selectable. Because it sits at list position 0, every list
        // position is one more than the adapter index, which is why handlers subtract 1.
        getListView().addHeaderView(header, null, false);
        // The stored list shows first, before any query is typed.
        setListAdapter(storedAdapter);
    }

    /**
     * Handles one popup menu for a single row. position is an adapter index, with the header
     * already subtracted.
     */
    private final class PopupItemClickListener implements PopupMenu.OnMenuItemClickListener {
        int position  = 0;

        PopupItemClickListener(int pos) {
            position = pos;
        }


        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.itemDeleteFoundLocation:
                    ArrayList<LocationWeather> foundLocations = Settings2.instance.getFoundLocations();
                    // In favorites mode the favorites come first, so the entry is found by its id
                    for (int i = 0; i < foundLocations.size(); i++) {
                        // Matches by locationId rather than index, and only the first match is
                        // removed. If nothing matches, the found list is saved unchanged but the
                        // row still leaves the adapter.
                        if (foundLocations.get(i).locationId == storedAdapter.getItem(position).locationId) {
                            foundLocations.remove(i);
                            break;
                        }
                    }
                    Settings2.instance.saveFoundLocations(foundLocations);

                    storedAdapter.remove(storedAdapter.getItem(position));
                    storedAdapter.notifyDataSetChanged();
                    break;

                // Empties both the saved found list and the visible stored rows.
                case R.id.itemDeleteAllFoundLocation:
                    Settings2.instance.saveFoundLocations(null);
                    storedAdapter.clear();
                    storedAdapter.notifyDataSetChanged();
                    break;


                case R.id.itemAddToFavorites:
                    // Checks the count against the limit before adding. For example, with a limit
                    // of 10 and 10 favorites already saved, only the dialog appears and nothing is
                    // added.
                    if(Settings2.instance.getFavoriteIds().size() >= getResources().getInteger(R.integer.limit_locations)) {
                        String info = getString(R.string.message_limit, Integer.valueOf(getResources().getInteger(R.integer.limit_locations)));

                        // Favorites limit reached, show a dialog message
                        MessageDialogFragment.newInstance(info)
                                .show(getActivity().getSupportFragmentManager(), null);
                    }
                    else {
                        // Reads the row from searchAdapter, so position is taken as an index into
                        // the search results.
                        LocationWeather loc = searchAdapter.getItem(position);
                        if(null != loc) {
                            Settings2.instance.addFavorite(loc.locationId);
                            // reset load state to force immediate load
                            loc.loadDate = new Date(0);
                            // The zeroed loadDate is stored together with the location before the
                            // broadcast and the refresh service are triggered.
                            Settings2.instance.updateWeatherData(loc);

                            // Notify that the weather info has changed
                            getActivity().sendBroadcast(new Intent("ru.privara.privara.action.BROADCAST_ACTION_WEATHER_INFO_UPDATED_FULL"));
                            // Call immediate refresh
                            GMIntentService.startWeatherUpdate(getActivity().getApplicationContext());

                            Analytics.getInstance().sendEvent(getResources().getString(R.string.Category_Favorites),
                                    getResources().getString(R.string.Action_FavoritesAdd),
                                    getResources().getString(R.string.Label_FromSearch));
                        }
                    }
                    break;
            }
            return true;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The long press is consumed with no menu at all.
        if(readOnly) return true;
        PopupMenu popup = null;

        // positions include the header view
        if(getListAdapter() == storedAdapter) {
            popup = new PopupMenu(getActivity(), view, Gravity.RIGHT);
            popup.inflate(R.menu.popup_found_location);
            popup.setOnMenuItemClickListener(new PopupItemClickListener(position-1));
        }
        else if(getListAdapter() == searchAdapter) {
            popup = new PopupMenu(getActivity(), view, Gravity.RIGHT);
            popup.inflate(R.menu.popup_find_location);
            popup.setOnMenuItemClickListener(new PopupItemClickListener(position-1));
        }

        if(null != popup) {
            popup.show();
        }

        // Returning true consumes the long press, so the context-menu listener registered in
        // onViewCreated is not asked for a menu.
        return true;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Without a listener, taps do nothing, not even the reordering of the found list.
        if(null==listener) {
            return;
        }

        position -= 1;
        // In readOnly mode storedAdapter is always empty, so selectable rows can only come from
        // searchAdapter.
        if(readOnly) {
            LocationWeather loc = searchAdapter.getItem(position);
            listener.onLocationSelected(loc);
        }
        else if(getListAdapter() == storedAdapter) {
            LocationWeather loc = storedAdapter.getItem(position);
            listener.onLocationSelected(loc);
            // Move location to the top of the list of recently selected items
            if(!favoritesMode) {
                ArrayList<LocationWeather> foundLocations = Settings2.instance.getFoundLocations();
                // In non-favorites mode, onResume() fills storedAdapter with getFoundLocations() in
                // stored order, so this index points at the same entry in the stored list.
                // Removing it and reinserting it at 0 moves it to the front without creating a
                // duplicate.
                foundLocations.remove(position);
                foundLocations.add(0, loc);
                Settings2.instance.saveFoundLocations(foundLocations);
            }
        }
        else if(getListAdapter() == searchAdapter) {
            // The entry with the same id is removed, then the tapped result is inserted at index
            // 0. For example, found list [A, B, C] and a tap on result B give [B, A, C], with no
            // duplicate.
            LocationWeather loc = searchAdapter.getItem(position);
            if(!favoritesMode && null!=loc) {
                //  update recently selected items list
                ArrayList<LocationWeather> foundLocations = Settings2.instance.getFoundLocations();
                for(int i=0; i<foundLocations.size(); i++) {
                    if(foundLocations.get(i).locationId == loc.locationId) {
                        foundLocations.remove(i);
                        break;
                    }
                }
                foundLocations.add(0, loc);
                Settings2.instance.saveFoundLocations(foundLocations);
            }
            // Called after the found list is saved, and called even when loc is null.
            listener.onLocationSelected(loc);
        }
    }

    public void search(final String query) {
        // A search still waiting in the handler is dropped. A SearchTask that has already
        // started still runs, but its results are no longer shown. With quick typing, only the
        // last query within searchDelayMs reaches the network.
        if (null != pendingSearch) {
            handler.removeCallbacks(pendingSearch);
        }
        // Clearing searchTask makes any running task fail the identity check in onPostExecute, so
        // its results are dropped.
        searchTask = null;

        // Queries shorter than two characters never start a request. An empty query shows
        // storedAdapter with the hint collapsed. A single character shows no list and expands
        // the "type at least two" hint.
        if (query.length() < 2) {
            if(query.length()==0) {
                setListAdapter(storedAdapter);
            } else {
                setListAdapter(null);
            }

            // infoText is null until onViewCreated, so an early call changes only the adapter.
            if (null != infoText) {
                infoText.setText(getResources().getString(R.string.type_at_least_two));
                if (query.length() == 0) {
                    collapseHeader();
                }
                else {
                    expandHeader();
                }
            }
        } else {
            // Collapses the hint only when earlier results were on screen, then clears them right
            // away so stale rows do not show during the delay.
            if(null != searchAdapter && searchAdapter.getCount() > 0) {
                collapseHeader();
            }
            if (null != searchAdapter) {
                searchAdapter.clear();
                searchAdapter.notifyDataSetChanged();
            }
            // handler is created in onCreate, so search() needs onCreate to have run. It should be
            // called on the main thread, since the runnable is posted to that looper.
            pendingSearch = new SearchRunnable(query);
            handler.postDelayed(pendingSearch, searchDelayMs);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilt from scratch each time the fragment resumes, so changes made elsewhere to
        // favorites or found locations appear.
        storedAdapter.clear();
        if(!readOnly) {
            if (favoritesMode) {
                // Favorite locations first
                for (Integer id : Settings2.instance.getFavoriteIds()) {
                    // A favorite id with no saved location data is skipped.
                    LocationWeather loc = Settings2.instance.getLocationData(id);
                    if (null != loc) {
                        storedAdapter.add(loc);
                    }
                }
                // Then found locations that are not favorites
                for (LocationWeather loc : Settings2.instance.getFoundLocations()) {
                    // Skips found entries that are already favorites, so a location appears at
                    // most once across the two groups.
                    if (!Settings2.instance.getFavoriteIds().contains(loc.locationId)) {
                        storedAdapter.add(loc);
                    }
                }
            }
            else {
                // Recently found locations
                storedAdapter.addAll(Settings2.instance.getFoundLocations());
                storedAdapter.notifyDataSetChanged();
            }
        }

        // The hint is opened when there is nothing to show. infoText is already set here, because
        // onViewCreated runs before onResume.
        if (storedAdapter.getCount() == 0 && searchAdapter.getCount() == 0) {
            infoText.setText(getResources().getString(R.string.type_at_least_two));
            expandHeader();
        }
    }

    private void collapseHeader() {
        // Ends a running expand first, so its update listener cannot overwrite the height set
        // below.
        if(null!=heightAnimator && heightAnimator.isStarted()) {
            heightAnimator.end();
        }
        if (getListView().getScrollY() == 0) {
            if(getListView().getCount() > 0) {
                // After 50 ms the list scrolls by the height of optionsText and infoText drops
                // straight to 0. Unlike the expand, this step is not animated.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getListView().smoothScrollBy(optionsText.getHeight(), 300);
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) infoText.getLayoutParams();
                        params.height = 0;
                        infoText.setLayoutParams(params);
                    }
                }, 50);
            }
        }
    }

    private void expandHeader() {
        if(null!=heightAnimator && heightAnimator.isStarted()) {
            heightAnimator.end();
        }
        // Scrolls to the top so the expanding header is visible.
        getListView().scrollTo(0, 0);
        // Animates only when the height differs. For example, it runs from 0 to headerHeight over
        // 300 ms. If the first layout has not run yet, both heights are 0 and nothing animates.
        if (infoText.getHeight() != headerHeight) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) infoText.getLayoutParams();
            heightAnimator = ValueAnimator.ofInt(infoText.getHeight(), headerHeight);
            heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // The same LayoutParams object is updated on each frame and reapplied so the
                    // layout picks up the change.
                    params.height = (Integer) valueAnimator.getAnimatedValue();
                    infoText.setLayoutParams(params);
                }
            });
            heightAnimator.setDuration(300);
            heightAnimator.start();
        }
    }

    private final class SearchRunnable implements Runnable {
        private final String query;

        SearchRunnable(String q) {
            query = q;
        }

        @Override
        public void run() {
            // searchTask is assigned before execution, so onPostExecute of this task can recognize
            // itself as the latest. The thread pool lets it run alongside an older, still-running
            // search instead of queueing behind it.
            searchTask = new SearchTask();
            searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{query});
        }
    }

    /**
     * Caches the two row TextViews in the view's tag, so recycled rows skip findViewById.
     */
    private final static class ViewHolder {
        TextView nameView;
        TextView districtView;
    }

    private final class LocationAdapter extends ArrayAdapter<LocationWeather> {
        private final LayoutInflater inflater;

        LocationAdapter(final Context context) {
            super(context, R.layout.find_location_list_item);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (null == convertView) {
                // The row is inflated without a parent, then given the minimum height and
                // background colour in code.
                convertView = inflater.inflate(R.layout.find_location_list_item, null);
                convertView.setMinimumHeight(minItemHeight);
                convertView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.main_backgroud));
                holder = new ViewHolder();
                holder.districtView = (TextView) convertView.findViewById(R.id.text_district_name);
                holder.nameView = (TextView) convertView.findViewById(R.id.text_location_name);
                holder.nameView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.compounddrawable_padding));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Access current item
            LocationWeather loc = getItem(position);
            if (null != loc) {
                holder.nameView.setText(loc.locationName);
                // ADD ICON FOR LOCATION TYPE
                if (null != loc.locationKind) {
                    // "M" and "F" show the station icon and "A" the airport icon. Any other
                    // kind, null included, clears the drawable, so a recycled row does not keep a
                    // previous icon.
                    switch (loc.locationKind) {
                        case "M":
                        case "F":
                            holder.nameView.setCompoundDrawables(stationIcon, null, null, null);
                            break;
                        case "A":
                            holder.nameView.setCompoundDrawables(airportIcon, null, null, null);
                            break;
                        default:
                            holder.nameView.setCompoundDrawables(null, null, null, null);
                            break;
                    }
                } else {
                    holder.nameView.setCompoundDrawables(null, null, null, null);
                }
                // Shows "district, country" when a district exists and only the country otherwise.
                // For example, district "Central" and country "Russia" give "Central, Russia".
                if (null != loc.districtName && !loc.districtName.isEmpty()) {
                    holder.districtView.setText(loc.districtName + ", " + loc.countryName);
                } else {
                    holder.districtView.setText(loc.countryName);
                }
            }

            return convertView;
        }
    }

    /**
     * Holds state for one query only, because each SearchRunnable creates a new task. It also
     * receives the server timestamp while the request runs.
     */
    private final class SearchTask extends AsyncTask implements HttpClient.TimestampListener {

        private ArrayList<LocationWeather> fetchLocations(final String... params) {
            ArrayList<LocationWeather> result = null;
            // Returns null when getActivity() is null or a ServiceException occurs. onPostExecute treats
            // null as an empty result, but tells a failed request by its hint text.
            if (null != LocationSearchFragment.this.getActivity()) {
                String lang = Settings2.instance.language;
                try {
                    // The query length is recorded before the request and later used to pick the
                    // hint text when the result is empty.
                    queryLength = params[0].length();
                    PrivaraApi.getInstance();
                    int timeout = LocationSearchFragment.this.getResources().getInteger(R.integer.internet_timeout_in_ms);
                    // Passes this task as the timestamp listener, so onTimestamp can fire during
                    // the request.
                    String data = new HttpClient(timeout, this).searchCities(params[0], PrivaraApi.normalizeLanguage(lang));
                    PrivaraXmlParser parser = new PrivaraXmlParser();
                    result = parser.parse(data);
                } catch (ServiceException e) {
                    e.printStackTrace();
                    // Marks the failure, so onPostExecute shows no_data instead of
                    // place_not_found.
                    failed = true;
                }
            }
            return result;
        }

        @Override
        public void onTimestamp(long timestamp) {
            // Skips the clock sync when detached or when the timestamp is not positive.
            if (null != LocationSearchFragment.this.getActivity()) {
                if (timestamp > 0) {
                    AppUtils.syncTimeOffset(LocationSearchFragment.this.getActivity(), timestamp);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The String[] that SearchRunnable passes arrives as params itself, so the cast to
            // String[] holds.
            return fetchLocations((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            ArrayList<LocationWeather> locations = (ArrayList<LocationWeather>)result;
            Context context = LocationSearchFragment.this.getActivity();
            // Results are discarded when getActivity() or getResources() is null, or when a later query
            // was typed. Otherwise the list switches to searchAdapter even when nothing was found.
            if (this == searchTask && null != context && null != LocationSearchFragment.this.getResources()) {
                // Clears again before adding, because rows may have been added since search()
                // cleared the list.
                searchAdapter.clear();
                if (null != locations) {
                    searchAdapter.addAll(locations);
                }

                setListAdapter(searchAdapter);

                // The hint changes only when infoText exists and isAdded() is true. An empty result
                // expands it, and any result collapses it.
                if (null != infoText && isAdded()) {
                    if (searchAdapter.getCount() == 0) {
                        // Picks the hint text in this order: no_data if the request failed,
                        // otherwise type_at_least_two if the query was shorter than 2, otherwise
                        // place_not_found. For example, "Zzz" with no match and no error gives
                        // place_not_found.
                        infoText.setText(getResources().getString(failed ? R.string.no_data : queryLength < 2 ? R.string.type_at_least_two : R.string.place_not_found));
                        expandHeader();
                    } else {
                        collapseHeader();
                    }
                }
            }
        }


        /**
         * Written on the worker thread in fetchLocations and read in onPostExecute, which
         * AsyncTask runs after doInBackground returns.
         */
        private int queryLength = 0;
        private boolean failed = false;
    }
}
