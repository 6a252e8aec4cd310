/*
 * Shows the saved locations as a list: an optional current-location row under a blank header, then
 * a "my locations" header with one row per favorite that Settings2 has data for, then a footer
 * row. rebuildItems fills LocationAdapter from Settings2. onCreate runs it once, after it builds
 * the formatters and icons that getView reads, and onResume runs it again through reload. getView
 * reuses row views by checking their ViewHolder tag, then fills each location row with a weather
 * icon, temperature, wind badge, local time and a day note. Taps go to the parent fragment through
 * OnLocationActionListener, and a long press on a favorite opens a popup menu to sort, rename or
 * delete.
 */
package ru.privara.privara.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import gis.meteo.aze.R;
import ru.privara.PrivaraApplication;
import ru.privara.data.CurrentWeather;
import ru.privara.data.LocationWeather;
import ru.privara.privara.ListItem;
import ru.privara.privara.Settings2;
import ru.privara.privara.util.AppUtils;
import ru.privara.privara.util.UnitConverter;
import ru.privara.privara.util.WindUnitFormatter;
import ru.privara.gmgraphics.SvgBitmapCache;
import ru.privara.gmgraphics.TemperatureColors;

public final class FavoritesFragment extends ListFragment implements AdapterView.OnItemLongClickListener
{
	/**
	 * Row kinds kept in ListItem.type. typeLocation and typeEntry are both 0, and getView starts
	 * its type at 0, so a null item is handled as a location row.
	 */
	private static final int typeEntry = 0;
	private static final int typeBlankHeader = 1;
	private static final int typeLocationsHeader = 2;
	private static final int typeLocation = 0;
	/**
	 * Marks the current-location row. Its placeholder carries this id, getView swaps in
	 * Settings2.instance.getCurrentPoint(), and the long-click menu is not offered for it.
	 */
	private static final int noId = -1;
	/**
	 * Raw wind speed from the integer resource. A badge whose CurrentWeather.windSpeed is above it
	 * gets the fast-wind border and white text. The comparison uses the speed before unit scaling.
	 */
	private int strongWindSpeed;
	private int strongWindColor;
	private int windSpeedColor;
	/**
	 * Built in onCreate and used by getView for the local time on each location row's second line.
	 */
	private SimpleDateFormat format24h;
	private SimpleDateFormat format12h;
	/**
	 * Drawn to the left of the location name for airport and station kinds, as set up in onCreate.
	 */
	private Drawable stationIcon = null;
	private Drawable airportIcon = null;

	/**
	 * Stays null until onCreate, so reload does nothing before then.
	 */
	LocationAdapter adapter;
	/**
	 * Set from the parent fragment in onAttach. It stays null when there is no parent or the
	 * parent does not implement the interface, and then taps and sort requests are dropped.
	 */
	private FavoritesFragment.OnLocationActionListener listener;

	public FavoritesFragment()
	{
		super();
	}

	public static FavoritesFragment newInstance()
	{
		return new FavoritesFragment();
	}

