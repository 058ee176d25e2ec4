/*
 * Pairs a MovieInfo with an int; HashOrderComparator hashes its title with this index to order
 * entries.
 */
package au.net.dorledor.cinemasign;

public final class IndexedCatalogEntry {
    public final MovieInfo key;
    public final int index;

    public IndexedCatalogEntry(MovieInfo key, int index) {
        this.index = index;
        this.key = key;
    }
}
