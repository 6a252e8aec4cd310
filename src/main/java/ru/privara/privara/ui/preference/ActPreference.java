/*
 * Hosts the settings screen: a toolbar with Apply and search items that start hidden, and a
 * content area that starts with MainPreferenceFragment. Sub-pages are pushed onto the framework
 * back stack, named by the tags below, when the main page calls the NavigationListener methods. A
 * location request puts a support-library LocationSearchFragment over the content and passes it
 * the search view's text, until onLocationSelected writes the pick into the Gear or status-bar
 * page beneath it. Back and Apply first ask those two pages whether they may be left. Their later
 * location callbacks run Apply or Back again. On leaving, changes to the widget order and the
 * notification switch since onCreate go to Analytics.
 */
package ru.privara.privara.ui.preference;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import gis.meteo.aze.R;

import java.util.ArrayList;
import java.util.List;

import ru.privara.data.LocationWeather;
import ru.privara.privara.Analytics;
import ru.privara.privara.Settings2;
import ru.privara.privara.service.GMScreenStateService;
import ru.privara.privara.ui.LocationSearchFragment;
import ru.privara.privara.util.AppUtils;

public class ActPreference extends AppCompatActivity implements MenuItemCompat.OnActionExpandListener, SearchView
		.OnQueryTextListener, LocationSearchFragment.OnLocationSelectedListener,
		MainPreferenceFragment.NavigationListener, SamsungGearWatchPreferenceFragment.LocationCallback,
		StatusBarNotificationFragment.LocationCallback {
	private final String tag = "Privara" + "." + "ActPreference";
	/**
	 * These are final fields with literal values, so they are compile-time constants and the
	 * switch statements can use them as case labels. Each one serves as both the fragment tag and
	 * the back-stack entry name.
	 */
	private final String orderViewsTag = "order_views";
	private final String gearSettingsTag = "samsung_gear_watch_settings";
	private final String statusBarTag = "statusbar_notification_settings";
	/**
	 * Non-null only while the location search page is shown. onBackPressed uses it to pop the
	 * support back stack instead of the framework one.
	 */
	private LocationSearchFragment searchFragment = null;
	/**
	 * A copy of the widget order taken in onCreate, before any page can change it, so
	 * reportChanges can compare against it.
	 */
	private ArrayList<Integer> originalOrder;
	private boolean originalNotifications;
	/**
	 * Cleared only when Back leaves the activity, which stops onPause from also logging the exit
	 * as Home.
	 */
	private boolean reportExit = true;
	/**
	 * Both menu items are assigned in onCreateOptionsMenu. Every method that touches them assumes
	 * the menu has already been created.
	 */
	private MenuItem applyItem;
	private MenuItem searchItem;

	/**
	 * Sends one Analytics event for each setting that differs from the onCreate snapshot.
	 * List.equals compares in order, so a pure reorder of the same widgets counts as a change.
	 */
	private void reportChanges() {
		boolean orderChanged = !this.originalOrder.equals(Settings2.instance.getUsedWidgets());

		if (orderChanged) {
			Analytics.getInstance().sendEvent(getString(R.string.Category_Settings),
			                getString(R.string.Action_OrderWeatherViews),
			                Settings2.join(Settings2.instance.getUsedWidgets()));
		}

		if (originalNotifications != Settings2.instance.isNotificationEnabled()) {
			Analytics.getInstance().sendEvent(getString(R.string.Category_Settings),
			                getString(R.string.Action_EnableNotification),
			                getString(Settings2.instance.isNotificationEnabled() ?
			                          R.string.Label_Yes :
			                          R.string.Label_No));
		}
	}

	@Override
	public final void onLocationSelected(LocationWeather locationInfo) {
		// The search page was pushed on the support manager's separate back stack. The framework
		// stack's top entry therefore still names the page that asked for a location, and the
		// switch reads that name.
		ActPreference.this.searchItem.collapseActionView();

		String fragmentTag = ActPreference.this.getFragmentManager()
		                                      .getBackStackEntryAt(
				                                      ActPreference.this.getFragmentManager()
				                                                        .getBackStackEntryCount() -
						                                      1).getName();

		// Only the Gear and status-bar pages take a location. A pick made for any other page is
		// ignored.
		switch (fragmentTag) {
			case gearSettingsTag: {
				SamsungGearWatchPreferenceFragment fragment = (SamsungGearWatchPreferenceFragment)
						ActPreference.this.
								getFragmentManager().findFragmentByTag(ActPreference.this
								                                               .gearSettingsTag);

				fragment.locationId = locationInfo.locationId;
				fragment.locationSummaryView.setText(locationInfo.locationName);

				// A location not yet in the weather id list is passed to updateWeatherData, so the
				// chosen place has data.
				if (!Settings2.instance.getWeatherIds().contains(locationInfo.locationId)) {
					Settings2.instance.updateWeatherData(locationInfo);
				}

				break;
			}

			case statusBarTag: {
				StatusBarNotificationFragment fragment = (StatusBarNotificationFragment)
						ActPreference.this.
								getFragmentManager().findFragmentByTag(ActPreference.this
								                                               .statusBarTag);

				// Unlike the Gear page, the status-bar page saves the notification location at
				// once and asks the service to refresh the notification.
				fragment.currentLocationId = locationInfo.locationId;
				fragment.locationSummary.setText(locationInfo.locationName);
				Settings2.instance.setNotificationLocationId(fragment.currentLocationId);

				if (!Settings2.instance.getWeatherIds().contains(locationInfo.locationId)) {
					Settings2.instance.updateWeatherData(locationInfo);
				}

				GMScreenStateService.requestNotificationUpdate(fragment.getActivity());
				break;
			}
		}
	}

	@Override
	public final boolean onMenuItemActionExpand(MenuItem item) {
		// Returning true lets the search view expand.
		return true;
	}

	@Override
	public final void onLocationPermissionChecked(boolean fromApply) {
		if (fromApply) {
			// After Apply, the Apply path runs again to save the pending choice. Otherwise the
			// user leaves the page as with Back.
			this.onOptionsItemSelected(ActPreference.this.applyItem);
		} else {
			this.onBackPressed();
		}
	}

	@Override
	public final boolean onMenuItemActionCollapse(MenuItem item) {
		// Collapsing the search view counts as Back, which pops the search page and brings Apply
		// back.
		this.onBackPressed();
		return true;
	}

	/**
	 * Routed like onLocationPermissionChecked. Here the page reports that location is enabled, and
	 * Apply or Back runs again depending on which one first asked.
	 */
	@Override
	public final void onLocationEnabled(boolean fromApply) {
		if (fromApply) {
			this.onOptionsItemSelected(ActPreference.this.applyItem);
		} else {
			this.onBackPressed();
		}
	}

	@Override
	public final void showUnitsSettings() {
		// The units page gets no tag and a null back-stack name, so the tag checks in Back and
		// Apply skip it.
		FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
		transaction.replace(R.id.pref_content, new UnitPreferenceFragment());
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.addToBackStack(null);
		transaction.commit();
		ActPreference.this.applyItem.setVisible(true);
	}

	@Override
	public final void showOrderViews() {
		FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
		// The tag lets Apply find this page and call saveWidgetOrder before finishing.
		transaction.replace(R.id.pref_content, new WeatherParametersFragment(),
		                    ActPreference.this.orderViewsTag);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.addToBackStack(ActPreference.this.orderViewsTag);
		transaction.commit();
		ActPreference.this.applyItem.setVisible(true);
	}

	@Override
	public final void showGearSettings() {
		// Tagged so that Back, Apply and onLocationSelected can find this page and ask it about
		// its location choice.
		FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
		transaction.replace(R.id.pref_content, new SamsungGearWatchPreferenceFragment(),
		                    ActPreference.this.gearSettingsTag);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.addToBackStack(ActPreference.this.gearSettingsTag);
		transaction.commit();
		ActPreference.this.applyItem.setVisible(true);
	}

	@Override
	public final void showStatusBarSettings() {
		FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
		transaction.replace(R.id.pref_content, new StatusBarNotificationFragment(),
		                    this.statusBarTag);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.addToBackStack(this.statusBarTag);
		transaction.commit();
		ActPreference.this.applyItem.setVisible(true);
	}

	@Override
	public final void onLocationPickRequested() {
		// Shows the expanded search view and hides Apply. The search page replaces the same
		// container through the support manager, which keeps its own back stack apart from the
		// settings pages.
		ActPreference.this.searchItem.setVisible(true);
		ActPreference.this.searchItem.expandActionView();
		ActPreference.this.applyItem.setVisible(false);

		android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		ActPreference.this.searchFragment = LocationSearchFragment.newFavoritesInstance();
		fragmentTransaction.replace(R.id.pref_content, ActPreference.this.searchFragment);
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	@Override
	public final void onSelectLocation() {
		ActPreference.this.searchItem.setVisible(true);
		ActPreference.this.searchItem.expandActionView();
		ActPreference.this.applyItem.setVisible(false);

		android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		ActPreference.this.searchFragment = LocationSearchFragment.newFavoritesInstance();
		fragmentTransaction.replace(R.id.pref_content, ActPreference.this.searchFragment);
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	@Override
	public void onBackPressed() {
		// Stays true unless the Gear or status-bar page refuses to be left. In that case the page
		// stays open, and onLocationPermissionChecked or onLocationEnabled with fromApply false
		// runs Back again later.
		boolean doHandle = true;

		if (this.searchFragment != null) {
			getSupportFragmentManager().popBackStack();
			this.searchFragment = null;
			ActPreference.this.applyItem.setVisible(true);
			ActPreference.this.searchItem.setVisible(false);
		} else {
			if (this.getFragmentManager().getBackStackEntryCount() > 0) {
				String fragmentTag = this.getFragmentManager().getBackStackEntryAt(
						this.getFragmentManager().getBackStackEntryCount() - 1).getName();

				if (fragmentTag != null) {
					switch (fragmentTag) {
						case gearSettingsTag:
							SamsungGearWatchPreferenceFragment gearFragment = (SamsungGearWatchPreferenceFragment)
									ActPreference.this.
											getFragmentManager().findFragmentByTag(
											ActPreference.this.gearSettingsTag);
							doHandle = gearFragment.applyLocationChoice(false);
							break;

						case statusBarTag:
							StatusBarNotificationFragment notificationFragment = (StatusBarNotificationFragment)
									ActPreference.this.getFragmentManager().findFragmentByTag(
									ActPreference.this.statusBarTag);
							doHandle = notificationFragment.ensureLocationEnabled(false);
							break;
					}
				}
			}
			if (doHandle) {
				// Hidden only when the page is left: a page that vetoes keeps its Apply.
				ActPreference.this.applyItem.setVisible(false);
				// popBackStackImmediate returns false when the framework stack is empty, meaning
				// the main page is showing. Only then is the activity left and the changes
				// reported, with reportExit cleared first.
				if (!this.getFragmentManager().popBackStackImmediate()) {
					this.reportExit = false;
					super.onBackPressed();
					this.reportChanges();
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so the full-screen extra is
		// handled at the very start.
		if (this.getIntent().getBooleanExtra("full_screen", false)) {
			supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			                          WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// A null order becomes an empty snapshot, so reportChanges always has a list to compare.
		List<Integer> order = Settings2.instance.getUsedWidgets();

		ActPreference.this.originalOrder = order == null ?
		                                   new ArrayList<>() :
		                                   new ArrayList<>(order);
		this.originalNotifications = Settings2.instance.isNotificationEnabled();

		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_preference);
		Toolbar toolbar = (Toolbar) findViewById(R.id.tbPreferenceAction);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// The main page is added without a back-stack entry, so a back-stack count of 0 means the
		// main page is showing.
		getFragmentManager().beginTransaction()
		                    .replace(R.id.pref_content, new MainPreferenceFragment())
		                    .commit();

		// Canceled is the default result. MainPreferenceFragment changes it to RESULT_OK when a
		// setting changes.
		this.setResult(RESULT_CANCELED);

		Analytics.getInstance().sendScreen(this.getResources().getString(R.string.Screen_Settings));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_act_preference, menu);
		// Both items start hidden. Opening a sub-page shows Apply, and a location request shows
		// search.
		ActPreference.this.applyItem = menu.findItem(R.id.itemApply).setVisible(false);
		ActPreference.this.searchItem = menu.findItem(R.id.action_search).setVisible(false);

		AppUtils.setupSearchView(this, ActPreference.this.searchItem, this, this);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item id, handled or not, returns true. The Up button behaves exactly like Back.
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;

			case R.id.itemApply:
				// Same page checks as Back, with fromApply true. A refusal keeps the page open and
				// returns early. The location callbacks then call this method again with
				// applyItem.
				if (this.getFragmentManager().getBackStackEntryCount() > 0) {
					String fragmentTag = this.getFragmentManager().getBackStackEntryAt(
							this.getFragmentManager().getBackStackEntryCount() - 1).getName();

					if (fragmentTag != null) {
						switch (fragmentTag) {
							case gearSettingsTag:
								SamsungGearWatchPreferenceFragment gearFragment = (SamsungGearWatchPreferenceFragment)
										ActPreference.this.
												getFragmentManager().findFragmentByTag(fragmentTag);
								if (!gearFragment.applyLocationChoice(true)) {
									return true;
								}
								break;

							case statusBarTag:
								StatusBarNotificationFragment notificationFragment = (StatusBarNotificationFragment)
										ActPreference.this.getFragmentManager().findFragmentByTag(
										fragmentTag);
								if (!notificationFragment.ensureLocationEnabled(true)) {
									return true;
								}
								break;

							case orderViewsTag:
								((WeatherParametersFragment) ActPreference.this.getFragmentManager()
								                                              .findFragmentByTag(
										                                              fragmentTag))
										.saveWidgetOrder();
								break;
						}
					}
				}

				// Apply finishes the screen from any page. reportExit stays true on this path, so
				// onPause still sends the exit event with the Home label.
				this.finish();
				this.reportChanges();
		}

		return true;
	}

	@Override
	protected void onPause() {
		// Runs on every pause, including when another app comes to the front, unless Back has
		// already left the screen.
		if (this.reportExit) {
			Analytics.getInstance().sendEvent(this.getResources().getString(R.string.Category_UserAction),
			                this.getResources().getString(R.string.Action_ExitMethod),
			                this.getResources().getString(R.string.Label_Home));
		}

		super.onPause();
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Typing reaches the search page only while it exists. Text entered at other times is
		// dropped.
		if (this.searchFragment != null) {
			this.searchFragment.search(newText);
		}
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves handling of the submit to the SearchView's default behavior.
		return false;
	}

	@Override
	protected void onStop() {
		// Leaving the screen always asks for a notification refresh, so changed settings show in
		// the status bar.
		GMScreenStateService.requestNotificationUpdate(this);
		super.onStop();
	}
}
