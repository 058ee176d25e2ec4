/*
 * Holds hit and miss tallies beside an insertion-ordered map of entries.
 */
package au.net.dorledor.cinemasign;

import java.util.LinkedHashMap;

public final class CounterMap {
    public int hitCount;
    public int missCount;
    public final LinkedHashMap entries = new LinkedHashMap<>();
}
