/*
 * Turns a series' seasons into title rows; names are added in order, so a clicked position is the
 * season's index in the given list.
 */
package com.milerix.ultra.adapter;

import com.milerix.ultra.models.Season;

import java.util.ArrayList;
import java.util.List;

/**
 * The seasons of a series, by name.
 */
public class SeasonAdapter extends TitleAdapter {
    public SeasonAdapter(OnItemClickListener listener) {
        super(listener);
    }

    public void setSeasonList(List<Season> seasons) {
        List<String> names = new ArrayList<>();
        for (Season season : seasons) names.add(season.getName());
        setTitles(names);
    }
}
