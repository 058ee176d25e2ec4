package au.net.dorledor.cinemasign;

import org.json.JSONArray;

public final class MediaItem {
    public final JSONArray children = new JSONArray();
    public final String title, path, type;
    public final int order;
    public MediaItem(String title, String path, String type, int order) {
        this.title=title; this.path=path; this.type=type; this.order=order;
    }
}
