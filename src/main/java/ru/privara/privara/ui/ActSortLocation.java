/*
 * Shows the favorite locations as a list the user can reorder, delete from or rename. onCreate
 * builds `locations` from Settings2's favorite ids and attaches the adapter and an ItemTouchHelper
 * whose WidgetDragCallback gets that same list object. Each row gets a shared drag listener and a
 * shared popup-menu listener. Delete removes the favorite at once. Rename starts ActRenameLocation
 * with request code 0, and its reply updates the row's custom name. Leaving by back or up rewrites
 * the stored favorites in the list's current order. sendExitEvent decides whether onPause reports
 * a Home exit.
 */
package ru.privara.privara.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import gis.meteo.aze.R;

import java.util.ArrayList;

import ru.privara.data.LocationWeather;
import ru.privara.privara.Analytics;
import ru.privara.privara.Settings2;
import ru.privara.privara.ui.list.WidgetDividerDecoration;
import ru.privara.privara.ui.list.WidgetDragCallback;
import ru.privara.gmgraphics.SvgBitmapCache;

public class ActSortLocation extends AppCompatActivity
{
    /**
     * Rows in display order; the adapter indexes into this list. The same instance goes to
     * WidgetDragCallback, so the field must not be reassigned after onCreate.
     */
    ArrayList<LocationWeather> locations;
    /**
     * The id of the row whose popup was opened. It is taken from the menu button's tag on click
     * and read by the delete and rename branches.
     */
    int selectedLocationId;
    RecyclerView recyclerView;

    private ItemTouchHelper itemTouchHelper;

    private Bitmap dragIcon;
    private Bitmap menuIcon;

    private final int defaultSortMode;
    /**
     * When true, onPause sends the Home exit event. It is cleared before back, up and the rename
     * launch, and set back to true in onActivityResult.
     */
    boolean sendExitEvent;

    private View.OnTouchListener dragTouchListener;
    private View.OnClickListener menuClickListener;

    /**
     * Half the theme's list row height, in pixels; used for both icon bitmaps and the menu
     * button's max height.
     */
    private int iconSize;

    public ActSortLocation()
    {
        this.defaultSortMode = 0;
        this.sendExitEvent = true;
        this.iconSize = 0;
    }

