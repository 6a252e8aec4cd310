/*
 * Shows a two-tab screen: a pager with a nearby-locations list on tab 0 and a favorites list on
 * tab 1, plus a floating add button that settles fully shown on the favorites tab and hidden on
 * the nearby tab. Taps from either list come back through the listener callbacks and open the
 * details activity, behind a one-second guard against repeated taps. When the view is created, the
 * details screen that was shown last may be reopened automatically. The page fragments are created
 * or recovered in onCreate, so that must run before onCreateView hands them to the pager adapter,
 * and the update receiver built there refreshes the favorites page. The receiver is registered in
 * onCreateView and unregistered in onDestroyView, and onResume restarts a location search at most
 * every five minutes.
 */
package ru.privara.privara.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;
import java.util.Date;

import gis.meteo.aze.R;
import ru.privara.data.LocationWeather;
import ru.privara.privara.Analytics;
import ru.privara.privara.Settings2;
import ru.privara.privara.util.AppUtils;
import ru.privara.privara.service.GMIntentService;
import ru.privara.privara.service.GMLocationService;
import ru.privara.privara.ui.dialog.MessageDialogFragment;

public final class LocationListFragment extends Fragment implements FavoritesFragment.OnLocationActionListener, NearbyLocationsFragment.OnLocationActionListener {
    /**
     * Start time of the last location search. onCreate replaces the initial value with the stored
     * nearby load time, and onResume measures the five-minute interval from it.
     */
    private Calendar lastLocationUpdate = Calendar.getInstance();
    /**
     * Page instances shared by the pager adapter and the update receiver. Both read these fields,
     * so they must be assigned in onCreate before onCreateView builds the adapter.
     */
    NearbyLocationsFragment nearbyFragment;
    private FloatingActionButton addButton;
    private ViewPager pager;
    /**
     * Built in onCreate, registered with the activity in onCreateView and unregistered in
     * onDestroyView.
     */
    private BroadcastReceiver updateReceiver;
    private IntentFilter updateFilter;
    FavoritesFragment favoritesFragment;
    /**
     * Holds the host context if it implements OnAddLocationListener, otherwise null. In that case
     * the add button does nothing when clicked.
     */
    private LocationListFragment.OnAddLocationListener listener;
    /**
     * Time of the last accepted tap. It starts at construction, so taps within one second of
     * creation are ignored unless onViewCreated resets it to the epoch.
     */
    private Date lastClickTime = new Date();

