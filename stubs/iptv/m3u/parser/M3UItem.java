package iptv.m3u.parser;

/**
 * Stand-in for the iptv.m3u.parser library (no artifact of it is served): one #EXTINF entry of
 * an M3U playlist, with its tvg-id, tvg-name, tvg-logo and group-title attributes, the title
 * after the comma and the stream URL on the following line.
 */
public class M3UItem {
    private String tvgId = "";
    private String tvgName = "";
    private String tvgLogo = "";
    private String groupTitle = "";
    private String name = "";
    private String url = "";

    public String getTvgId() {
        return tvgId;
    }

    public String getTvgName() {
        return tvgName;
    }

    public String getTvgLogo() {
        return tvgLogo;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    void setAttribute(String key, String value) {
        switch (key.toLowerCase()) {
            case "tvg-id":
                tvgId = value;
                break;
            case "tvg-name":
                tvgName = value;
                break;
            case "tvg-logo":
                tvgLogo = value;
                break;
            case "group-title":
                groupTitle = value;
                break;
            default:
                break;
        }
    }

    void setName(String name) {
        this.name = name;
    }

    void setUrl(String url) {
        this.url = url;
    }
}
