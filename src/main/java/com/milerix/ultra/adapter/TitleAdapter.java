/*
 * Builds each row in code as a focusable white TextView with a row background, filled from a
 * private copy of the titles. A click reports the row's current bound position to the one
 * listener. The marked row is a separate index set by callers, and setTitles leaves it unchanged.
 */
package com.milerix.ultra.adapter;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.HorizontalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.milerix.ultra.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of titles, one focusable row each; the selected row stays marked.
 */
public class TitleAdapter extends RecyclerView.Adapter<TitleAdapter.Holder> {
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final List<String> titles = new ArrayList<>();
    private final OnItemClickListener listener;
    /**
     * -1 marks no row, and any index outside the list also marks none.
     */
    private int selected = -1;

    public TitleAdapter(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setTitles(List<String> values) {
        titles.clear();
        // The values are copied, so later changes to the caller's list don't reach the rows until
        // setTitles is called again.
        titles.addAll(values);
        notifyDataSetChanged();
    }

    public void setSelectedItem(int position) {
        selected = position;
        // Every row is redrawn, so the old mark is cleared as the new one is set.
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        // Rows fill a vertical list; in a horizontal one they are as wide as their title.
        view.setLayoutParams(new ViewGroup.LayoutParams(parent instanceof HorizontalGridView
                ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // This turns 12 dp into pixels. At density 2.0, for example, it gives 24 px on each side.
        int padding = (int) (12 * parent.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setTextColor(Color.WHITE);
        view.setTextSize(18);
        view.setFocusable(true);
        view.setBackgroundResource(R.drawable.bg_list_row);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.title.setText(titles.get(position));
        holder.title.setSelected(position == selected);
        holder.title.setOnClickListener(view -> {
            int clicked = holder.getBindingAdapterPosition();
            // NO_POSITION occurs while the row is being removed or rebound, and the click is then
            // dropped.
            if (clicked != RecyclerView.NO_POSITION) listener.onItemClick(clicked);
        });
    }

    @Override
    public int getItemCount() {
        return titles.size();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final TextView title;

        Holder(TextView view) {
            super(view);
            title = view;
        }
    }
}