	/**
	 * Rebuilds the rows from Settings2 and tells the list to redraw. It is called from onResume so
	 * that changes made on other screens show up.
	 */
	public void reload()
	{
		if (adapter != null)
		{
			rebuildItems();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Clears the adapter and refills it in display order. Example: with current location on and
	 * two stored favorites the rows are blank header, current placeholder, locations header,
	 * favorite, favorite. getCount then adds the footer.
	 */
	private void rebuildItems()
	{
		adapter.clear();

		if (Settings2.instance.enableCurrentLocation && Settings2.instance.getCurrentPoint() != null)
		{
			adapter.add(new ListItem(typeBlankHeader, null));

			LocationWeather location = new LocationWeather();
			location.locationId = noId;

			adapter.add(new ListItem(typeLocation, location));
		}

		// The header depends only on the id list. Ids whose getLocationData is null are skipped,
		// so the header can end up with no rows under it.
		if (Settings2.instance.getFavoriteIds().size() > 0) {
			adapter.add(new ListItem(typeLocationsHeader, null));
			for (int locationId: Settings2.instance.getFavoriteIds()) {
				LocationWeather location = Settings2.instance.getLocationData(locationId);
				if (location != null) {
					adapter.add(new ListItem(typeLocation, location));
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.frag_favorites, null);
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		try
		{
			// Casting null succeeds, so a missing parent leaves listener null. A parent of another
			// type throws ClassCastException, which is swallowed.
			listener = (OnLocationActionListener) getParentFragment();
		} catch (ClassCastException ignored)
		{
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		strongWindSpeed = getResources().getInteger(R.integer.strong_speed_wind);
		strongWindColor = ContextCompat.getColor(getContext(), android.R.color.white);
		windSpeedColor = ContextCompat.getColor(getContext(), R.color.wind_speed);
		format24h = new SimpleDateFormat(getResources().getString(R.string.format_24_hour), Locale.getDefault());
		format12h = new SimpleDateFormat(getResources().getString(R.string.format_12_hour), Locale.getDefault());
		// AM/PM markers come from the symbols of Locale("us") rather than from the default locale.
		format12h.setDateFormatSymbols(DateFormatSymbols.getInstance(new Locale("us")));
		// Both formatters print the instant as seen in GMT, not in the device zone.
		format12h.setTimeZone(TimeZone.getTimeZone("GMT"));
		format24h.setTimeZone(TimeZone.getTimeZone("GMT"));

		airportIcon = AppUtils.createTextDrawable(getActivity().getApplicationContext(),
				getResources().getDimensionPixelSize(R.dimen.location_listitem_locationname_size),
                getResources().getString(R.string.compound_airport_file),
                getResources().getString(R.string.icons_directory));
		stationIcon = AppUtils.createTextDrawable(getActivity().getApplicationContext(),
				getResources().getDimensionPixelSize(R.dimen.location_listitem_locationname_size),
                getResources().getString(R.string.compound_station_file),
                getResources().getString(R.string.icons_directory));

		// The adapter is filled before it is attached, so the first layout already shows the rows.
		adapter = new LocationAdapter(getActivity().getApplicationContext());
		rebuildItems();
		setListAdapter(adapter);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// The fragment itself handles context menus, and this class handles long clicks.
		getListView().setOnCreateContextMenuListener(this);
		getListView().setOnItemLongClickListener(this);
		getListView().setVerticalScrollBarEnabled(false);
		// No list divider, because location rows draw their own vSeparator.
		getListView().setDivider(null);
		getListView().setDrawSelectorOnTop(true);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		if (listener != null)
		{
			// Header rows carry a null location, so tapping them does nothing. The
			// current-location placeholder is passed on with id noId.
			ListItem item = adapter.getItem(position);
			if (item != null)
			{
				LocationWeather location = item.location;
				if (location != null)
				{
					listener.onFavoriteSelected(location);
				}
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}


	/**
	 * Carries out the popup menu choice for the row that was long-pressed.
	 */
	private final class FavoriteMenuListener implements PopupMenu.OnMenuItemClickListener
	{
		/**
		 * The row's item is captured at long-click time, so a reload while the menu is open does
		 * not change the location that a picked item acts on.
		 */
		ListItem listItem = null;

		FavoriteMenuListener(ListItem listItem)
		{
			this.listItem = listItem;
		}

		@Override
        public boolean onMenuItemClick(MenuItem item)
		{
			switch (item.getItemId())
			{
				case R.id.itemSort:
					if (listener != null)
					{
						listener.onSortRequested();
					}
					break;
				case R.id.itemRenameLocation:
					// The location id goes to ActRenameLocation as the "locationID" extra. The new
					// name is shown after onResume calls reload.
					Intent intent = new Intent(getActivity().getApplicationContext(), ActRenameLocation.class);
					if (listItem != null)
					{
						intent.putExtra("locationID", listItem.location.locationId);
						FavoritesFragment.this.startActivityForResult(intent, 0);
					}

					break;
				case R.id.itemDelete:
					if (listItem != null)
					{
						// Drops the favorite and its weather from Settings2 first, so that
						// rebuildItems, which re-reads Settings2, does not add the row back.
						Settings2.instance.removeFavoriteAndWeather(listItem.location.locationId);
						adapter.removeItem(listItem);
						rebuildItems();
					}
					break;
				default:
					break;
			}
			// Returns true for every item id, which marks the click as handled even when nothing
			// happened.
			return true;
		}
	}

	/**
	 * Adds a footer row after the real items and builds rows of two view kinds, location and
	 * header, that are reused according to their ViewHolder.
	 */
	public final class LocationAdapter extends ArrayAdapter<ListItem>
	{
		/**
		 * Stored in ViewHolder.locationId to mark header views. It differs from noId (-1), so the
		 * current-location row is never taken for a header.
		 */
		private final int headerMarker = -2;
		private final LayoutInflater inflater;

		private final int windSpeedWidth;
		private final int windSpeedTextSize;
		private final int iconSize;

		LocationAdapter(Context context)
		{
			super(context, R.layout.location_list_item);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Room left for the badge text: the badge width minus the left and right padding.
			// Example: 48 px wide with 4 px padding leaves 40 px.
			windSpeedWidth = context.getResources().getDimensionPixelSize(R.dimen.location_listitem_width_windspeed)
					- context.getResources().getDimensionPixelSize(R.dimen.list_location_windspeed_padding_left_right) * 2;
			windSpeedTextSize = context.getResources().getDimensionPixelSize(R.dimen.location_listitem_windspeed_text_size);

			// Weather icon bitmaps use the application's histogramItemWidth as their size.
			iconSize = ((PrivaraApplication)getContext().getApplicationContext()).histogramItemWidth;
		}

		public void removeItem(ListItem item)
		{
			super.remove(item);
		}

		@Override
        public int getCount()
		{
			// One extra footer row after the items
			return super.getCount() == 0 ? 0 : super.getCount() + 1;
		}

		@Override
        public View getView(int position, View convertView, ViewGroup parent)
		{
			// The footer has no tag, so a recycled footer always fails the tag test below and is
			// rebuilt.
			if (position == getCount() - 1)
			{
				LinearLayout v = new LinearLayout(getActivity().getApplicationContext());
				// The footer is at least 1.2 times a list row's height, with a separator inside
				// it.
				v.setMinimumHeight((int) (1.2 * getResources().getDimensionPixelOffset(R.dimen.list_item_height)));
				v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				// A clickable footer handles its own taps.
				v.setClickable(true);
				v.setOrientation(LinearLayout.VERTICAL);
				inflater.inflate(R.layout.separator, v);
				convertView = v;
			} else
			{
				ListItem item = getItem(position);
				ViewHolder holder = null;
				if (convertView != null)
				{
					holder = (ViewHolder) convertView.getTag();
				}
				// An Integer that unboxes in the comparisons below, since ListItem.type is
				// compared with int constants.
				Integer type = 0;
				if (item != null)
				{
					type = item.type;
				}

				// Recreate view if needed
				if (convertView == null
					|| convertView.getTag() == null
					|| convertView instanceof Space
					|| (holder.locationId == headerMarker && type == typeLocation)
					|| (holder.locationId != headerMarker && type != typeLocation))
                {
                    // Runs when there is no view to reuse, when the view has no tag (the footer),
                    // when it is a Space, or when its kind does not match the item. A header view
                    // reused for a location, or a location view reused for a header, is built
                    // again.
                    holder = new ViewHolder();

                    if (type == typeLocation)
                    {
						convertView = inflater.inflate(R.layout.location_list_item, null);

                        holder.weatherIcon = (ImageView) convertView.findViewById(R.id.image_wether);
                        holder.mistIcon = (ImageView) convertView.findViewById(R.id.image_mist);
                        holder.locationName = (TextView) convertView.findViewById(R.id.text_location_name);
                        holder.temperature = (TextView) convertView.findViewById(R.id.text_temperature);
                        holder.secondLine = (TextView) convertView.findViewById(R.id.text_second_line);
                        holder.windSpeed = (TextView) convertView.findViewById(R.id.text_windspeed);
                        holder.separator = convertView.findViewById(R.id.vSeparator);

						// The gap between the name and its airport or station icon.
						holder.locationName.setCompoundDrawablePadding(
                                getResources().getDimensionPixelSize(R.dimen.compounddrawable_padding));

                    } else if (type == typeBlankHeader)
                    {
						convertView = inflater.inflate(R.layout.location_listitem_header, null);
						// The blank header above the current-location row is half the normal
						// header height.
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								getResources().getDimensionPixelOffset(R.dimen.list_header_height) / 2);

                        holder.header = (TextView) convertView.findViewById(R.id.text_header);
                        holder.header.setLayoutParams(params);
                        holder.locationId = headerMarker;
                        convertView.setClickable(true);
					}
                    else
					{
						convertView = inflater.inflate(R.layout.location_listitem_header, null);
                        holder.header = (TextView) convertView.findViewById(R.id.text_header);
                        holder.locationId = headerMarker;
                        convertView.setClickable(true);
                    }

					convertView.setTag(holder);
				}

				// Fill view from item
				if (type == typeLocation)
				{
					boolean showSeparator = false;
					// The separator shows only when the next row is also a location. Example: with
					// three items getCount is 4, so only positions 0 and 1 look ahead, and
					// position 2, the last item before the footer, has none.
					if (position < getCount() - 2)
					{
						ListItem nextItem = getItem(position + 1);
						showSeparator = (nextItem != null && nextItem.type == typeLocation);
					}
					holder.separator.setVisibility(showSeparator ? View.VISIBLE : View.INVISIBLE);
					
					if (item != null)
					{
						LocationWeather location = item.location;
						long ntpOffset = Settings2.instance.ntpOffset;
						// The id is copied before the placeholder is replaced, so the current
						// row's holder keeps noId.
						holder.locationId = location.locationId;
						boolean isCurrent = (location.locationId == noId);
						if (isCurrent)
						{
							location = Settings2.instance.getCurrentPoint();
						}
						// Null when there is no weather for the shown time, and then the row gets
						// the no-data look.
						CurrentWeather weatData = location.getWeatherAt(ntpOffset);
						String locationTitle = location.locationCustomName;
						// A custom name wins. The stored name is used when the custom name is null
						// or empty.
						if (locationTitle == null || locationTitle.isEmpty())
						{
							locationTitle = location.locationName;
						}

						holder.locationName.setText(locationTitle);

						// With no data the row shows the no-data icon, a minus sign in the color
						// for 0 degrees, no wind badge, an empty second line and no kind icon.
						if (weatData == null)
						{
							holder.weatherIcon.setImageBitmap(
									SvgBitmapCache.getInstance(getContext()).getWeatherBitmap("nodata", iconSize));
							holder.mistIcon.setImageBitmap(null);
							holder.windSpeed.setVisibility(View.GONE);
							holder.temperature.setText("\u2212");
							holder.temperature.setTextColor(TemperatureColors.colorFor(0));
							holder.secondLine.setText("");
							holder.locationName.setCompoundDrawables(null, null, null, null);
						}
						else
						{
							holder.weatherIcon.setImageBitmap(
									SvgBitmapCache.getInstance(getContext()).getWeatherBitmap(
											weatData.getDayNightIcon(true, location.isDayAt(ntpOffset)), iconSize));

							// A mist overlay is added on top of the main icon when there is
							// precipitation and the main icon is not mist itself.
							if (weatData.hasPrecipitation() && !weatData.getIcon(true).equals("mist"))
							{
								holder.mistIcon.setImageBitmap(
										SvgBitmapCache.getInstance(getContext()).getWeatherBitmap("mist", iconSize));
							} else
							{
								holder.mistIcon.setImageBitmap(null);
							}

							// Temperature
							int tempUnit = Settings2.instance.temperatureUnit;
							// The text is converted to the chosen unit, but the color always comes
							// from the raw temperature.
							holder.temperature.setText(UnitConverter.formatSigned(
									UnitConverter.toFahrenheit(weatData.temp, tempUnit), tempUnit));
							holder.temperature.setTextColor(TemperatureColors.colorFor(weatData.temp));

							// Windspeed
							int windSpeed = weatData.windSpeed;
							boolean strongWind = windSpeed > getResources().getInteger(R.integer.strong_speed_wind);
							if (Settings2.instance.onlyStrongWind && !strongWind)
							{
								holder.windSpeed.setVisibility(View.GONE);
							}
							else
							{
								holder.windSpeed.setVisibility(View.VISIBLE);
								int unit = Settings2.instance.windSpeedUnit;
								String windStr = WindUnitFormatter.getWindLabel(getActivity(), windSpeed, unit);
								// Check if string too wide for text view
								if (AppUtils.measureText(windStr, windSpeedTextSize).width > windSpeedWidth)
								{
									// When the label is too wide, only the scaled number is shown,
									// without the unit text.
									windStr = String.valueOf(UnitConverter.scaleSpeed(windSpeed, unit));
								}
								holder.windSpeed.setText(windStr);

								CurrentWeather currentWeather = location.getWeatherAt(ntpOffset);
								// The badge style uses the cached strongWindSpeed threshold,
								// separately from the check that decided whether the badge is
								// shown.
								if (currentWeather.windSpeed > strongWindSpeed)
								{
									holder.windSpeed.setBackgroundResource(R.drawable.fast_windspeed_border);
									holder.windSpeed.setTextColor(strongWindColor);
								} else
								{
									holder.windSpeed.setBackgroundResource(R.drawable.windspeed_border);
									holder.windSpeed.setTextColor(windSpeedColor);
								}
							}

							String secondLineText;
							// When hourFormat is true the 24-hour pattern is used, otherwise the
							// 12-hour pattern.
							if (Settings2.instance.hourFormat)
							{
								secondLineText = format24h.format(location.getLocalCalendar(ntpOffset).getTime());
							} else
							{
								secondLineText = format12h.format(location.getLocalCalendar(ntpOffset).getTime());
							}

							// Compares the location's local day with the device's day. A later day
							// adds "already", an earlier day adds "still", each with the weekday
							// name.
							// The year decides first, so 1 January is after 31 December.
							Calendar localDay = location.getLocalCalendar(ntpOffset);
							Calendar deviceDay = Calendar.getInstance();
							// Example: in the same year, local day 120 against device day 119
							// gives 1, so "already" is added. Local day 1 of the next year against
							// day 365 gives the year difference 1.
							int dayOrder = localDay.get(Calendar.YEAR) != deviceDay.get(Calendar.YEAR)
									? localDay.get(Calendar.YEAR) - deviceDay.get(Calendar.YEAR)
									: localDay.get(Calendar.DAY_OF_YEAR) - deviceDay.get(Calendar.DAY_OF_YEAR);
							if (dayOrder > 0)
							{
								// DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting 1 gives
								// an index from 0 to 6 into the day_of_week_long array.
								secondLineText += ", " + getResources().getString(R.string.already)
										+ " " + getResources().getStringArray(R.array.day_of_week_long)[
										location.getLocalCalendar(ntpOffset).get(Calendar.DAY_OF_WEEK) - 1].toLowerCase();
							} else
							{
								if (dayOrder < 0)
								{
									secondLineText += ", " + getResources().getString(R.string.still)
											+ " " + getResources().getStringArray(R.array.day_of_week_long)[
											location.getLocalCalendar(ntpOffset).get(Calendar.DAY_OF_WEEK) - 1].toLowerCase();
								}
							}
							holder.secondLine.setText(secondLineText);

							if (location.locationKind != null)
							{
								// Kind "A" shows the airport icon, "M" and "F" the station icon,
								// and any other kind shows no icon.
								if (location.locationKind.equals("A"))
								{
									holder.locationName.setCompoundDrawables(airportIcon, null, null, null);
								} else
								{
									if (location.locationKind.equals("M") || location.locationKind.equals("F"))
									{
										holder.locationName.setCompoundDrawables(stationIcon, null, null, null);
									} else
									{
										holder.locationName.setCompoundDrawables(null, null, null, null);
									}
								}
							}
						}
					}
				} else
				{
					// Header rows: the blank header gets empty text, and the locations header gets
					// the my_locations string.
					switch (item.type)
					{
						case typeBlankHeader:
							holder.header.setText("");
							break;
						case typeLocationsHeader:
							holder.header.setText(getResources().getString(R.string.my_locations));
							break;
					}
				}
			}

			return convertView;
		}
	}

	public interface OnLocationActionListener
	{
		void onFavoriteSelected(LocationWeather location);

		void onSortRequested();
	}

	/**
	 * Cached child views of a row, stored as the row view's tag.
	 */
	public static final class ViewHolder
	{
		/**
		 * The location id for location rows, or headerMarker for header rows. getView reads it to
		 * decide whether a view can be reused.
		 */
		public int locationId;
		public ImageView weatherIcon;
		public ImageView mistIcon;
		public View separator;
		public TextView locationName;
		public TextView temperature;
		public TextView windSpeed;
		public TextView secondLine;
		public TextView header;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Sort, rename and delete in other screens change the favorites, so they are read again.
		reload();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
	{
		ListItem item = adapter.getItem(position);
		// The menu is only offered for real favorites. Headers have no location, and the
		// current-location row has noId.
		if (item != null && item.location != null && item.location.locationId != noId)
		{
			PopupMenu popupMenu = new PopupMenu(getActivity(), view, Gravity.RIGHT);
			popupMenu.inflate(R.menu.popup_favorite_location_list);
			// The listener gets the ListItem itself, so the menu acts on that entry even if the
			// rows change.
			popupMenu.setOnMenuItemClickListener(new FavoriteMenuListener(item));
			popupMenu.show();
			// Returning true uses up the long press, so no context menu follows. Returning false
			// below lets the list go on to its normal long-press handling.
			return true;
		}
		return false;
	}

}
