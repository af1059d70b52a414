/*
 * Shows a season's episodes as plain title rows, reusing the title list's focus and selection
 * handling.
 */
package com.milerix.ultra.adapter;

import com.milerix.ultra.models.EpisodeModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The episodes of the chosen season, by title (the season's name is kept by the screen).
 */
public class EpisodeAdapter extends TitleAdapter {
    public EpisodeAdapter(OnItemClickListener listener) {
        super(listener);
    }

    public void setEpisodeModels(List<EpisodeModel> episodeModels, String seasonName) {
        List<String> titles = new ArrayList<>();
        // Titles are added in list order, so a clicked row's position indexes episodeModels
        // directly.
        for (EpisodeModel episode : episodeModels) titles.add(episode.getTitle());
        setTitles(titles);
    }
}
