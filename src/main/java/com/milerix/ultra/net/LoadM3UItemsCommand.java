/*
 * Loads playlist entries for a server URL from a per-user .m3u file cached in the app's external
 * files directory. It downloads the file first when needed, then parses it into M3UItem objects.
 */
package com.milerix.ultra.net;

import android.util.Log;

import com.milerix.ultra.apps.LTVApp;
import com.milerix.ultra.utils.Utils;

import iptv.m3u.parser.M3UItem;
import iptv.m3u.parser.M3UToolSet;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;

import site.dravebex.player.PlaylistDownload;

public class LoadM3UItemsCommand extends BaseCommand {

    public LoadM3UItemsCommand(String urlServer, ArrayList<NameValuePair> params) {
        super(urlServer, params);
    }

    @Override
    public List<M3UItem> execute() throws IOException {
        // This pattern must match the stored M3U date in LTVApp. A file fetched on an earlier day
        // gives a different string, which triggers a fresh download.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        File f = new File(LTVApp.getInstance().getExternalFilesDir(null), Utils.getUserId(urlServer) + ".m3u");
        Log.e("urlServer", urlServer);
        // Re-download when there is no cached playlist or it was not fetched today
        if (!f.exists() || !dateFormat.format(new Date()).equals(LTVApp.instance.getM3uDate())) {
            PlaylistDownload.download(urlServer, f);
        }
        // Parsing always reads the file path, so freshly downloaded and cached playlists take the
        // same route.
        return M3UToolSet.load(f.getPath()).getItems();
    }
}
