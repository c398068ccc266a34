/*
 * Shows a checkable list of apps in a RecyclerView, with one extra footer row after the last app,
 * and keeps a running count of checked entries. setItems hands in the list together with its
 * starting count, and onBindViewHolder fills each row and tags the row and check box with their
 * holder so that click handlers and the icon callback can find the row again. Taps and selectAll
 * flip each entry's checked flag and adjust selectedCount, and getSelectedPackages reads the
 * checked package names back. Icons come from the IconLoader cache when present; otherwise a
 * default image is shown and a load is requested.
 */
package com.mycompany.app.vpn;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cloudflex.vpn.secured.R;
import com.mycompany.app.main.MainApp;
import com.mycompany.app.main.MainUtils;
import com.mycompany.app.view.MyButtonCheck;
import com.mycompany.app.view.MyRoundImage;

import java.util.ArrayList;
import java.util.List;

public class VpnAppAdapter extends RecyclerView.Adapter<VpnAppAdapter.AppViewHolder> {
    /**
     * Callbacks to the owner: a checked-state change at an adapter position, whether the list is
     * scrolling (used to skip icon and check animations), and a tap on the footer row.
     */
    public interface AppListListener {
        void onItemChecked(int position);
        boolean isScrolling();
        void onFooterClick();
    }

    private Context context;
    private AppListListener listener;

    private IconLoader iconLoader;

    private List<AppEntry> items;

    /**
     * Number of checked entries. It is set directly by setItems and selectAll and stepped by
     * onItemClick, never recounted from the entries' flags.
     */
    private int selectedCount;

    public VpnAppAdapter(Context context, AppListListener listener) {
        this.context = context;
        this.listener = listener;
        // The request callback is empty. The load callback runs when a bitmap is ready and must
        // find the row that asked for it, using the holder stored as the view's tag.
        iconLoader = new IconLoader(context, new IconLoader.IconLoaderListener() {
            @Override
            public void onIconRequested(AppEntry entry, View view) {
            }

            @Override
            public void onIconLoaded(AppEntry entry, View view, Bitmap bitmap) {
                if (entry == null || view == null) {
                    return;
                }
                Object tag = view.getTag();
                if (tag == null) {
                    return;
                }
                if (!(tag instanceof AppViewHolder)) {
                    return;
                }
                AppViewHolder oldView = (AppViewHolder) tag;
                // Holders are recycled, so by the time the bitmap arrives this view may show
                // another entry; the bitmap is applied only if the holder is still bound to the
                // loaded entry's position.
                if (oldView.position != entry.position) {
                    return;
                }
                oldView.icon.setIconPackage(entry.packageName, isScrolling());
                oldView.icon.setImageBitmap(bitmap);
            }
        });
    }

    /**
     * Shared by taps on the row and on its check box, since bind tags both views with the same
     * holder. Stale or out-of-range positions are ignored.
     */
    private void onItemClick(View view) {
        if (view == null) {
            return;
        }
        Object tag = view.getTag();
        if (tag == null) {
            return;
        }
        if (!(tag instanceof AppViewHolder)) {
            return;
        }
        AppViewHolder holder = (AppViewHolder) tag;
        int position = holder.position;
        if (items == null || position < 0 || position >= items.size()) {
            return;
        }
        AppEntry item = items.get(position);
        if (item == null) {
            return;
        }
        item.checked = !item.checked;
        // The box is animated right here, so the flag is cleared to keep a later bind from
        // animating the same change again.
        item.animate = false;
        holder.checkBox.setCheckState(item.checked, true);
        if (item.checked) {
            // The bounds hold the count within 0 and items.size() even if it was out of step with
            // the flags, for example after setItems got a wrong count.
            if (selectedCount < items.size()) {
                selectedCount++;
            }
        } else {
            if (selectedCount > 0) {
                selectedCount--;
            }
        }
        if (listener != null) {
            listener.onItemChecked(position);
        }
    }

    private void bindIcon(final AppViewHolder holder, final AppEntry item) {
        if (holder == null || item == null || iconLoader == null) {
            return;
        }
        if (TextUtils.isEmpty(item.packageName)) {
            holder.icon.setDefaultImage(MainApp.defaultIconColor, R.drawable.outline_android_black_24);
            return;
        }
        // A valid cached bitmap is shown at once, with the scrolling state passed along. Otherwise
        // the row shows the default icon until the load callback replaces it.
        Bitmap bitmap = iconLoader.getCachedIcon(item.packageName);
        if (MainUtils.isValidBitmap(bitmap)) {
            holder.icon.setIconPackage(item.packageName, isScrolling());
            holder.icon.setImageBitmap(bitmap);
        } else {
            holder.icon.setDefaultImage(MainApp.defaultIconColor, R.drawable.outline_android_black_24);
            // The root view is passed because the load callback reads the holder from that view's
            // tag.
            iconLoader.requestIcon(item, holder.rootView);
        }
    }

    public boolean isScrolling() {
        if (listener == null) {
            return false;
        }
        return listener.isScrolling();
    }

