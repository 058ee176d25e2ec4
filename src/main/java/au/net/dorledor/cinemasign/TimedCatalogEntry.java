/*
 * Immutable holder pairing a MovieInfo with long start and end times, all set once in the
 * constructor.
 */
package au.net.dorledor.cinemasign;

public final class TimedCatalogEntry {
    public final MovieInfo key;
    public final long startTime;
    public final long endTime;

    public TimedCatalogEntry(MovieInfo key, long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.key = key;
    }
}
