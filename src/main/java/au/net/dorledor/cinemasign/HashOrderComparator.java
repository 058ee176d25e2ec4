package au.net.dorledor.cinemasign;

import java.util.Comparator;

public final class HashOrderComparator implements Comparator {
    public final AppSettings owner;
    public final String prefix;

    public HashOrderComparator(AppSettings owner, String prefix) {
        this.prefix = prefix;
        this.owner = owner;
    }

    @Override
    public final int compare(Object first, Object second) {
        IndexedCatalogEntry a = (IndexedCatalogEntry) first;
        IndexedCatalogEntry b = (IndexedCatalogEntry) second;
        int firstHash = AppSettings.fnvHash(prefix + a.key.title + "\u0000" + a.index);
        int secondHash = AppSettings.fnvHash(prefix + b.key.title + "\u0000" + b.index);
        int order = Integer.compare(firstHash, secondHash);
        return order == 0 ? a.key.title.compareTo(b.key.title) : order;
    }
}
