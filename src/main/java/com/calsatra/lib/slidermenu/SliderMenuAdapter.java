/*
 * Adapter for the slide-out menu, drawing items with a title as section headers and all others as
 * rows with an icon and label. Recycled rows are split by view type and hold their child views in
 * a holder stored in the view tag. Headers report as disabled, so they cannot be clicked. As a
 * listener for user info and notification changes, it calls notifyDataSetChanged on each event, so
 * the list redraws and picks up labels and icons that items such as SliderMenuItemBalance and
 * SliderMenuItemNotification changed on themselves.
 */
package com.calsatra.lib.slidermenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsatra.lib.App.CalsatraFragmentActivity;
import com.calsatra.lib.App.NotificationsManager;
import com.calsatra.lib.R;
import com.calsatra.lib.User.CalsatraUser;

import java.util.List;

public class SliderMenuAdapter extends ArrayAdapter<SliderMenuItem> implements CalsatraFragmentActivity.UserinfoListener, NotificationsManager.Observer
{
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_REGULAR = 1;

    public SliderMenuAdapter(Context context, List<SliderMenuItem> objects)
    {
        // Layout and text-view ids are 0 because getView is overridden and the default
        // ArrayAdapter row layout is never used.
        super(context, 0, 0, objects);
    }

    @Override
    public int getItemViewType(int position)
    {
        // An item is a header exactly when it has a title, whatever its label or icon.
        return getItem(position).hasTitle() ? VIEW_TYPE_HEADER : VIEW_TYPE_REGULAR;
    }

    @Override
    public int getViewTypeCount()
    {
        // Must equal the number of distinct types, so the ListView keeps separate recycling pools
        // and each builder gets back only a view of its own layout.
        return 2;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Headers are not selectable or clickable.
        return getItemViewType(position) != VIEW_TYPE_HEADER;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        // Returned as false because isEnabled differs by position, which tells the ListView to ask
        // per row.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return getItemViewType(position) == VIEW_TYPE_HEADER? getHeaderView(position, convertView, parent) :getRegularView(position, convertView, parent);
    }

    private View getRegularView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        if (view == null)
        {
            LayoutInflater inflater = LayoutInflater.from(getContext());

            view = inflater.inflate(R.layout.slider_menu_item, parent, false);
        }

        // A freshly inflated view has no tag, so the holder is built once per view and reused when
        // the view is recycled.
        RegularViewHolder holder = (RegularViewHolder)view.getTag();
        if (holder == null)
        {
            holder = new RegularViewHolder();
            holder.labelView = (TextView)view.findViewById(R.id.sliderMenuItemLabel);
            holder.iconView = (ImageView)view.findViewById(R.id.sliderMenuItemIcon);

            view.setTag(holder);
        }

        SliderMenuItem currentItem = getItem(position);
        holder.labelView.setText(currentItem.getLabel());
        // Icon and label are read on every bind, so updates the items make to themselves show
        // after the next notifyDataSetChanged.
        holder.iconView.setImageResource(currentItem.getIconResId());

        return view;
    }

    private View getHeaderView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        if (view == null)
        {
            LayoutInflater inflater = LayoutInflater.from(getContext());

            view = inflater.inflate(R.layout.slider_menu_item_header, parent, false);
        }

        HeaderViewHolder holder = (HeaderViewHolder)view.getTag();
        if (holder == null)
        {
            holder = new HeaderViewHolder();
            // The header layout supplies only a title view, and the item's label and icon are
            // ignored for headers.
            holder.titleView = (TextView)view.findViewById(R.id.sliderMenuItemTitle);

            view.setTag(holder);
        }

        SliderMenuItem currentItem = getItem(position);
        holder.titleView.setText(currentItem.getTitle());

        return view;
    }

    @Override
    public void onNewUserInfo(CalsatraUser user)
    {
        // Update dynamic items (e.g. balance)
        notifyDataSetChanged();
    }

    @Override
    public void onUserLoggedOut()
    {
        // Update dynamic items (e.g. balance)
        notifyDataSetChanged();
    }

    @Override
    public void onNotificationsChanged(NotificationsManager manager)
    {
        // Redraws so that notification items show the label and icon set in their own observer
        // callback.
        notifyDataSetChanged();
    }

    /**
     * Holds the row's child views so that binding a recycled row skips findViewById.
     */
    private static class RegularViewHolder
    {
        public TextView labelView;
        public ImageView iconView;
    }

    private static class HeaderViewHolder
    {
        public TextView titleView;
    }
}
