package au.net.dorledor.cinemasign;

// One downloaded SECUTIX catalogue with the credential key and setup timestamp it was read for.
public final class CatalogCache {
    public final long createdAt;
    public final String key;
    public final String setupUpdate;
    public final String catalogXml;

    public CatalogCache(long createdAt, String key, String setupUpdate, String catalogXml) {
        this.createdAt = createdAt;
        this.key = key;
        this.setupUpdate = setupUpdate;
        this.catalogXml = catalogXml;
    }
}
