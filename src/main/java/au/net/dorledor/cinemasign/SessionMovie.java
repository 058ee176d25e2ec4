/*
 * Pairs a movie with its session time strings and a label; the given list is stored as-is, not
 * copied.
 */
package au.net.dorledor.cinemasign;

import java.util.ArrayList;
import java.util.List;

public final class SessionMovie {
    public final MovieInfo film;
    public final List<String> sessions;
    public final String label;

    public SessionMovie(MovieInfo film, ArrayList<String> sessions, String label) {
        this.film = film;
        this.sessions = sessions;
        this.label = label;
    }
}
