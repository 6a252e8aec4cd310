/*
 * Drives ActMain and its screens through user-like steps and checks both what the lists show and
 * what Settings2 stores. The steps cover tabs, long presses, popup menus, typing a search, the
 * sort and rename screens, and widget and notification intents. The @Before method gives each test
 * a fresh forecast server, which @After stops unless the test has already stopped and cleared it.
 * Helpers seed favourites with the parser and HTTP client the app itself uses, then launch through
 * AppHost. The view helpers lay a list out at a fixed size, find rows by their shown name and
 * reach popup menus through the window manager's root views. Main-looper time is moved forward by
 * hand (idle, pause, frames) so that posted work, animations and scrolls complete.
 */
package ru.privara.privara.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import gis.meteo.aze.R;
import ru.privara.data.HttpClient;
import ru.privara.data.LocationWeather;
import ru.privara.data.parse.PrivaraXmlParser;
import ru.privara.host.AppHost;
import ru.privara.privara.Settings2;
import ru.privara.privara.ui.widgets.preference.ActWidgetSettings;
import ru.privara.privara.ui.widgets.preference.WidgetPreferences;
import ru.privara.standin.ForecastServer;

/** The main screen's jobs, driven as a user does through ActMain, with data from the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenJobsTest {

    /**
     * Null once a test has stopped the server itself, so stopService skips it.
     */
    private ForecastServer server;
    /**
     * Controller of the launched ActMain, kept so tests can pause, stop, restart, recreate or
     * destroy it.
     */
    private ActivityController<? extends Activity> main;
    /**
     * The activity under test: main.get() after launch, or an activity a test builds on its own.
     */
    private Activity activity;

    @Before
    public void startService() throws Exception {
        server = AppHost.startForecastService();
    }

    @After
    public void stopService() {
        if (server != null) {
            server.stop();
        }
    }

    /** The first place the service finds for the name, as the app parses it. */
    private static LocationWeather place(String name) throws Exception {
        // Searches by name in English and takes the first parsed result, with a client timeout of
        // 10000. An empty answer makes get(0) throw, which fails the test.
        return new PrivaraXmlParser().parse(new HttpClient(10000, null).searchCities(name, "en")).get(0);
    }

    /** Adds the places to the favourites as the lists do: the id, then its data to be loaded. */
    private static void favourites(String... names) throws Exception {
        for (String name : names) {
            LocationWeather location = place(name);
            // The id joins the favourites first; updateWeatherData then stores the parsed data for
            // it.
            Settings2.instance.addFavorite(location.locationId);
            // A loadDate at time zero makes the stored data as old as a Date can be.
            location.loadDate = new Date(0L);
            Settings2.instance.updateWeatherData(location);
        }
    }

    private void launch() throws Exception {
        // Same order as LaunchTest.launchNearMoscow, but through a controller, so tests can drive
        // lifecycle steps later.
        AppHost.placeDevice(55.7558, 37.6176);
        main = AppHost.launchController();
        activity = main.get();
        AppHost.runStartedServices();
    }

    private LocationListFragment lists() {
        // The lists fragment sits in flMainContent; the cast fails if another fragment occupies
        // it.
        return (LocationListFragment) ((ActMain) activity).getSupportFragmentManager().findFragmentById(R.id.flMainContent);
    }

    private LocationSearchFragment search() {
        // Found by type among all of the activity's fragments; null when no search fragment is
        // attached.
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f instanceof LocationSearchFragment) {
                return (LocationSearchFragment) f;
            }
        }
        return null;
    }

    private static void idle() {
        // Runs every task already due on the paused main looper without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the window's frames for a second, as the display does, so that scrolls settle. */
    private void frames() {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's current size, so the window must already be laid out;
        // a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // 50 steps of 20 ms make one second of clock time, with a draw after each step so that
        // draw-driven scroll work advances frame by frame.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            root.draw(new Canvas(bitmap));
        }
        idle();
    }

    /** Lets the screen's animations and delayed work run, as the time a user takes does. */
    private static void pause() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The names the list's rows show, as laid out on screen. */
    private static List<String> shownNames(ListView list) {
        idle();
        // Lays the list out at exactly 480 by 4000 pixels so that every row of a short list
        // becomes a child view. Rows below that height would not be children and would be missing
        // from the result.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.text_location_name);
            // Hidden name views are skipped, so a row whose name is not visible is not reported.
            if (name != null && name.getVisibility() == View.VISIBLE) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    private static View row(ListView list, String name) {
        // Called for its layout, so the children examined below match the adapter's current data.
        shownNames(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.text_location_name);
            if (text != null && name.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " is not shown");
    }

    private static void longPress(ListView list, String name) {
        View row = row(list, name);
        // The position comes from the laid-out child, so it stays right whatever rows precede the
        // match.
        int position = list.getPositionForView(row);
        // The long-click listener is called directly with the row's adapter id instead of a touch
        // gesture. A list without such a listener throws NullPointerException here.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        idle();
    }

    private static void tap(ListView list, String name) {
        View row = row(list, name);
        int position = list.getPositionForView(row);
        // performItemClick goes through the list's item-click handling, as a tap on the row does.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** The list of the popup menu that is open: the last window's. */
    @SuppressWarnings("unchecked")
    private static ListView popup() throws Exception {
        // WindowManagerGlobal is hidden API, so its instance and its mViews list of root views are
        // reached by reflection.
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> roots = (List<View>) views.get(global.getMethod("getInstance").invoke(null));
        // The newest root view is taken as the popup. If that window holds no ListView, the result
        // is null and callers fail on it.
        return findList(roots.get(roots.size() - 1));
    }

    private static List<Integer> popupItems() throws Exception {
        ListView menu = popup();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Each adapter item is a MenuItem, so the ids come back in the order the menu shows
            // them.
            ids.add(((MenuItem) menu.getAdapter().getItem(i)).getItemId());
        }
        return ids;
    }

    /** Picks the item of the popup menu that is open, as a tap on it does. */
    private static void pickFromPopup(int itemId) throws Exception {
        // indexOf gives -1 when the menu lacks the id, and the assertion below reports that.
        int index = popupItems().indexOf(itemId);
        assertTrue("the popup offers no such item", index >= 0);
        // The popup list is looked up again. A null view is passed, and the index is used as both
        // position and id.
        popup().performItemClick(null, index, index);
        idle();
    }

    private static ListView findList(View view) {
        // Depth-first search: the view itself, then children in order, and the first ListView
        // found wins.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The favourites page that the pager shows. */
    private ListView favouritesList() {
        // The favourites page lives in the lists fragment's child fragment manager, not the
        // activity's; null until the pager has created it.
        for (Fragment page : lists().getChildFragmentManager().getFragments()) {
            if (page instanceof FavoritesFragment) {
                return ((FavoritesFragment) page).getListView();
            }
        }
        return null;
    }

    private MenuItem searchItem() {
        return ((Toolbar) activity.findViewById(R.id.tbMain)).getMenu().findItem(R.id.action_search);
    }

    /** Types into the search field and waits for the service's answer. */
    private ListView type(String query) throws Exception {
        ((SearchView) searchItem().getActionView()).setQuery(query, false);
        // 300 ms of clock time lets the work posted by the query change run before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ListView list = search().getListView();
        // Waits for more than one entry, so a list holding a single entry does not count as the
        // service's answer.
        assertTrue(AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1));
        pause();
        return list;
    }

    @Test
    public void favouritesTabShowsCurrentLocationAndFavouritesWithLocalTime() throws Exception {
        // Favourites are stored before launch, so the lists' first load already holds them.
        favourites("Kyiv", "Warsaw");
        launch();
        ((TabLayout) activity.findViewById(R.id.tabTypeList)).getTabAt(1).select();
        // The current-location row comes first, then the favourites in the order they were added.
        assertEquals(Arrays.asList(activity.getString(R.string.current_location), "Kyiv", "Warsaw"), shownNames(favouritesList()));
        View kyiv = row(favouritesList(), "Kyiv");
        String time = ((TextView) kyiv.findViewById(R.id.text_second_line)).getText().toString();
        // The second line must begin with a time of one or two hour digits, such as 9:05 or 21:05;
        // anything may follow.
        assertTrue(time, time.matches("\\d{1,2}:\\d\\d.*"));
        // The temperature text must be more than the lone U+2212 minus sign.
        assertFalse(((TextView) kyiv.findViewById(R.id.text_temperature)).getText().toString().equals("\u2212"));
        longPress(favouritesList(), "Kyiv");
        // A favourite's popup offers sort, rename and delete, in that order.
        assertEquals(Arrays.asList(R.id.itemSort, R.id.itemRenameLocation, R.id.itemDelete), popupItems());
        pickFromPopup(R.id.itemDelete);
        assertFalse(shownNames(favouritesList()).contains("Kyiv"));
        // The deletion reaches the stored favourite ids as well as the list.
        assertFalse(Settings2.instance.getFavoriteIds().contains(place("Kyiv").locationId));
    }

    @Test
    public void searchListsPlacesOpensThePickAndKeepsRecentPicks() throws Exception {
        launch();
        // The search opens by expanding the toolbar's search item; idle then lets its fragment
        // attach.
        searchItem().expandActionView();
        idle();
        ListView list = type("Mos");
        List<String> found = shownNames(list);
        assertTrue(found.toString(), found.containsAll(Arrays.asList("Moscow", "Moscow (VDNKh)")));
        tap(list, "Moscow");
        // A tapped result starts a details activity for result, with the action ShowCustomLocation
        // and the place parcelled under LocationWeather's canonical class name.
        Intent details = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("ShowCustomLocation", details.getAction());
        assertEquals("Moscow", ((LocationWeather) details.getParcelableExtra(LocationWeather.class.getCanonicalName())).locationName);
        // Starting the details collapses the search.
        assertFalse(searchItem().isActionViewExpanded());

        // Opened again with no query, the search lists the recent picks, which here are only the
        // tapped Moscow.
        searchItem().expandActionView();
        idle();
        ListView recent = search().getListView();
        assertEquals(Arrays.asList("Moscow"), shownNames(recent));
        longPress(recent, "Moscow");
        pickFromPopup(R.id.itemDeleteFoundLocation);
        // Deleting the pick empties both the stored picks and the shown list.
        assertTrue(Settings2.instance.getFoundLocations().isEmpty());
        assertTrue(shownNames(recent).isEmpty());
    }

    @Test
    public void addingBeyondTheFavouritesLimitShowsTheLimitMessage() throws Exception {
        launch();
        // The limit comes from resources. Ids 1 to limit fill the favourites, so Kyiv is one too
        // many; with a limit of 10 it would be the 11th.
        int limit = activity.getResources().getInteger(R.integer.limit_locations);
        for (int id = 1; id <= limit; id++) {
            Settings2.instance.addFavorite(id);
        }
        searchItem().expandActionView();
        idle();
        longPress(type("Kyiv"), "Kyiv");
        pickFromPopup(R.id.itemAddToFavorites);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // The dialog shows message_limit formatted with the limit, and Kyiv is not stored.
        assertEquals(activity.getString(R.string.message_limit, limit), shadowOf(dialog).getMessage().toString());
        assertFalse(Settings2.instance.getFavoriteIds().contains(place("Kyiv").locationId));
    }

    @Test
    public void addButtonOpensTheSearchAndThePlaceJoinsTheFavourites() throws Exception {
        launch();
        ((TabLayout) activity.findViewById(R.id.tabTypeList)).getTabAt(1).select();
        idle();
        // On the favourites tab, the add button expands the search.
        activity.findViewById(R.id.fabAdd).performClick();
        idle();
        assertTrue(searchItem().isActionViewExpanded());
        longPress(type("Warsaw"), "Warsaw");
        pickFromPopup(R.id.itemAddToFavorites);
        // Back closes the search. The started services then run, so Warsaw's row has weather
        // before it is checked.
        activity.onBackPressed();
        AppHost.runStartedServices();
        assertFalse(searchItem().isActionViewExpanded());
        assertTrue(shownNames(favouritesList()).contains("Warsaw"));
        // Warsaw's row must show a temperature, not the lone minus sign.
        assertFalse(((TextView) row(favouritesList(), "Warsaw").findViewById(R.id.text_temperature)).getText().toString().equals("\u2212"));
    }

    @Test
    public void sortScreenReordersAndDeletesFavourites() throws Exception {
        favourites("Moscow", "Kyiv", "Warsaw");
        launch();
        longPress(favouritesList(), "Moscow");
        // Sort is opened from a favourite's popup. The started intent is taken before the main
        // activity is stopped.
        pickFromPopup(R.id.itemSort);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Main is paused and stopped before the sort screen is built, as happens when one activity
        // covers another.
        main.pause().stop();
        ActivityController<ActSortLocation> sort = Robolectric.buildActivity(ActSortLocation.class, intent).setup();
        RecyclerView rows = sort.get().findViewById(R.id.rvSortList);
        idle();
        // drag Moscow's handle below Warsaw
        View handle = rows.getChildAt(0).findViewById(R.id.imgDrag);
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        int[] origin = new int[2];
        rows.getLocationInWindow(origin);
        // The handle's centre is taken relative to the RecyclerView, because events dispatched to
        // it use its own coordinates.
        float x = at[0] - origin[0] + handle.getWidth() / 2f;
        float y = at[1] - origin[1] + handle.getHeight() / 2f;
        // Nine moves of a third of a row each carry the finger three rows down, below the last of
        // the three favourites.
        int step = rows.getChildAt(0).getHeight() / 3;
        long down = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 9; i++) {
            rows.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + i * step, 0));
            // 50 ms between moves gives the drag handling clock time to react to each step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        rows.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + 9 * step, 0));
        idle();
        // delete Kyiv through its menu button
        for (int i = 0; i < rows.getChildCount(); i++) {
            if ("Kyiv".equals(((TextView) rows.getChildAt(i).findViewById(R.id.tvLocationName)).getText().toString())) {
                rows.getChildAt(i).findViewById(R.id.imgShowPopup).performClick();
            }
        }
        idle();
        pickFromPopup(R.id.itemDelete);
        // Returning follows the framework's order: sort pauses, main restarts and resumes, then
        // sort stops and is destroyed.
        sort.get().onBackPressed();
        sort.pause();
        main.restart().resume();
        sort.stop().destroy();
        // Moscow, dragged below Warsaw, ends last, and the deleted Kyiv is gone.
        assertEquals(Arrays.asList(activity.getString(R.string.current_location), "Warsaw", "Moscow"), shownNames(favouritesList()));
    }

    @Test
    public void renameScreenGivesTheFavouriteANewNameAndAnEmptyOneTheOwnName() throws Exception {
        favourites("Kyiv");
        launch();
        // Two rounds: Kyiv is renamed to Home, then Home gets an empty name, which must show Kyiv
        // again.
        for (String name : new String[]{"Home", ""}) {
            longPress(favouritesList(), name.isEmpty() ? "Home" : "Kyiv");
            pickFromPopup(R.id.itemRenameLocation);
            Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
            // The rename screen is built from the started intent; its result is handed back to
            // main by hand, as the framework would on return.
            ActivityController<ActRenameLocation> rename = Robolectric.buildActivity(ActRenameLocation.class, intent).setup();
            ((EditText) rename.get().findViewById(R.id.etNewLocationName)).setText(name);
            shadowOf(rename.get()).clickMenuItem(R.id.itemApplyRename);
            shadowOf(activity).receiveResult(intent, shadowOf(rename.get()).getResultCode(), shadowOf(rename.get()).getResultIntent());
            assertTrue(shownNames(favouritesList()).contains(name.isEmpty() ? "Kyiv" : name));
        }
    }

    @Test
    public void widgetAndNotificationTapsOpenTheirPlace() throws Exception {
        favourites("Warsaw");
        LocationWeather kyiv = place("Kyiv");
        // Kyiv's data is stored without making it a favourite; only widget 7 refers to it.
        Settings2.instance.updateWeatherData(kyiv);
        // Widget 7's preferences point at Kyiv. The first intent carries that widget id, the
        // second Warsaw's id as a notification extra.
        new WidgetPreferences(RuntimeEnvironment.getApplication(), 7).preferences.edit().putInt("location", kyiv.locationId).apply();
        AppHost.placeDevice(55.7558, 37.6176);
        Intent[] taps = {
                new Intent(RuntimeEnvironment.getApplication(), ActMain.class).putExtra("widgetID", 7),
                new Intent(RuntimeEnvironment.getApplication(), ActMain.class).putExtra("notification_location_id", place("Warsaw").locationId)};
        String[] opened = {"Kyiv", "Warsaw"};
        for (int i = 0; i < taps.length; i++) {
            // Each tap builds a fresh ActMain from its intent and runs it to resumed, and the
            // matching place's details must be started at once.
            Activity tapped = Robolectric.buildActivity(ActMain.class, taps[i]).setup().get();
            Intent details = shadowOf(tapped).getNextStartedActivityForResult().intent;
            assertEquals(opened[i], ((LocationWeather) details.getParcelableExtra(LocationWeather.class.getCanonicalName())).locationName);
        }
    }

    @Test
    public void launchRestoresTheLastTabAndReopensDetailsLeftByHome() throws Exception {
        favourites("Kyiv");
        launch();
        ((TabLayout) activity.findViewById(R.id.tabTypeList)).getTabAt(1).select();
        // Frames let the tab switch's scroll settle, so the tap lands on the favourites page.
        frames();
        tap(favouritesList(), "Kyiv");
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Both activities are stopped with details on top, as pressing home does. Main is then
        // destroyed, so the next launch starts afresh.
        main.pause().stop();
        Robolectric.buildActivity(ActLocationsDetails.class, intent).setup().pause().stop();
        main.destroy();

        launch();
        // The relaunch returns to tab index 1, favourites, and starts Kyiv's details again.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.vpFragmentsPager)).getCurrentItem());
        Intent again = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("Kyiv", ((LocationWeather) again.getParcelableExtra(LocationWeather.class.getCanonicalName())).locationName);
    }

    @Test
    public void nearbyTabAsksForThePermissionAndShowsThePlacesOnceGranted() throws Exception {
        // Launched without placing the device, so the nearby page shows the denied view.
        main = AppHost.launchController();
        activity = main.get();
        ListView list = activity.findViewById(R.id.vpFragmentsPager).findViewById(android.R.id.list);
        View denied = activity.findViewById(R.id.llDeniedLocationEmptyView);
        assertEquals(View.VISIBLE, denied.getVisibility());
        denied.findViewById(R.id.btnEnableLocationRequest).performClick();
        // The enable button requests the permission with code 2, the code the grant below answers.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        AppHost.placeDevice(55.7558, 37.6176);
        // A result of 0 is PackageManager.PERMISSION_GRANTED, so both permissions are granted.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{0, 0});
        AppHost.runStartedServices();
        assertTrue(AppHost.waitFor(() -> LaunchTest.nearbyShows(activity, "Moscow (VDNKh)")));
        assertEquals(View.VISIBLE, list.getVisibility());
        List<String> names = shownNames(list);
        assertTrue(names.toString(), names.indexOf("Moscow (VDNKh)") < names.indexOf("Moscow"));
        // 8.4 km away, in the default unit of the en-US locale
        assertEquals("5 miles", ((TextView) row(list, "Moscow (VDNKh)").findViewById(R.id.text_second_line)).getText().toString());
    }

    @Test
    public void deletingARecentPickInFavouritesModeDeletesThatPick() throws Exception {
        favourites("Kyiv");
        ArrayList<LocationWeather> recent = new ArrayList<>(Arrays.asList(place("Moscow"), place("Warsaw")));
        // Moscow and Warsaw are saved as recent picks, while Kyiv is only a favourite.
        Settings2.instance.saveFoundLocations(recent);
        Intent configure = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        // The widget settings screen for widget 7 opens the location settings, which puts the
        // search in favourites mode.
        activity = Robolectric.buildActivity(ActWidgetSettings.class, configure).setup().get();
        ((ActWidgetSettings) activity).openLocationSettings();
        idle();
        ListView list = search().getListView();
        // In this mode the favourites come first, then the recent picks.
        assertEquals(Arrays.asList("Kyiv", "Moscow", "Warsaw"), shownNames(list));
        longPress(list, "Moscow");
        pickFromPopup(R.id.itemDeleteFoundLocation);
        assertEquals(Arrays.asList("Kyiv", "Warsaw"), shownNames(list));
        // Only the pressed pick leaves storage; Warsaw remains.
        assertEquals(1, Settings2.instance.getFoundLocations().size());
        assertEquals("Warsaw", Settings2.instance.getFoundLocations().get(0).locationName);
    }

    @Test
    public void afterTheScreenIsTurnedTheFavouritesStillReloadOnUpdates() throws Exception {
        launch();
        // Recreating, as turning the screen does, replaces the activity, so the new instance is
        // taken from the controller.
        main.recreate();
        activity = main.get();
        favourites("Warsaw");
        // The favourite is added after recreation and announced by broadcast, which the new
        // instance must still receive.
        activity.sendBroadcast(new Intent("ru.privara.privara.action.BROADCAST_ACTION_WEATHER_INFO_UPDATED_FULL"));
        assertTrue(shownNames(favouritesList()).contains("Warsaw"));
    }

    @Test
    public void aLastDetailsScreenForAFavouriteWithoutDataStaysOnTheLists() throws Exception {
        // Id 201 is a favourite with no stored weather, while the saved last screen and tab point
        // at its details.
        Settings2.instance.addFavorite(201);
        Settings2.instance.setLastScreen(ActLocationsDetails.class.getCanonicalName());
        Settings2.instance.setLastFavoriteTab(201);
        main = AppHost.launchController();
        activity = main.get();
        // No details activity is started, so the lists stay shown.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void searchShowsOnlyTheLatestQuerysAnswerAndAFailedRequestAsNoData() throws Exception {
        launch();
        searchItem().expandActionView();
        idle();
        SearchView field = (SearchView) searchItem().getActionView();
        List<Runnable> requests = new ArrayList<>();
        // Search requests are captured instead of run, so the test decides when answers arrive and
        // in what order.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        // Each round types two queries; in the second round the later query is empty.
        for (String[] queries : new String[][]{{"Mos", "Kyiv"}, {"War", ""}}) {
            requests.clear();
            for (String query : queries) {
                field.setQuery(query, false);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            }
            // the answers come back late, the older one last
            for (int i = requests.size() - 1; i >= 0; i--) {
                // Each captured request runs on its own thread and is joined before idle delivers
                // its result, so the answers land one at a time, newest first.
                Thread answer = new Thread(requests.get(i));
                answer.start();
                answer.join();
                idle();
            }
            List<String> shown = shownNames(search().getListView());
            // The older query's places never show, even though its answer arrived last.
            assertFalse(shown.toString(), shown.contains("Moscow") || shown.contains("Warsaw"));
            // Kyiv shows only when it was the latest query; after an empty latest query, neither
            // answer shows.
            assertEquals(queries[1].isEmpty(), !shown.contains("Kyiv"));
        }
        // Requests run normally again, and with the server stopped and cleared, the next query
        // fails.
        ShadowPausedAsyncTask.overrideExecutor(null);
        server.stop();
        server = null;
        TextView info = search().getView().findViewById(R.id.tvTextInfo);
        // The current info text is kept so that the wait can detect its change.
        String hint = info.getText().toString();
        field.setQuery("Lviv", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(AppHost.waitFor(() -> !hint.equals(info.getText().toString())));
        // The failed request shows the no_data text.
        assertEquals(activity.getString(R.string.no_data), info.getText().toString());
    }

    @Test
    public void popupPicksAfterTheListReloadedActOnThePressedPlace() throws Exception {
        favourites("Kyiv", "Warsaw", "Lviv");
        main = AppHost.launchController();
        activity = main.get();
        longPress(favouritesList(), "Lviv");
        // the first fix arrives while the menu is open, and the current location's row joins the list
        Settings2.instance.setCurrentPoint(place("Moscow"));
        activity.sendBroadcast(new Intent("ru.privara.privara.action.UPDATED_CURRENT_LOCATION_WEATHER"));
        idle();
        pickFromPopup(R.id.itemDelete);
        // Delete acts on Lviv, the pressed place, although the row positions moved under the menu.
        assertEquals(Arrays.asList(place("Kyiv").locationId, place("Warsaw").locationId), Settings2.instance.getFavoriteIds());

        AppHost.placeDevice(55.7558, 37.6176);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{0, 0});
        AppHost.runStartedServices();
        assertTrue(AppHost.waitFor(() -> LaunchTest.nearbyShows(activity, "Moscow (VDNKh)")));
        longPress(activity.findViewById(R.id.vpFragmentsPager).findViewById(android.R.id.list), "Moscow (VDNKh)");
        // a new nearby list arrives while the menu is open, and its load is still running at the pick
        ShadowPausedAsyncTask.overrideExecutor(load -> { });
        activity.sendBroadcast(new Intent("ru.privara.privara.action.UPDATED_NEARBY_LOCATION_LIST").putExtra("location_type", "network"));
        idle();
        pickFromPopup(R.id.itemAddToFavorites);
        // The added favourite is VDNKh, the pressed place.
        assertTrue(Settings2.instance.getFavoriteIds().contains(place("Moscow (VDNKh)").locationId));
    }

    @Test
    public void aFavouriteWithoutWeatherInAReusedRowShowsNoOtherPlacesTimeOrIcon() throws Exception {
        favourites("Warsaw", "Kyiv (Boryspil)");
        launch();
        LocationWeather lviv = place("Lviv");
        // Lviv joins after launch without current weather, and the broadcast reloads the list.
        lviv.currentWeather = null;
        Settings2.instance.addFavorite(lviv.locationId);
        Settings2.instance.updateWeatherData(lviv);
        activity.sendBroadcast(new Intent("ru.privara.privara.action.BROADCAST_ACTION_WEATHER_INFO_UPDATED_FULL"));
        // Deleting the row above Lviv makes the list reuse a row view that showed another place.
        longPress(favouritesList(), "Kyiv (Boryspil)");
        pickFromPopup(R.id.itemDelete);
        View row = row(favouritesList(), "Lviv");
        // Without weather, the second line is empty and the name has no left drawable; neither
        // keeps the reused row's old values.
        assertEquals("", ((TextView) row.findViewById(R.id.text_second_line)).getText().toString());
        assertNull(((TextView) row.findViewById(R.id.text_location_name)).getCompoundDrawables()[0]);
    }
}
