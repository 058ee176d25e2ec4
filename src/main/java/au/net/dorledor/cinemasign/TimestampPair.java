/*
 * Immutable pair of long values, both fixed by the constructor.
 */
package au.net.dorledor.cinemasign;

public final class TimestampPair {
    public final long first;
    public final long second;

    public TimestampPair(long first, long second) {
        this.first = first;
        this.second = second;
    }
}