    public static LocationListFragment newInstance() {
        return new LocationListFragment();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_location_list, container, false);
        this.pager = (ViewPager)view.findViewById(R.id.vpFragmentsPager);
        // The child fragment manager keeps the pages nested in this fragment. The adapter receives
        // the same instances that onCreate chose, so the receiver and the pager act on the same
        // objects.
        this.pager.setAdapter(new LocationsPagerAdapter(this.getChildFragmentManager(), this.getActivity().getApplicationContext(), this.nearbyFragment, this.favoritesFragment));
        TabLayout tabLayout = (TabLayout)view.findViewById(R.id.tabTypeList);
        tabLayout.setupWithViewPager(this.pager);
        AppUtils.centerTabs(tabLayout);
        this.addButton = (FloatingActionButton)view.findViewById(R.id.fabAdd);
        // The button starts collapsed. The saved-tab switch below or the scroll listener decides
        // when it grows.
        this.addButton.setScaleX(0.0F);
        this.addButton.setScaleY(0.0F);
        this.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if(listener != null) {
                    listener.onAddLocationClicked();
                }

            }
        });
        ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
            // Scales and fades the add button in while swiping towards the favorites tab
            @Override
            public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // An offset of exactly 0 means a page is at rest. Skipping that case leaves the
                // values that the idle handler snapped in place.
                if(positionOffset != 0.0F) {
                    float alpha;
                    float scaleAlpha;
                    addButton.setScaleY(positionOffset);
                    addButton.setScaleX(positionOffset);
                    // Scale follows the offset, while alpha stays 0 until the offset reaches 0.7
                    // and then equals 1 - 3(1 - offset). For example, 0.7 gives alpha 0.1, 0.9
                    // gives 0.7 and 1.0 gives 1.
                    if(positionOffset < 0.7F) {
                        alpha = 0.0F;
                    } else {
                        scaleAlpha = 3.0F * (1.0F - positionOffset);
                        float alpha1 = 1.0F - scaleAlpha;
                        if(alpha1 < 0.0F) {
                            alpha = 0.0F;
                        } else {
                            alpha = alpha1;
                        }
                    }

                    addButton.setAlpha(alpha);
                }

            }

            @Override
            public final void onPageScrollStateChanged(int state) {
                // When the state is SCROLL_STATE_IDLE, the button is snapped fully shown on page 1 and hidden
                // otherwise. This clears any partial scale left by a swipe. The screen is then
                // reported and the tab is stored.
                if(state == ViewPager.SCROLL_STATE_IDLE) {
                    if(pager.getCurrentItem() == 1) {
                        addButton.setScaleY(1.0F);
                        addButton.setScaleX(1.0F);
                        addButton.setAlpha(1.0F);
                        Analytics.getInstance().sendScreen(getResources().getString(R.string.Screen_Favorites));
                    } else {
                        addButton.setScaleY(0.0F);
                        addButton.setScaleX(0.0F);
                        addButton.setAlpha(0.0F);
                        Analytics.getInstance().sendScreen(getResources().getString(R.string.Screen_Nearby));
                    }

                    Settings2.instance.setLastMainTab(pager.getCurrentItem());
                }

            }

            // Left empty, since all tab-dependent work happens once scrolling settles to idle.
            @Override
            public final void onPageSelected(int position) {
            }
        };
        this.pager.addOnPageChangeListener(pageListener);
        // This registration is paired with the unregister call in onDestroyView(). Each view creation must be
        // matched by exactly one unregister.
        this.getActivity().registerReceiver(this.updateReceiver, this.updateFilter);
        // Restores the saved tab index, defaulting to 0 (nearby). The switch below then sets the
        // button and reports the screen for that tab directly, without waiting for a scroll event.
        this.pager.setCurrentItem(Settings2.instance.preferences.getInt("ru.privara.privara.last_main_tab", 0));
        switch(this.pager.getCurrentItem()) {
            case 0:
                Analytics.getInstance().sendScreen(this.getResources().getString(R.string.Screen_Nearby));
                this.addButton.setScaleY(0.0F);
                this.addButton.setScaleX(0.0F);
                this.addButton.setAlpha(0.0F);
                break;
            case 1:
                Analytics.getInstance().sendScreen(this.getResources().getString(R.string.Screen_Favorites));
                this.addButton.setScaleY(1.0F);
                this.addButton.setScaleX(1.0F);
                this.addButton.setAlpha(1.0F);
                break;
            // Any other index leaves the button collapsed as set above and reports no screen.
            default:
                break;
        }

        return view;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The cast succeeds only when the host implements OnAddLocationListener. Otherwise
            // listener stays null.
            this.listener = (LocationListFragment.OnAddLocationListener)context;
        } catch (ClassCastException ignored) {
            // the host is not required to handle the add button
        }

    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded here so the first onResume compares against the stored nearby load time rather
        // than the fragment's creation time.
        this.lastLocationUpdate = Settings2.instance.getLastNearbyLoadTime();
        // Fresh pages are created first. The loop below swaps them for pages the child manager
        // already holds, so restored pages are not duplicated.
        this.favoritesFragment = FavoritesFragment.newInstance();
        this.nearbyFragment = NearbyLocationsFragment.newInstance();
        // A rebuilt screen gets its pages back from the child manager, and the pager shows those
        for (Fragment page : this.getChildFragmentManager().getFragments()) {
            if (page instanceof FavoritesFragment) {
                this.favoritesFragment = (FavoritesFragment) page;
            } else if (page instanceof NearbyLocationsFragment) {
                this.nearbyFragment = (NearbyLocationsFragment) page;
            }
        }
        // Only these three actions are delivered to the receiver, and each one is handled in the
        // switch below.
        this.updateFilter = new IntentFilter();
        this.updateFilter.addAction("ru.privara.privara.action.TIMER_TICK");
        this.updateFilter.addAction("ru.privara.privara.action.BROADCAST_ACTION_WEATHER_INFO_UPDATED_FULL");
        this.updateFilter.addAction("ru.privara.privara.action.UPDATED_CURRENT_LOCATION_WEATHER");
        this.updateReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                // favoritesFragment is read when each broadcast arrives. A timer tick only redraws
                // the existing rows through the adapter, and is skipped while the list has no
                // adapter. Both weather actions reload the favorites data.
                switch(intent.getAction()) {
                    case "ru.privara.privara.action.TIMER_TICK":
                        if (favoritesFragment.adapter != null) {
                            favoritesFragment.adapter.notifyDataSetChanged();
                        }
                        break;
                    case "ru.privara.privara.action.BROADCAST_ACTION_WEATHER_INFO_UPDATED_FULL":
                        favoritesFragment.reload();
                        break;
                    case "ru.privara.privara.action.UPDATED_CURRENT_LOCATION_WEATHER":
                        favoritesFragment.reload();
                }

            }
        };
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // Reopen the details screen that was shown last
        if(Settings2.instance.getLastScreen().equalsIgnoreCase(ActLocationsDetails.class.getCanonicalName())) {
            // The time is reset to the epoch so the one-second tap guard in onLocationSelected and
            // onFavoriteSelected cannot swallow this automatic reopen.
            this.lastClickTime.setTime(0L);
            // Id 0 means nothing is stored, so no screen is reopened. Id -1 is handled as the
            // current position: a placeholder with id -1 is opened, but only while a current point
            // exists.
            int lastId = Settings2.instance.getLastFavoriteLocation();
            if(lastId != 0) {
                LocationWeather lastWd;
                if(lastId == -1) {
                    lastWd = new LocationWeather();
                    lastWd.locationId = -1;
                    if(Settings2.instance.getCurrentPoint() == null) {
                        super.onViewCreated(view, savedInstanceState);
                        return;
                    }
                } else {
                    // For other ids the stored data is used. If there is none, the current point
                    // is used only when its id equals lastId; otherwise reopening is skipped. Each
                    // early return still calls super.onViewCreated.
                    lastWd = Settings2.instance.getLocationData(lastId);
                    if(lastWd == null) {
                        lastWd = Settings2.instance.getCurrentPoint();
                        if(lastWd == null || lastWd.locationId != lastId) {
                            super.onViewCreated(view, savedInstanceState);
                            return;
                        }
                    }
                }

                // Id -1 always counts as a favorite, so it is opened through onFavoriteSelected.
                boolean favorite = Settings2.instance.getFavoriteIds().contains(Integer.valueOf(lastId)) || lastId == -1;
                // Example: lastId 5 in the favorite ids opens through onFavoriteSelected. lastId 7
                // not in the favorites goes through onLocationSelected, which may force a weather
                // reload in showCustomLocation.
                switch((favorite ? 1 : 0)) {
                    case 0:
                        this.onLocationSelected(lastWd);
                        break;
                    case 1:
                        this.onFavoriteSelected(lastWd);
                }
            }
        }

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public final void onFavoriteSelected(LocationWeather location) {
        // ignore repeated taps within one second
        Date now = new Date();
        // The difference must be strictly greater than 1000 ms. A last tap at 10.000 s and a new
        // one at 10.800 s gives 800, which is ignored; a new one at 11.200 s gives 1200, which is
        // accepted and becomes the new reference.
        if(now.getTime() - this.lastClickTime.getTime() > 1000L) {
            this.lastClickTime = now;
            Intent detailedIntent = new Intent(this.getActivity().getApplicationContext(), ActLocationsDetails.class);
            // The action string and request code 1 separate this launch from the custom-location
            // launch, which uses code 2. Because it is started through the activity, the result
            // goes to the activity.
            detailedIntent.setAction("ShowFavoritesLocation");
            detailedIntent.putExtra(LocationWeather.class.getCanonicalName(), location);
            this.getActivity().startActivityForResult(detailedIntent, 1);
        }

    }

    @Override
    public final void onLocationSelected(LocationWeather location) {
        // ignore repeated taps within one second
        Date now = new Date();
        if(now.getTime() - this.lastClickTime.getTime() > 1000L) {
            this.lastClickTime = now;
            this.showCustomLocation(location);
        }

    }

    @Override
    public final void onFavoriteRequested(LocationWeather location) {
        // The limit is a resource integer. With a limit of 10 and 10 favorites already stored,
        // only the message dialog is shown and nothing is added.
        if(Settings2.instance.getFavoriteIds().size() >= this.getResources().getInteger(R.integer.limit_locations)) {
            MessageDialogFragment.newInstance(this.getString(R.string.message_limit, Integer.valueOf(this.getResources().getInteger(R.integer.limit_locations)))).show(this.getActivity().getSupportFragmentManager(), null);
        } else {
            Settings2.instance.addFavorite(location.locationId);
            // The epoch loadDate is stored with the location before the weather update starts. The
            // favorites list is then reloaded so the new entry appears.
            location.loadDate = new Date(0L);
            Settings2.instance.updateWeatherData(location);
            GMIntentService.startWeatherUpdate(this.getActivity().getApplicationContext());
            this.favoritesFragment.reload();
        }

    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    public final void showCustomLocation(LocationWeather location) {
        // A null location opens nothing.
        if (location != null) {
            LocationWeather storedLocation = Settings2.instance.getLocationData(location.locationId);

            Intent detailedIntent = new Intent(this.getActivity().getApplicationContext(), ActLocationsDetails.class);
            // Stored data is sent only when it has both an hourly and a daily forecast. Otherwise
            // the given location is stored with an epoch loadDate and sent as is.
            if (storedLocation != null && storedLocation.getHourlyForecast() != null && storedLocation.getDailyForecast() != null) {
                detailedIntent.putExtra(LocationWeather.class.getCanonicalName(), storedLocation);
            } else {
                // force a reload of the location's weather
                location.loadDate = new Date(0L);
                Settings2.instance.updateWeatherData(location);
                detailedIntent.putExtra(LocationWeather.class.getCanonicalName(), location);
            }

            detailedIntent.setAction("ShowCustomLocation");
            // Request code 2 marks a custom-location launch, in contrast to code 1 for favorites.
            this.getActivity().startActivityForResult(detailedIntent, 2);
        }
    }

    @Override
    public final void onSortRequested() {
        // Started without a result request, so nothing comes back to the activity from the sort
        // screen.
        this.getActivity().startActivity(new Intent(this.getActivity().getApplicationContext(), ActSortLocation.class));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // search the location again at most every five minutes
        Calendar nowTime = Calendar.getInstance();
        // 300000 ms is five minutes. A last search at 12:00:00 lets a resume at 12:04:59 pass
        // without a search, while one at 12:05:00 starts a new search and resets the reference
        // time.
        if(nowTime.getTime().getTime() - this.lastLocationUpdate.getTime().getTime() >= 300000L) {
            this.lastLocationUpdate = Calendar.getInstance();
            // The user's GPS setting is passed through to the search.
            GMLocationService.startLocationSearch(this.getActivity(), Settings2.instance.enableGps);
        }

    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onDestroyView() {
        // Runs once per view, matching the single registration made in onCreateView.
        this.getActivity().unregisterReceiver(this.updateReceiver);
        super.onDestroyView();
    }

    /**
     * Implemented by the host when it handles the add button; onAttach picks it up by casting the
     * context.
     */
    public interface OnAddLocationListener {
        void onAddLocationClicked();
    }

    /**
     * The pages are the fragment instances created or restored in onCreate(Bundle), so the receiver and
     * the pager act on the same objects.
     */
    private static final class LocationsPagerAdapter extends FragmentPagerAdapter {
        final FavoritesFragment favoritesPage;
        final NearbyLocationsFragment nearbyPage;
        final Context context;

        LocationsPagerAdapter(FragmentManager fragMan, Context context, NearbyLocationsFragment nearby, FavoritesFragment favorites) {
            super(fragMan);
            this.context = context;
            this.favoritesPage = favorites;
            this.nearbyPage = nearby;
        }

        @Override
        public final Fragment getItem(int position) {
            // Position 0 is the nearby page and 1 the favorites page, matching the tab indices
            // used for the button and the saved tab. Any other position yields null, though
            // getCount keeps the pager to two.
            ListFragment f = null;
            switch(position) {
                case 0:
                    f = this.nearbyPage;
                    break;
                case 1:
                    f = this.favoritesPage;
            }

            return f;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            // Titles are read from the context given to the constructor. Positions outside 0 and 1
            // yield null.
            String title = null;
            switch(position) {
                case 0:
                    title = this.context.getResources().getString(R.string.tab_nearby);
                    break;
                case 1:
                    title = this.context.getResources().getString(R.string.tab_favorites);
            }

            return title;
        }

        @Override
        public final int getCount() {
            return 2;
        }
    }
}
