/*
 * RecyclerView adapter that shows one checkable row per ServerItem and marks the row whose itemId
 * equals the selected id given at construction. Each row's click handler reads the id stored as
 * the row's tag and passes it to the SelectListener. release drops both the list and the listener;
 * after that the adapter reports zero items and clicks do nothing.
 */
package com.mycompany.app.main;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cloudflex.vpn.secured.R;
import com.mycompany.app.view.MyButtonCheck;
import com.mycompany.app.view.MyLineRelative;

import java.util.List;

public class ServerAdapter extends RecyclerView.Adapter<ServerAdapter.ItemHolder> {
    private List<ServerItem> items;
    /**
     * Fixed at construction; nothing in this class changes it, so the check mark moves only when a
     * new adapter is built.
     */
    private int selectedId;
    private SelectListener listener;

    public ServerAdapter(Context context, List<ServerItem> options, int current, SelectListener selectListener)
    {
        items = options;
        selectedId = current;
        listener = selectListener;
    }

    @Override
    public int getItemCount()
    {
        // Returns 0 once release has cleared the list.
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int position)
    {
        // An out-of-range position or a released list returns NO_ID instead of throwing.
        if (items == null || position < 0 || position >= items.size()) {
            return RecyclerView.NO_ID;
        }

        return items.get(position).itemId;
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, final int position)
    {
        // Stale or out-of-range binds, such as a bind after release, leave the holder as it is.
        if (holder == null || items == null || position < 0 || position >= items.size()) {
            return;
        }

        ServerItem item = items.get(position);
        if (item == null) {
            return;
        }

        // The id is stored as a boxed Integer, and the click handler's (int) cast depends on the
        // tag holding exactly that type.
        holder.rootView.setTag(item.itemId);
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read at click time, so after release a click is ignored rather
                // than reported.
                if (listener != null) {
                    int itemId = (int)view.getTag();
                    listener.onSelected(itemId);
                }
            }
        });
        holder.nameView.setText(item.name);
        holder.infoView.setText(item.info);

        // item.animate is passed once and then reset, so it only affects the next bind of that
        // item.
        holder.checkView.setCheckState(item.itemId == selectedId, item.animate);
        item.animate = false;

        // Colors and backgrounds are reapplied on every bind because holders are reused between
        // rows.
        if (MainApp.darkMode) {
            holder.rootView.setBackgroundResource(R.drawable.selector_normal_dark);
            holder.nameView.setTextColor(MainApp.darkText);
            holder.infoView.setTextColor(MainApp.darkInfo);
        } else {
            holder.rootView.setBackgroundResource(R.drawable.selector_normal);
            holder.nameView.setTextColor(Color.BLACK);
            holder.infoView.setTextColor(MainApp.textGray);
        }
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int type)
    {
        // The inflated root must be a MyLineRelative, because ItemHolder casts it to that type.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_list_item_select, parent, false);
        return new ItemHolder(view);
    }

    /**
     * Does not notify the RecyclerView; rows already on screen stay until the next layout pass
     * finds zero items.
     */
    public void release()
    {
        items = null;
        listener = null;
    }

    /**
     * In the server dialog, itemId is an index into the DnsConfig arrays and info holds that
     * server's host name.
     */
    public static class ServerItem {
        public int itemId;
        public String name;
        public String info;
        public boolean animate;

        public ServerItem(int id, String title, String hint)
        {
            itemId = id;
            name = title;
            info = hint;
        }
    }

    public interface SelectListener {
        void onSelected(int id);
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {
        MyLineRelative rootView;
        TextView nameView;
        TextView infoView;
        MyButtonCheck checkView;

        public ItemHolder(View view)
        {
            super(view);

            // The cast throws a ClassCastException if the item layout's root is not a
            // MyLineRelative.
            rootView = (MyLineRelative)view;
            nameView = view.findViewById(R.id.item_name);
            infoView = view.findViewById(R.id.item_info);
            checkView = view.findViewById(R.id.item_check);
        }
    }
}
