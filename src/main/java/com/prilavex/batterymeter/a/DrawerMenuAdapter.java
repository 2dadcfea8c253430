/*
 * Feeds a RecyclerView navigation drawer with a header followed by one row per entry of the menu
 * string array. The constructor shifts the array down by one so that list positions match adapter
 * positions. getItemViewType picks the header or row layout, and the ViewHolder looks up child
 * views only for rows. bindMenuItem fills the text and icon and reports clicks to the listener by
 * item name.
 */
package com.prilavex.batterymeter.a;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilavex.batterymeter.R;

import java.util.ArrayList;
import java.util.Arrays;

public class DrawerMenuAdapter extends RecyclerView.Adapter {

    public interface OnMenuClickListener {
        public void onMenuItemClick(String menuItemName);
    }

    /**
     * Holds null at index 0, so a resource array of three names gives getItemCount() of 4.
     */
    private ArrayList<String> menuItems;

    private OnMenuClickListener listener;
    private Context context;

    public DrawerMenuAdapter(Context context, OnMenuClickListener listener) {
        this.context = context;
        this.listener = listener;
        String[] arrayMenu = context.getResources().getStringArray(R.array.array_menus);
        menuItems = new ArrayList<>();
        menuItems.addAll(Arrays.asList(arrayMenu));
        // placeholder entry for the navigation header at position 0
        menuItems.add(0, null);


    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    // view type 1 is the header, view type 2 a menu row
    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 1 : 2;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMenuItem((ViewHolder) holder, position);
    }

    /**
     * The header layout is inflated for view type 1 and the menu row layout for every other type,
     * always attached to parent.
     */
    public ViewHolder createMenuViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.nav_header_main, parent, false),
                    viewType);
        } else {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_menu_item, parent, false),
                    viewType);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMenuViewHolder(parent, viewType);
    }


    public class ViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout itemLayout;
        private TextView nameText;
        private ImageView iconView;

        public ViewHolder(View itemView, int viewType) {
            super(itemView);
            // Header holders keep null views, so every bind must skip position 0 or setText would
            // fail on a null view.
            if (viewType == 2) {
                itemLayout = itemView.findViewById(R.id.row_menu_item_llDrawerItem);
                nameText = itemView.findViewById(R.id.row_menu_item_tvDrawerItemName);
                iconView = itemView.findViewById(R.id.row_menu_item_ivDrawerItem);
            }
        }
    }

    public void bindMenuItem(ViewHolder menuViewHolder, int position) {

        // Position 0 is the null header placeholder and has nothing to bind.
        if (position != 0) {
            final String name = menuItems.get(position);
            menuViewHolder.nameText.setText(name);
            // The icon is chosen by comparing the displayed text, ignoring case, with the menu
            // string resources. A name matching none of the three leaves the icon unchanged.
            if (name.equalsIgnoreCase(context.getString(R.string.menu_moreapp))) {
                menuViewHolder.iconView.setImageResource(R.drawable.ic_more_app);
            } else if (name.equalsIgnoreCase(context.getString(R.string.menu_contactus))) {
                menuViewHolder.iconView.setImageResource(R.drawable.ic_contact_us);
            } else if (name.equalsIgnoreCase(context.getString(R.string.menu_share))) {
                menuViewHolder.iconView.setImageResource(R.drawable.ic_share);
            }

            // A new listener is set on every bind and captures the name for this position, so a
            // recycled holder reports the item it currently shows.
            menuViewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Callers receive the visible menu text rather than a position and must
                    // compare it with the same string resources.
                    listener.onMenuItemClick(name);
                }
            });

        }
    }
}
