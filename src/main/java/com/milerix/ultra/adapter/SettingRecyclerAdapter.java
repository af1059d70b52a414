/*
 * Binds settings items to grid cells inflated from item_setting, each showing an icon, a label and
 * a marker. Every cell reports both focus and click to one three-argument callback, so callers
 * tell the two apart only by the last flag. setSettingData swaps the whole list and redraws every
 * cell.
 */
package com.milerix.ultra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.milerix.ultra.R;
import com.milerix.ultra.apps.SideMenu;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * The settings grid. Focusing an item reports (item, index, false), clicking it (item, index,
 * true). The item at highlightRow (the update row when a newer version exists, else -1) is marked.
 */
public class SettingRecyclerAdapter extends RecyclerView.Adapter<SettingRecyclerAdapter.SettingViewHolder> {
    private final Context context;
    private List<SideMenu> settingLists;
    /**
     * Compared with each item's own position, not with its index in the list, so -1 marks nothing
     * as long as no item was built with that position.
     */
    private final int highlightRow;
    private final Function3<SideMenu, Integer, Boolean, Unit> clickListener;

    public SettingRecyclerAdapter(Context context, List<SideMenu> settingLists, int highlightRow,
                                  Function3<SideMenu, Integer, Boolean, Unit> clickListener) {
        this.context = context;
        this.settingLists = settingLists;
        this.highlightRow = highlightRow;
        this.clickListener = clickListener;
    }

    public void setSettingData(List<SideMenu> settingLists) {
        this.settingLists = settingLists;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public SettingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SettingViewHolder(LayoutInflater.from(context).inflate(R.layout.item_setting, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SettingViewHolder holder, int position) {
        SideMenu item = settingLists.get(position);
        holder.txt_name.setText(item.getName());
        holder.image_icon.setImageResource(item.getIcon());
        // For example, with highlightRow 7 only the item built with position 7 shows txt_new,
        // wherever it sits in the grid.
        holder.txt_new.setVisibility(item.getPosition() == highlightRow ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(view ->
                clickListener.invoke(item, holder.getAdapterPosition(), true));
        holder.itemView.setOnFocusChangeListener((view, hasFocus) -> {
            // Losing focus reports nothing; only gaining it calls back, with false.
            if (hasFocus) clickListener.invoke(item, holder.getAdapterPosition(), false);
        });
    }

    @Override
    public int getItemCount() {
        // A null list from the constructor or setSettingData shows an empty grid instead of
        // failing.
        return settingLists == null ? 0 : settingLists.size();
    }

    public static class SettingViewHolder extends RecyclerView.ViewHolder {
        final ImageView image_icon;
        final TextView txt_name;
        final TextView txt_new;

        SettingViewHolder(View itemView) {
            super(itemView);
            image_icon = itemView.findViewById(R.id.image_icon);
            txt_name = itemView.findViewById(R.id.txt_name);
            txt_new = itemView.findViewById(R.id.txt_new);
        }
    }
}