    @Override
    public int getItemViewType(int position) {
        if (items == null) {
            return 0;
        }
        // Positions at or past the list end are the footer (type 1). With 5 apps, positions 0 to 4
        // are rows and position 5 is the footer.
        if (position >= items.size()) {
            return 1;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        // A position equal to items.size() passes this check because it is the footer row, which
        // is bound in the branch below.
        if (holder == null || items == null || position < 0 || position > items.size()) {
            return;
        }
        if (position >= items.size()) {
            holder.footerView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.footerView.setImageResource(R.drawable.outline_list_footer);
            if (MainApp.darkMode) {
                holder.footerView.setBackgroundResource(R.drawable.selector_normal_dark);
            } else {
                holder.footerView.setBackgroundResource(R.drawable.selector_normal);
            }
            holder.footerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onFooterClick();
                    }
                }
            });
            return;
        }
        AppEntry item = items.get(position);
        // Entries without a ResolveInfo return before their position, tags, text or listeners are
        // set.
        if (item == null || item.resolveInfo == null) {
            return;
        }
        // Position and tags are set before the listeners and icon request so that a click or a
        // late icon load resolves to this row.
        holder.position = position;
        holder.rootView.setTag(holder);
        holder.checkBox.setTag(holder);

        holder.nameView.setText(item.label);
        // animate is used once per change. While scrolling the check is set without animation.
        holder.checkBox.setCheckState(item.checked, item.animate && !isScrolling());
        item.animate = false;

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClick(view);
            }
        });
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(v);
            }
        });

        // Row background, text color, pressed color and check images all follow the app's
        // dark-mode flag on every bind, so a recycled row picks up a theme change.
        if (MainApp.darkMode) {
            holder.rootView.setBackgroundResource(R.drawable.selector_normal_dark);
            holder.nameView.setTextColor(MainApp.darkText);
            holder.checkBox.setBgPreColor(MainApp.darkPressed);
            holder.checkBox.setCheckImages(R.drawable.baseline_check_box_dark_24, R.drawable.outline_check_box_outline_blank_dark_24);
        } else {
            holder.rootView.setBackgroundResource(R.drawable.selector_normal);
            holder.nameView.setTextColor(Color.BLACK);
            holder.checkBox.setBgPreColor(MainApp.grayColor);
            holder.checkBox.setCheckImages(R.drawable.baseline_check_box_black_24, R.drawable.outline_check_box_outline_blank_black_24);
        }
        bindIcon(holder, item);
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The footer is a plain ImageView made in code with the shared item height; the holder
        // keeps only footerView for it.
        if (viewType == 1) {
            ImageView footerView = new ImageView(parent.getContext());
            footerView.setLayoutParams(
                    new RecyclerView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, MainApp.itemSize));
            return new AppViewHolder(footerView, viewType);
        }
        View rootView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.vpn_list_item, parent, false);
        return new AppViewHolder(rootView, viewType);
    }

    /**
     * After this, bindIcon returns early and getItemCount reports 0. setItems still works, but
     * icons are no longer bound because the loader is not recreated.
     */
    public void release() {
        if (iconLoader != null) {
            iconLoader.shutdown();
            iconLoader = null;
        }
        context = null;
        listener = null;
        items = null;
    }

    public void selectAll(boolean select) {
        if (items == null || items.size() == 0) {
            return;
        }
        // The target count is the full size or zero. With 5 items already all checked,
        // select(true) gives 5 == selectedCount and returns without touching the entries or
        // refreshing.
        int checkCount = select ? items.size() : 0;
        if (checkCount == selectedCount) {
            return;
        }
        selectedCount = checkCount;
        for (AppEntry item : items) {
            if (item == null) {
                continue;
            }
            // Only entries whose state actually changes get animate set, so on the next bind just
            // those boxes animate.
            item.animate = item.checked != select;
            item.checked = select;
        }
        notifyDataSetChanged();
    }

    public void setItems(List<AppEntry> newList, int selectCount) {
        if (iconLoader != null) {
            iconLoader.clear();
        }
        items = newList;
        // The count is taken as given, not derived from the entries' checked flags.
        selectedCount = selectCount;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        // An empty or missing list gives 0, so the footer never shows alone; otherwise one is
        // added for the footer row, for example 5 apps give 6.
        if (items == null || items.size() == 0) {
            return 0;
        }
        return items.size() + 1;
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    public List<String> getSelectedPackages() {
        if (items == null) {
            return null;
        }
        // Returns null, not an empty list, when nothing is selected or no list is set, so callers
        // must handle null. Entries with a null package name are skipped.
        if (selectedCount == 0) {
            return null;
        }
        List<String> disallowed = new ArrayList<>();
        for (AppEntry item : items) {
            if (item != null && item.checked && item.packageName != null) {
                disallowed.add(item.packageName);
            }
        }
        return disallowed;
    }

    public int getAppCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    public boolean isAllSelected() {
        if (items == null) {
            return false;
        }
        // Compares the stored count, not the flags. An empty list with a count of 0 reports true.
        return selectedCount == items.size();
    }

    /**
     * One app row. position is matched against the holder's position in the icon callback. animate
     * asks for one animated check change on the next bind.
     */
    public static class AppEntry {
        int position;
        ResolveInfo resolveInfo;

        String packageName;
        String label;

        boolean checked;
        boolean animate;
    }

    /**
     * For the footer (view type 1) only footerView is set and the row fields stay null. For rows,
     * position is the adapter position from the last bind.
     */
    public static class AppViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        MyRoundImage icon;
        TextView nameView;
        MyButtonCheck checkBox;
        ImageView footerView;
        int position;

        public AppViewHolder(View itemView, int viewType) {
            super(itemView);
            if (viewType == 1) {
                footerView = (ImageView) itemView;
                return;
            }
            rootView = itemView;
            icon = rootView.findViewById(R.id.item_icon);
            nameView = rootView.findViewById(R.id.item_name);
            checkBox = rootView.findViewById(R.id.item_check);
        }
    }
}
