/*
 * Lets the user reorder and tick the detail widgets shown for the weather, in a RecyclerView
 * placed below the preference list. Ids 0 and 1 are pinned: they are taken out of sortedWidgetIds
 * when the screen is built, so only the other ids can be dragged or unticked, and saveWidgetOrder
 * puts them back in front, always used, before writing both lists to Settings2. The adapter reads
 * sortedWidgetIds and enabledWidgetIds directly, its checkbox listener edits enabledWidgetIds, and
 * WidgetDragCallback reorders sortedWidgetIds. The lists are saved each time the fragment pauses.
 */
package ru.privara.privara.ui.preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import gis.meteo.aze.R;

import ru.privara.privara.Settings2;
import ru.privara.privara.ui.list.WidgetDragCallback;
import ru.privara.privara.ui.list.WidgetDividerDecoration;
import ru.privara.gmgraphics.SvgBitmapCache;

import java.util.ArrayList;
import java.util.List;

public final class WeatherParametersFragment extends PreferenceFragment {
    private RecyclerView recyclerView;
    /**
     * The order shown in the list, without 0 and 1 while the screen is open. WidgetDragCallback
     * reorders this same list instance.
     */
    private ArrayList<Integer> sortedWidgetIds;
    /**
     * Ticked ids in the order they were ticked; saveWidgetOrder ignores this order and takes the
     * order from sortedWidgetIds.
     */
    private ArrayList<Integer> enabledWidgetIds;
    /**
     * One bitmap shared by every row's drag handle, loaded once in onCreate.
     */
    private Bitmap dragIcon;

    /**
     * Package-visible so DragHandleTouchListener can start drags through the adapter's fragment
     * field.
     */
    ItemTouchHelper itemTouchHelper;

