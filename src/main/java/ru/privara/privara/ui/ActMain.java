/*
 * Hosts LocationListFragment in flMainContent and, while the search action is expanded, a
 * LocationSearchFragment over the hidden list. The search menu item drives the flow: expanding it
 * adds the search fragment and typing forwards queries to it. Collapsing it, picking a result or
 * pressing back removes that fragment and shows the list again. Launch intents from widgets,
 * notifications or deep links are read only on first creation, before the list fragment is added.
 */
package ru.privara.privara.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import gis.meteo.aze.R;

import ru.privara.data.LocationWeather;
import ru.privara.privara.DeepLink;
import ru.privara.privara.Settings2;
import ru.privara.privara.service.GMLocationService;
import ru.privara.privara.service.GMScreenStateService;
import ru.privara.privara.ui.widgets.preference.WidgetPreferences;
import ru.privara.privara.util.AppUtils;

/**
 * The launcher: the nearby and favorites lists, and the search over them. Widget and notification
 * taps open the details of their place.
 */
public class ActMain extends AppCompatActivity implements
        LocationListFragment.OnAddLocationListener,
        LocationSearchFragment.OnLocationSelectedListener,
        MenuItemCompat.OnActionExpandListener,
        SearchView.OnQueryTextListener {

    private LocationListFragment listFragment;
    private LocationSearchFragment searchFragment;
    private MenuItem searchItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_main);
        setSupportActionBar((Toolbar) findViewById(R.id.tbMain));

        // Skipped on recreation, so a restored activity neither re-applies the launch intent nor
        // adds a second list fragment.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // A widget launch resolves its place through that widget's stored preferences, while a
            // notification carries the place id itself.
            if (intent.hasExtra("widgetID") || intent.hasExtra("notification_location_id")) {
                // The list reopens the details screen that is stored as the last one shown
                int locationId = intent.hasExtra("widgetID")
                        ? new WidgetPreferences(this, intent.getIntExtra("widgetID", 0)).getLocation()
                        : intent.getIntExtra("notification_location_id", -1);
                Settings2.instance.setLastScreen(ActLocationsDetails.class.getCanonicalName());
                Settings2.instance.setLastFavoriteTab(locationId);
            } else if (new DeepLink(intent).data != null) {
                DeepLink.openMainScreen();
            }
            listFragment = LocationListFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.flMainContent, listFragment).commit();
        } else {
            // After recreation the fragment manager has already restored the list fragment, so it
            // is only looked up by its container.
            listFragment = (LocationListFragment) getSupportFragmentManager().findFragmentById(R.id.flMainContent);
        }
        // Started on every creation; for a service that is already running, this only delivers
        // another start command.
        startService(new Intent(this, GMScreenStateService.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_act_main, menu);
        searchItem = menu.findItem(R.id.action_search);
        AppUtils.setupSearchView(this, searchItem, this, this);
        return true;
    }

    @Override
    public void onAddLocationClicked() {
        // searchItem is set in onCreateOptionsMenu, so this relies on the menu having been
        // created. Expanding leads to onMenuItemActionExpand.
        searchItem.expandActionView();
    }

    @Override
    public void onLocationSelected(LocationWeather loc) {
        // Collapsing first removes the search fragment and shows the list, which then displays the
        // chosen place.
        searchItem.collapseActionView();
        listFragment.showCustomLocation(loc);
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        searchFragment = LocationSearchFragment.newInstance(false);
        // The list is hidden rather than removed, so its state survives the search.
        getSupportFragmentManager().beginTransaction().hide(listFragment)
                .add(R.id.flMainContent, searchFragment).commit();
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        if (searchFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(searchFragment).show(listFragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commit();
            // Cleared so that a second collapse, a later query or a back press no longer targets
            // the removed fragment.
            searchFragment = null;
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        if (searchFragment != null) {
            searchFragment.search(query);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit to the SearchView's default handling; results follow
        // typing instead.
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back closes the search first and leaves the activity only when no search is open.
        if (searchFragment != null) {
            searchItem.collapseActionView();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Favorites may have been added, removed or renamed on the details screen
        listFragment.favoritesFragment.reload();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 2 and the first permission's result are checked. A grant starts the
        // location search with the GPS setting.
        if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            GMLocationService.startLocationSearch(this, Settings2.instance.enableGps);
        }
    }
}
