/*
 * Holds one programme's identifier, title, classification and runtime in minutes, with a JSON
 * array, empty at construction, for its sessions.
 */
package au.net.dorledor.cinemasign;

import org.json.JSONArray;

public final class BloadProgramme {
    public final JSONArray sessions = new JSONArray();
    public final String id, title, classification;
    public final int runtimeMinutes;
    public BloadProgramme(String id, String title, String classification, int runtimeMinutes) {
        this.id=id; this.title=title; this.classification=classification; this.runtimeMinutes=runtimeMinutes;
    }
}
