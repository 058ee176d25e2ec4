/*
 * Static helpers that build strings and JSONObjects in a single expression.
 */
package au.net.dorledor.cinemasign;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TextJsonHelpers {
    /**
     * new StringBuilder(a) throws on a null a, while a null b or c is appended as the text "null".
     */
    public static String concat3(String a, String b, String c) { return new StringBuilder(a).append(b).append(c).toString(); }
    public static StringBuilder startBuilder(String a, String b) { return new StringBuilder().append(a).append(b); }

    public static JSONObject singleJson(String k, String v) throws JSONException { return new JSONObject().put(k, v); }
    public static JSONObject pairJson(String k1, String v1, String k2, String v2) throws JSONException { return new JSONObject().put(k1, v1).put(k2, v2); }
    /**
     * Changes and returns the given root. urlKey is set to the default settings for providerValue,
     * and tokenKey to tokenValue; providerValue itself is not stored.
     */
    public static JSONObject encodedPairJson(String providerValue,
                                             String urlKey, String tokenKey, String tokenValue, JSONObject root) throws JSONException {
        return root.put(urlKey, TicketingProviderAdapters.defaultProviderSettings(providerValue)).put(tokenKey, tokenValue);
    }

}