    /**
     * Replaces the stored favorites with the list's order. The ids are cleared and the empty set
     * is saved first, then ids are added in list order: a list dragged into 7, 3, 5 becomes
     * favorites 7, 3, 5. Favorites are loaded first if not yet loaded, so clear() does not run on
     * null.
     */
    private void saveLocationOrder()
    {
        // RESULT_OK is set on every save, so the caller gets OK after back or up even when nothing
        // changed.
        setResult(RESULT_OK);

        Settings2 settings = Settings2.instance;
        if (settings.favoriteIds == null)
        {
            settings.loadFavorites();
        }
        settings.favoriteIds.clear();
        settings.saveFavorites();

        ArrayList<Integer> ids = new ArrayList<>();

        for (LocationWeather loc : this.locations)
        {
            ids.add(loc.locationId);
        }

        Settings2.instance.addFavorites(ids);
        Settings2.instance.removeUnusedWeatherData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                // redaction
                case 0:
                {
                    // Request code 0 is the rename screen. Fresh data is read from Settings2, and
                    // only its custom name is copied onto the matching list entry before that one
                    // row is rebound.
                    int result = data.getIntExtra("locationID", -1);
                    if (result != -1)
                    {
                        LocationWeather changedLoc = Settings2.instance.getLocationData(result);

                        for(int i = 0; i < this.locations.size(); ++i)
                        {
                            if (this.locations.get(i).locationId == changedLoc.locationId)
                            {
                                this.locations.get(i).locationCustomName = changedLoc.locationCustomName;

                                this.recyclerView.getAdapter().notifyItemChanged(i);
                                break;
                            }
                        }
                    }

                    break;
                }

                default:
                {
                    break;
                }
            }
        }

        // Runs for every result, including canceled ones. The rename launch cleared the flag, so
        // it is restored here and later pauses count as exits again.
        this.sendExitEvent = true;
    }

    public void onBackPressed()
    {
        // The order is saved before super finishes the activity.
        this.saveLocationOrder();
        this.sendExitEvent = false;

        super.onBackPressed();
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.act_sort_location);

        Toolbar myToolbar = (Toolbar) this.findViewById(R.id.tbSortLocation);
        this.setSupportActionBar(myToolbar);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // у нас иконка - вдвое меньше высоты ячейки списка
        TypedValue tv = new TypedValue();
        this.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, tv, true);

        // Converts the resolved dimension to pixels before halving: for example, 64dp at density
        // 2.0 gives 128px, so iconSize becomes 64.
        this.iconSize = TypedValue.complexToDimensionPixelSize(tv.data, this.getResources().getDisplayMetrics());
        this.iconSize /= 2;

        // The view holder only sets these bitmaps when they are non-null; otherwise the row keeps
        // whatever image the layout defines.
        this.dragIcon = SvgBitmapCache.getInstance(this).loadBitmap(getString(R.string.icons_directory), "icon_drag", iconSize, 0 );
        this.menuIcon = SvgBitmapCache.getInstance(this).loadBitmap(getString(R.string.icons_directory), "icon_menu_sort", iconSize, 0);

        this.locations = new ArrayList<>();

        // Ids with no location data are skipped, so the list can be shorter than the favorites.
        // saveLocationOrder later writes back only the ids that are listed.
        for (int id : Settings2.instance.getFavoriteIds())
        {
            LocationWeather locData = Settings2.instance.getLocationData(id);

            if (locData != null)
            {
                this.locations.add(locData);
            }
        }

        this.menuClickListener = new View.OnClickListener()
        {
            public void onClick(final View v)
            {
                // Building and showing the popup is deferred through post onto the view's message
                // queue.
                v.post(new Runnable()
                {
                    public void run()
                    {
                        // onBindViewHolder stores locationId in the menu button's tag; it is
                        // unboxed here to int.
                        selectedLocationId = (int) v.getTag();
                        PopupMenu p = new PopupMenu(ActSortLocation.this, v);
                        p.getMenuInflater().inflate(R.menu.popup_sort_menu, p.getMenu());

                        p.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                        {
                            @Override
                            public boolean onMenuItemClick(MenuItem item)
                            {
                                boolean rc = false;

                                switch (item.getItemId())
                                {
                                    case R.id.itemDelete:
                                    {
                                        // код для удаления локации
                                        Settings2.instance.removeFavoriteAndWeather(selectedLocationId);

                                        int i = 0;

                                        while (i < ActSortLocation.this.locations.size())
                                        {
                                            if (ActSortLocation.this.locations.get(i).locationId == ActSortLocation.this.selectedLocationId)
                                            {
                                                ActSortLocation.this.locations.remove(i);
                                                ActSortLocation.this.recyclerView.getAdapter().notifyItemRemoved(i);
                                                break;
                                            }
                                            ++i;
                                        }

                                        rc = true;
                                        break;
                                    }

                                    case R.id.itemRenameLocation:
                                    {
                                        // код для перехода в переименование
                                        Intent renameIntent = new Intent(ActSortLocation.this.getApplicationContext(), ActRenameLocation.class);
                                        renameIntent.putExtra("locationID", ActSortLocation.this.selectedLocationId);
                                        // Stops onPause from reporting a Home exit while this
                                        // screen is covered by the rename screen.
                                        ActSortLocation.this.sendExitEvent = false;

                                        // Request code 0 matches the case handled in
                                        // onActivityResult.
                                        ActSortLocation.this.startActivityForResult(renameIntent, 0);

                                        rc = true;
                                        break;
                                    }

                                    default:
                                    {
                                        break;
                                    }
                                }

                                return rc;
                            }
                        });

                        p.show();
                    }
                });
            }
        };

        this.dragTouchListener = new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                // A drag starts on ACTION_DOWN, the first touch of the handle. The
                // handle's parent must be the row's root view for getChildViewHolder. Returning
                // true keeps all of the handle's touches here.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    ActSortLocation.this.itemTouchHelper.startDrag
                            (
                                    ActSortLocation.this.recyclerView.getChildViewHolder((View) v.getParent())
                            );
                }
                return true;
            }
        };

        this.recyclerView = (RecyclerView) this.findViewById(R.id.rvSortList);

        // Fixed size only means adapter changes do not resize the RecyclerView; row contents still
        // rebind normally.
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.addItemDecoration(new WidgetDividerDecoration(this));
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        this.recyclerView.setAdapter(new ActSortLocation.LocationAdapter());

        // The helper reorders through the callback that holds `locations`; drags start only from
        // startDrag in dragTouchListener.
        this.itemTouchHelper = new ItemTouchHelper(new WidgetDragCallback(this.locations));
        this.itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The home case has no break and falls through to default, which only breaks. Every
            // item therefore returns true.
            case android.R.id.home:
            {
                this.sendExitEvent = false;

                this.saveLocationOrder();
                this.finish();
            }

            default:
            {
                break;
            }
        }

        return true;
    }

    protected void onPause()
    {
        if (this.sendExitEvent)
        {
            Analytics.getInstance().sendEvent
                (
                    this.getResources().getString( R.string.Category_UserAction ),
                    this.getResources().getString( R.string.Action_ExitMethod ),
                    this.getResources().getString( R.string.Label_Home )
                );
        }

        super.onPause();
    }

    private final class LocationAdapter extends RecyclerView.Adapter<ActSortLocation.LocationViewHolder>
    {
        private LocationAdapter() { }

        public int getItemCount()
        {
            return ActSortLocation.this.locations.size();
        }

        /**
         * A custom name is shown when present, else the original name. The row view's tag holds
         * the data object, and the menu button's tag holds the id the popup reads.
         */
        public void onBindViewHolder(ActSortLocation.LocationViewHolder holder, int pos)
        {
            LocationWeather locData = ActSortLocation.this.locations.get(pos);
            String locName = locData.locationCustomName;

            if (locName == null || locName.isEmpty())
            {
                locName = locData.locationName;
            }

            holder.nameView.setText(locName);
            holder.itemView.setTag(locData);
            holder.menuButton.setTag(locData.locationId);
        }

        public ActSortLocation.LocationViewHolder onCreateViewHolder(ViewGroup group, int viewType)
        {
            View v = LayoutInflater.from(group.getContext()).inflate(R.layout.sort_locations_list_item, group, false);
            return new ActSortLocation.LocationViewHolder(v);
        }
    }

    private final class LocationViewHolder extends RecyclerView.ViewHolder
    {
        public final TextView nameView;
        final ImageView menuButton;

        /**
         * Icons, max height and listeners are set once when a row view is created, not on each
         * bind. All rows share the same two listener instances.
         */
        LocationViewHolder(View v)
        {
            super(v);
            this.nameView = (TextView) v.findViewById(R.id.tvLocationName);

            ImageView drag = (ImageView) v.findViewById(R.id.imgDrag);

            if ( ActSortLocation.this.dragIcon != null )
            {
                drag.setImageBitmap(ActSortLocation.this.dragIcon);
            }

            drag.setOnTouchListener(ActSortLocation.this.dragTouchListener);

            this.menuButton = (ImageView) v.findViewById(R.id.imgShowPopup);

            this.menuButton.setMaxHeight(ActSortLocation.this.iconSize);

            if ( ActSortLocation.this.menuIcon != null )
            {
                this.menuButton.setImageBitmap(ActSortLocation.this.menuIcon);
            }

            this.menuButton.setOnClickListener(ActSortLocation.this.menuClickListener);
        }
    }
}