    /**
     * For example, sorted [4, 2, 3, 5, 6] with 2 and 5 ticked stores sorted [0, 1, 4, 2, 3, 5, 6]
     * and used [0, 1, 2, 5].
     */
    public final void saveWidgetOrder() {
        ArrayList<Integer> usedWidgets = new ArrayList<>();
        // Removing 0 and 1 first keeps them from appearing twice when they are added back below;
        // remove(Object) drops only the first match.
        sortedWidgetIds.remove((Integer) 1);
        sortedWidgetIds.remove((Integer) 0);

        for (int index = 0; index < sortedWidgetIds.size(); index++) {
            if (enabledWidgetIds.contains(sortedWidgetIds.get(index))) usedWidgets.add(sortedWidgetIds.get(index));
        }

        // Элементы 0 и 1 всегда идут первыми и всегда используются
        sortedWidgetIds.add(0, 1);
        // Inserting 1 and then 0 at index 0 yields the order 0, 1.
        sortedWidgetIds.add(0, 0);
        usedWidgets.add(0, 1);
        usedWidgets.add(0, 0);

        Settings2.instance.setSortedWidgets(sortedWidgetIds);
        Settings2.instance.setUsedWidgets(usedWidgets);
        // The adapter shows this same list, so 0 and 1 come out again once saved.
        sortedWidgetIds.remove((Integer) 0);
        sortedWidgetIds.remove((Integer) 1);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The RecyclerView is built here and only attached to the layout in onCreateView.
        recyclerView = new RecyclerView(getActivity());
        recyclerView.setTag("weather_details");

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        recyclerView.addItemDecoration(new WidgetDividerDecoration(
                getActivity()));

        recyclerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        List<Integer> usedWidgets = Settings2.instance.getUsedWidgets();
        sortedWidgetIds = new ArrayList<>();
        
        List<Integer> widgets = Settings2.parseIdList(Settings2.instance.preferences.getString("ru.privara.privara.sorted_detail_widgets", ""));
        // A stored order is used only when it holds exactly seven ids; a null result or any other
        // size falls back to 0 through 6.
        if (widgets == null || widgets.size() != 7) {
        	sortedWidgetIds.add(0);
            sortedWidgetIds.add(1);
            sortedWidgetIds.add(2);
            sortedWidgetIds.add(3);
            sortedWidgetIds.add(4);
            sortedWidgetIds.add(5);
            sortedWidgetIds.add(6);
        } else {
        	sortedWidgetIds.addAll(widgets);
        }
        
        
        
        // Элементы 0 и 1 закреплены в начале и в сортируемый список не попадают
        sortedWidgetIds.remove((Integer) 0);
        sortedWidgetIds.remove((Integer) 1);

        // Without a stored used list, every sortable id starts ticked.
        if (usedWidgets == null) {
            enabledWidgetIds = new ArrayList<>(sortedWidgetIds);
        }
        else {
            enabledWidgetIds = new ArrayList<>(usedWidgets);
        }

        TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);
        // Resolves the theme's preferred row height in pixels; the drag icon is loaded at half of
        // it, so 48dp at density 2 gives 96 px and a 48 px icon.
        int preferredHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());

        dragIcon = SvgBitmapCache.getInstance(getActivity()).loadBitmap(getString(R.string.icons_directory), "icon_drag",
                preferredHeight / 2, 0);

        WidgetAdapter adapter = new WidgetAdapter();

        recyclerView.setAdapter(adapter);

        // The drag callback gets the same list instance the adapter reads, so each move it makes
        // is what the adapter shows and what saveWidgetOrder saves.
        itemTouchHelper = new ItemTouchHelper(new WidgetDragCallback(sortedWidgetIds));
        itemTouchHelper.attachToRecyclerView(recyclerView);

        addPreferencesFromResource(R.xml.weather_parameters_preference);

        Intent intent = getActivity().getIntent();
        // The result is set to OK with the launching intent, so leaving the screen by any route
        // reports success.
        getActivity().setResult(Activity.RESULT_OK, intent);

        android.support.v7.app.ActionBar actionBar = ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.pref_weather_parameters);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, root, savedInstanceState);

        if (view != null) {
            ListView list = (ListView)view.findViewById(android.R.id.list);

            list.setVerticalScrollBarEnabled(false);
            list.setPadding(0, 0, 0, 0);
            list.setDivider(null);

            ((ViewGroup)view).addView(recyclerView);

            // The preference list, or its wrapper when nested, gets wrap_content height and zero
            // weight so the appended RecyclerView takes the remaining space.
            try {
                if (list.getParent() == view) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)list.getLayoutParams();

                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.weight = 0.0f;

                    list.setLayoutParams(params);
                }
                else {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)((ViewGroup)list.getParent()).getLayoutParams();

                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.weight = 0.0f;

                    ((ViewGroup)list.getParent()).setLayoutParams(params);
                }
            }
            catch(Exception error) {
                // When the params are not LinearLayout ones the cast throws, and the list is
                // collapsed to zero height instead.
                error.printStackTrace();

                ViewGroup.LayoutParams params = list.getLayoutParams();

                params.height = 0;

                list.setLayoutParams(params);
            }
        }

        return view;
    }

    @Override
    public void onPause() {
        // Saving before super.onPause persists the order every time the screen leaves the
        // foreground, including when it closes.
        saveWidgetOrder();
        super.onPause();
    }

    final class WidgetAdapter extends RecyclerView.Adapter<WidgetAdapter.ItemViewHolder> {
        /**
         * Exposes the outer fragment so DragHandleTouchListener can reach itemTouchHelper.
         */
        final WeatherParametersFragment fragment = WeatherParametersFragment.this;

        final class ItemViewHolder extends RecyclerView.ViewHolder {
            private final TextView titleView;
            private final CheckBox checkBox;
            private final ImageView iconView;

            ItemViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.tvTitle);
                checkBox = (CheckBox) itemView.findViewById(R.id.cbIsUse);
                iconView = (ImageView) itemView.findViewById(R.id.imgSortImage);
            }
        }

        /**
         * One listener serves all rows: it finds the widget id from the checkbox tag, removes it,
         * and adds it back only when ticked, so the list never holds an id twice.
         */
        private final CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Integer id = (Integer) buttonView.getTag();
                enabledWidgetIds.remove(id);
                if (isChecked) enabledWidgetIds.add(id);
            }
        };

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            int widgetId = sortedWidgetIds.get(position);

            // The listener is dropped first so that setChecked does not report the state under
            // the id of the row this holder showed before.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(enabledWidgetIds.contains(widgetId));
            holder.checkBox.setOnCheckedChangeListener(checkChangeListener);
            holder.checkBox.setTag(widgetId);
            String title = "";
            // Ids outside 2 to 6 get no title and show an empty label.
            switch (widgetId) {
                case 2:
                    title = getString(R.string.wind_speed);
                    break;
                case 3:
                    title = getString(R.string.humidity);
                    break;
                case 4:
                    title = getString(R.string.pressure);
                    break;
                case 5:
                    title = getString(R.string.geomagnetic);
                    break;
                case 6:
                    title = getString(R.string.precipitation);
                    break;
            }
            holder.titleView.setText(title);
            holder.iconView.setImageBitmap(dragIcon);
            // A new listener on each bind ties the handle to the holder currently showing this
            // row.
            holder.iconView.setOnTouchListener(new DragHandleTouchListener(this, holder));

        }

        @Override
        public int getItemCount() {
            // Counts only the sortable rows, since 0 and 1 stay out of the list while the screen
            // is open.
            return sortedWidgetIds.size();
        }



        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            // Passing the parent with attach false gives the row RecyclerView layout params
            // without adding it yet.
            View itemView = inflater.inflate(R.layout.preference_sort_item, parent, false);

            return new ItemViewHolder(itemView);
        }
    }
}
