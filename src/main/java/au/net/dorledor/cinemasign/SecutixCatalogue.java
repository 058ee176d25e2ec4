/*
 * Imports a screening schedule from a remote catalogue SOAP service. importCatalogue checks the
 * settings, asks callCatalogService for the last setup timestamp, then either downloads the
 * detailed catalogue (limited per URL and re-checked against that timestamp) or reuses the static
 * cache, and hands the XML text to convertCatalogue. convertCatalogue walks seasons, products, the
 * event and its performances, keeping sellable approved single-ticket products and sessions in
 * approved spaces, and builds film entries through ScheduleFeeds. The helpers enforce a strict
 * shape: single fields, unqualified children, no nil records, known states and positive 64-bit
 * ids.
 */
package au.net.dorledor.cinemasign;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

public abstract class SecutixCatalogue {
    /**
     * Last downloaded catalogue XML with the credential key, setup timestamp and creation time it
     * was fetched under; importCatalogue replaces it after a download passes conversion and the
     * setup re-check.
     */
    public static CatalogCache cache;
    /**
     * A state outside this set makes isSellable throw instead of marking the record unsellable; of
     * these, RUNNING and SUSPENDED can be sellable.
     */
    public static final java.util.HashSet<String> KNOWN_STATES = new java.util.HashSet<>(Arrays.asList(
            "PREPARING", "VALIDATED", "RUNNING",
            "SUSPENDED", "CANCELED", "CLOSED", "CANCELED_CLOSED"));
    /**
     * An empty additionalState is allowed, but any non-empty value must be listed here; CANCELED
     * and MOVED_OR_POSTPONED make a running or suspended record unsellable.
     */
    public static final java.util.HashSet<String> KNOWN_ADDITIONAL_STATES = new java.util.HashSet<>(Arrays.asList(
            "SOON_ON_SALE", "ON_SALE", "TEMPORARY_UNAVAILABLE",
            "SALES_ENDED", "CANCELED", "MOVED_OR_POSTPONED",
            "TOO_LATE_FOR_SHIPPING", "ONLY_AVAI_AT_BOXOFFICE", "SOLD_OUT"));
    /**
     * Maps endpoint URL to the millisecond time of its last full catalogue request;
     * importCatalogue uses it to allow one full download per URL per ten minutes.
     */
    public static final java.util.HashMap<String, Long> fullCatalogueRequests = new java.util.HashMap<>();
    /**
     * Builds a SOAP 1.1 envelope with a username token, posts it, and unwraps the single
     * operation-plus-Response element to its responseName child. A success status returns that
     * child, in_progress repeats the call carrying the returned request id, and any other status
     * throws.
     */
    public static Element callCatalogService(String url, String username, String password, String operation, String body, String responseName, ProgrammeResult programmeResult) throws java.io.IOException, InterruptedException, javax.xml.parsers.ParserConfigurationException, org.xml.sax.SAXException {
        java.util.HashMap<String, String> headers = new java.util.HashMap<>();
        headers.put("Accept", "text/xml");
        headers.put("SOAPAction", "\"\"");
        // Empty on the first attempt, so no requestId element is sent; later attempts carry the id
        // the service handed back.
        String requestId = "";
        int attempt = 0;
        // An "in_progress" answer is polled up to four times, 30 s apart, with the returned request id.
        while (attempt < 4) {
            // Username and password are XML-escaped, while operation and body go into the envelope
            // unescaped, as markup.
            StringBuilder envelope = new StringBuilder()
                    .append("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:v=\"http://v1_33.CatalogService.service.secutix.com\" xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\"><S:Header><wsse:Security S:mustUnderstand=\"1\"><wsse:UsernameToken><wsse:Username>")
                    .append(escapeXml(username))
                    .append("</wsse:Username><wsse:Password>")
                    .append(escapeXml(password))
                    .append("</wsse:Password></wsse:UsernameToken></wsse:Security></S:Header><S:Body><v:")
                    .append(operation)
                    .append(">")
                    .append(requestId.isEmpty() ? "" : TextJsonHelpers.concat3("<requestId>", requestId, "</requestId>"))
                    .append(body)
                    .append("</v:")
                    .append(operation)
                    .append("></S:Body></S:Envelope>");
            String xmlResponse = ScheduleFeeds.requestSchedule(url, headers, envelope.toString(), "text/xml; charset=utf-8", false, 45_000);
            // parseXml refuses DOCTYPE and ENTITY text first and parses namespace-aware, which the
            // namespace checks below depend on.
            Element root = parseXml(xmlResponse);
            String envelopeNs = root.getNamespaceURI();
            // The root must be an Envelope in the SOAP 1.1 namespace; a SOAP 1.2 reply or bare XML
            // is refused here.
            if (!"http://schemas.xmlsoap.org/soap/envelope/".equals(envelopeNs) || !"Envelope".equals(root.getLocalName())) {
                throw new IllegalArgumentException("Expected a SECUTIX SOAP 1.1 response.");
            }
            Element soapBody = null;
            // Every child is scanned, so a second Body is detected instead of the first being used
            // silently.
            for (Element child : getChildElements(root)) {
                if ("Body".equals(child.getLocalName()) && "http://schemas.xmlsoap.org/soap/envelope/".equals(child.getNamespaceURI())) {
                    if (soapBody != null) {
                        throw new IllegalArgumentException("Repeated SECUTIX SOAP body.");
                    }
                    soapBody = child;
                }
            }
            if (soapBody == null) {
                throw new IllegalArgumentException("Missing SECUTIX SOAP body.");
            }
            java.util.ArrayList<Element> responseList = getChildElements(soapBody);
            // Exactly one child in the service namespace named operation plus Response, for
            // example getLastSetupUpdateResponse for getLastSetupUpdate; a Fault element fails
            // this test and surfaces as IllegalStateException.
            if (responseList.size() != 1 || !"http://v1_33.CatalogService.service.secutix.com".equals(responseList.get(0).getNamespaceURI()) || !(operation + "Response").equals(responseList.get(0).getLocalName())) {
                throw new IllegalStateException("SECUTIX returned a SOAP fault or unexpected method response.");
            }
            Element result = getSingleChild(responseList.get(0), responseName, true);
            String statusCode = getScalarText(result, "statusCode", true);
            // With success, a missing requestState counts as complete because getScalarText
            // returns an empty string for an absent optional field; any present value other than
            // DONE throws.
            if ("success".equals(statusCode)) {
                String requestState = getScalarText(result, "requestState", false);
                if (!requestState.isEmpty() && !"DONE".equals(requestState)) {
                    throw new IllegalStateException("SECUTIX catalogue is incomplete.");
                }
                return result;
            }
            if (!"in_progress".equals(statusCode)) {
                throw new IllegalStateException("SECUTIX rejected the catalogue request. Check account scope and permissions.");
            }
            String returnedId = getScalarText(result, "requestId", true);
            // The id must be 1 to 10 digits and fit an int, so 2147483648 is refused; once an id
            // is held, every later reply must return that same id.
            if (!returnedId.matches("[0-9]{1,10}") || Long.parseLong(returnedId) > Integer.MAX_VALUE || !requestId.isEmpty() && !requestId.equals(returnedId)) {
                throw new IllegalStateException("Invalid SECUTIX asynchronous request identity.");
            }
            // The pause is skipped after the fourth call, so at most three 30 s waits, 90 s plus
            // request time, pass before the loop ends and throws.
            if (attempt < 3) {
                Thread.sleep(30_000L);
            }
            attempt++;
            // Assigned after the identity check, so calls after the first send this id and the
            // check above ties each later reply to it.
            requestId = returnedId;
        }
        throw new IllegalStateException("SECUTIX catalogue is still being prepared. Retry later; the current schedule is retained.");
    }
    /**
     * More than one match always throws. No match throws only when required is true, and
     * otherwise gives null.
     */
    public static Element getSingleChild(Element parent, String name, boolean required) {
        java.util.ArrayList<Element> matches = getChildrenNamed(parent, name);
        // An absent optional field falls through to return null, which getScalarText and
        // getLocalizedText turn into an empty string.
        if (matches.size() > 1 || required && matches.isEmpty()) {
            throw new IllegalArgumentException(TextJsonHelpers.concat3("SECUTIX has a missing or repeated ", name, " field."));
        }
        return matches.isEmpty() ? null : matches.get(0);
    }
    /**
     * Returns direct element children whose local name equals name, in document order. Any direct
     * child with a non-empty namespace throws even when its name differs, and a matching child
     * marked xsi:nil as true or 1 throws too.
     */
    public static java.util.ArrayList<Element> getChildrenNamed(Element parent, String name) {
        java.util.ArrayList<Element> children = new java.util.ArrayList<>();
        for (Element child : getChildElements(parent)) {
            if (child.getNamespaceURI() != null && !child.getNamespaceURI().isEmpty()) {
                throw new IllegalArgumentException("Unexpected SECUTIX catalogue namespace.");
            }
            if (name.equals(child.getLocalName())) {
                String nil = child.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil");
                if ("true".equals(nil) || "1".equals(nil)) {
                    throw new IllegalArgumentException("SECUTIX contains a nil catalogue record.");
                }
                children.add(child);
            }
        }
        return children;
    }
    /**
     * Accepts yyyy-MM-ddTHH:mm:ss with an optional fraction of 1 to 9 digits and an optional Z or
     * ±HH:MM offset of at most ±14:00. A value with an offset is formatted as it is; one without
     * is read in zone timeZone.
     */
    public static String parseStartTime(String value, String timeZone) {
        // The offset part admits +00:00 to +13:59 and exactly +14:00, so +14:01 and +15:00 fail,
        // as does a fraction longer than nine digits.
        if (!value.matches("[0-9]{4}-[0-9]{2}-" +
                "[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(\\.[0-9]{1,9})?(Z|[+-](0[0-9]|1[0-3]):[0-5][0-9]|[+-]14:00)?")) {
            throw new IllegalArgumentException("Invalid SECUTIX dated performance.");
        }
        // Removes the fraction, so .5 and .123456789 both vanish; the date and time parts hold no
        // dot, so the first dot-digit run is always the fraction.
        value = value.replaceFirst("\\.([0-9]{1,9})", "");
        return value.endsWith("Z") || value.matches(".*[+-][0-9]{2}:[0-9]{2}$") ? ScheduleFeeds.formatTimestamp(value) : ScheduleFeeds.normalizeSessionDateTime(value, "yyyy-MM-dd'T'HH:mm:ss", ScheduleFeeds.findTimeZone(timeZone));
    }
    /**
     * Keeps only Element nodes among the direct children, skipping text, whitespace and comments,
     * so indentation does not count; getScalarText uses an empty result to confirm a field is a
     * leaf.
     */
    public static java.util.ArrayList<Element> getChildElements(Element parent) {
        java.util.ArrayList<Element> children = new java.util.ArrayList<>();
        for (org.w3c.dom.Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                children.add((Element) node);
            }
        }
        return children;
    }
    public static void validateEndpoint(String url) throws java.net.MalformedURLException {
        java.net.URL endpoint = new java.net.URL(url);
        boolean isLocal = "127.0.0.1".equals(endpoint.getHost()) || "localhost".equals(endpoint.getHost());
        if ((!"https".equals(endpoint.getProtocol()) && (!isLocal || !"http".equals(endpoint.getProtocol()))) || endpoint.getUserInfo() != null || endpoint.getQuery() != null || endpoint.getRef() != null || !"/tnseb/external-remoting/com.secutix.service.realtime.catalog.v1_33.CatalogService.webservice".equals(endpoint.getPath())) {
            throw new IllegalArgumentException("Enter the HTTPS SECUTIX CatalogService 1.33 SOAP endpoint, without a WSDL query or credentials in the URL.");
        }
    }
    /**
     * Ampersand is replaced first so the entities added by the later replacements are not escaped
     * again; < becomes &lt;, not &amp;lt;.
     */
    public static String escapeXml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
    /**
     * Reads and validates the record's required id, then adds it to the caller's set; a repeat, or
     * the set growing past limit, throws, so limit caps that record kind across the whole
     * catalogue.
     */
    public static String readUniqueId(java.util.HashSet<String> ids, Element element, String kind, int limit) {
        String id = getScalarText(element, "id", true);
        validateId(id);
        if (!ids.add(id) || ids.size() > limit) {
            throw new IllegalArgumentException(TextJsonHelpers.concat3("Repeated or excessive SECUTIX ", kind, " identities."));
        }
        return id;
    }
    public static java.util.HashSet<String> parseIdList(String list) {
        java.util.HashSet<String> ids = new java.util.HashSet<>();
        // Splitting with limit -1 keeps empty pieces, so a trailing comma as in 12,34, yields an
        // empty id that validateId rejects; spaces around each id are trimmed.
        for (String id : list.split(",", -1)) {
            id = id.trim();
            validateId(id);
            if (!ids.add(id)) {
                throw new IllegalArgumentException("Repeated SECUTIX approved identifier.");
            }
        }
        // Checked after the loop, so an oversized list is fully validated before being refused.
        if (ids.size() > 10_000) {
            throw new IllegalArgumentException("Too many approved SECUTIX identifiers.");
        }
        return ids;
    }
    /**
     * Returns the converted schedule JSON text. Every setting is checked before any network call,
     * and the method is static synchronized, so concurrent imports run one at a time over the
     * shared cache and request map.
     */
    public static synchronized String importCatalogue(JSONObject settings, String overridesJson, ProgrammeResult result, ProgrammeResult otherResult) throws java.io.IOException, InterruptedException, java.security.NoSuchAlgorithmException, javax.xml.parsers.ParserConfigurationException, javax.xml.transform.TransformerException, JSONException, org.xml.sax.SAXException {
        String url = settings.getString("url").trim();
        String username = settings.getString("username").trim();
        // Unlike the other fields the password is not trimmed, so surrounding spaces are sent as
        // part of it.
        String password = settings.getString("password");
        validateEndpoint(url);
        if (username.isEmpty() || password.isEmpty()) {
            throw new IllegalArgumentException("Enter your SECUTIX read-only sales-channel account and password.");
        }
        java.util.HashSet<String> products = parseIdList(settings.getString("productIds"));
        java.util.HashSet<String> spaces = parseIdList(settings.getString("spaceIds"));
        String language = settings.getString("language").trim();
        String timeZone = settings.getString("timezone");
        if (!language.matches("[a-z]{2}")) {
            throw new IllegalArgumentException("Enter a two-letter SECUTIX language code.");
        }
        ScheduleFeeds.findTimeZone(timeZone);
        // The key covers url, username and password, so changing any of them makes the cached
        // catalogue unusable; the JSON array form keeps the three values apart.
        String cacheKey = ScheduleFeeds.hashedCredentialKey("SECUTIX (S-360 Catalogue)", new JSONArray().put(url).put(username).put(password).toString(), "cache");
        // The setup timestamp is fetched first; an unchanged value, the same credential key and a
        // cache younger than a day let the full download be skipped.
        Element setup = callCatalogService(url, username, password, "getLastSetupUpdate", "",
                "LastSetupUpdateResult", result);
        String setupUpdate = getScalarText(setup, "lastSetupUpdate", true);
        // Parsed only to check its format; the raw string is what gets compared and cached.
        parseStartTime(setupUpdate, timeZone);
        String catalogXml;
        // A negative age means the clock moved back since caching, which also forces a refresh; 86
        // 400 000 ms is 24 hours.
        if (cache == null || !cache.key.equals(cacheKey) || !cache.setupUpdate.equals(setupUpdate)
                || System.currentTimeMillis() - cache.createdAt < 0L
                || System.currentTimeMillis() - cache.createdAt >= 86_400_000L) {
            long now = System.currentTimeMillis();
            Long previous = fullCatalogueRequests.get(url);
            // The 600 000 ms (ten-minute) limit is checked before the new time is recorded, so a
            // refused attempt does not extend the wait.
            if (previous != null && now - previous < 600_000L) {
                throw new IllegalStateException("SECUTIX full catalogue requests are limited to one per ten minutes. Retry later.");
            }
            // Expired entries are pruned first, so the 256-endpoint cap counts only URLs requested
            // within the last ten minutes.
            Iterator<java.util.Map.Entry<String, Long>> iterator = fullCatalogueRequests.entrySet().iterator();
            while (iterator.hasNext()) if (now - iterator.next().getValue() >= 600_000L) iterator.remove();
            if (fullCatalogueRequests.size() >= 256) {
                throw new IllegalStateException("Too many active SECUTIX endpoints. Retry later.");
            }
            // Recorded before the download, so a failed catalogue call still counts against the
            // ten-minute limit.
            fullCatalogueRequests.put(url, now);
            Element catalog = callCatalogService(url, username, password, "getCatalogDetailed",
                    "<scope>EXTENDED</scope>", "CatalogResultDetailed", result);
            // The result element is serialised back to text so the cache stores a string and
            // convertCatalogue parses the same form on a fresh download and on a cache hit.
            javax.xml.transform.Transformer transformer = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
            java.io.StringWriter stringWriter = new java.io.StringWriter();
            transformer.transform(new javax.xml.transform.dom.DOMSource(catalog),
                    new javax.xml.transform.stream.StreamResult(stringWriter));
            catalogXml = stringWriter.toString();
            // A trial conversion before caching: a catalogue that fails validation throws here and
            // never replaces the cache; the output is discarded.
            convertCatalogue(catalogXml, url + "|" + username, products, spaces, language, timeZone, overridesJson);
            // The setup timestamp is read again; if it moved during the download the catalogue may
            // mix two setups, so the import throws and no cache is written.
            setup = callCatalogService(url, username, password, "getLastSetupUpdate", "",
                    "LastSetupUpdateResult", result);
            String newSetupUpdate = getScalarText(setup, "lastSetupUpdate", true);
            parseStartTime(newSetupUpdate, timeZone);
            if (!setupUpdate.equals(newSetupUpdate)) {
                throw new IllegalStateException("SECUTIX catalogue changed during download. Retry the import.");
            }
            cache = new CatalogCache(System.currentTimeMillis(), cacheKey, setupUpdate, catalogXml);
        } else {
            catalogXml = cache.catalogXml;
        }
        // Both paths convert with the current settings, so changed approved ids, language,
        // timezone or overrides take effect even on a cache hit.
        return convertCatalogue(catalogXml, url + "|" + username, products, spaces, language, timeZone, overridesJson);
    }
    /**
     * Accepts 1 to 19 digits with no leading zero; 19-digit values are compared as strings with
     * Long.MAX_VALUE, which is numeric order at equal length, so 9223372036854775808 is refused.
     */
    public static void validateId(String id) {
        if (!id.matches("[1-9][0-9]{0,18}")
                || id.length() == 19 && id.compareTo("9223372036854775807") > 0) {
            throw new IllegalArgumentException("SECUTIX IDs must be positive 64-bit integers.");
        }
    }
    /**
     * Builds one film entry per approved, sellable SINGLE_ENTRY SIMPLE_TICKET product, with a
     * session for each sellable PERFORMANCE in an approved space, then applies overridesJson.
     * scope joins url and username and feeds each film's key together with the product id.
     */
    public static String convertCatalogue(String xml, String scope, java.util.HashSet<String> productIds, java.util.HashSet<String> approvedSpaces, String locale, String timeZone, String overridesJson) throws java.io.IOException, java.security.NoSuchAlgorithmException, javax.xml.parsers.ParserConfigurationException, JSONException, org.xml.sax.SAXException {
        if (productIds.isEmpty() || approvedSpaces.isEmpty()) {
            throw new IllegalArgumentException("Approve the SECUTIX screening product and physical space IDs first.");
        }
        Element root = parseXml(xml);
        // The root must be unqualified, matching what importCatalogue serialises, since
        // getChildrenNamed already refused a namespaced result child.
        if (!"CatalogResultDetailed".equals(root.getLocalName()) || root.getNamespaceURI() != null && !root.getNamespaceURI().isEmpty()) {
            throw new IllegalArgumentException("Expected a typed SECUTIX catalogue result.");
        }
        if (!"success".equals(getScalarText(root, "statusCode", true))) {
            throw new IllegalArgumentException("SECUTIX catalogue request did not succeed.");
        }
        String requestState = getScalarText(root, "requestState", false);
        if (!requestState.isEmpty() && !"DONE".equals(requestState)) {
            throw new IllegalArgumentException("SECUTIX catalogue is incomplete.");
        }
        Element catalog = getSingleChild(root, "catalogData", true);
        JSONArray entries = new JSONArray();
        // The id sets span the whole catalogue, so a product or performance id repeated under
        // another season or event still throws.
        java.util.HashSet<String> seasonIds = new java.util.HashSet<>();
        java.util.HashSet<String> productIdsSeen = new java.util.HashSet<>();
        java.util.HashSet<String> performanceIds = new java.util.HashSet<>();
        for (Element season : getChildrenNamed(catalog, "seasons")) {
            // Each season's id and state are checked before its products, so an unknown state
            // throws even in a season that is later skipped.
            readUniqueId(seasonIds, season, "season", 500);
            boolean seasonSales = isSellable(season);
            for (Element product : getChildrenNamed(season, "products")) {
                // Products are id- and state-checked before the approval filter, so unapproved
                // products still count toward the 10 000 limit and can fail the import.
                String productId = readUniqueId(productIdsSeen, product, "product", 10_000);
                boolean productSales = isSellable(product);
                boolean approved = productIds.contains(productId);
                if (!seasonSales || !productSales || !approved) continue;
                // productFamilyType must be present; the subtype is read only when the type is
                // SINGLE_ENTRY, and other families are skipped without error.
                if ("SINGLE_ENTRY".equals(getScalarText(product, "productFamilyType", true)) && "SIMPLE_TICKET".equals(getScalarText(product, "productFamilySubType", true))) {
                    Element event = getSingleChild(product, "event", true);
                    String displayName = getLocalizedText(product, "externalName", locale);
                    JSONObject entry = ScheduleFeeds.createScheduleFilm(
                            ScheduleFeeds.hashedCredentialKey("SECUTIX (S-360 Catalogue)", scope, productId),
                            displayName);
                    entry.put("synopsis", getLocalizedText(product, "externalDescription", locale));
                    // The image falls back from xlarge to large to medium.
                    String image = getScalarText(product, "xlargeImageUrl", false);
                    if (image.isEmpty()) {
                        image = getScalarText(product, "largeImageUrl", false);
                    }
                    if (image.isEmpty()) {
                        image = getScalarText(product, "mediumImageUrl", false);
                    }
                    entry.put("poster_url", ScheduleFeeds.filterHttpUrl(image))
                            .put("source_external_url", ScheduleFeeds.filterHttpUrl(getScalarText(product, "detailURL", false)));
                    // Every performance is id-checked before the sellability test, so unsellable
                    // ones still count toward the 10 000 limit.
                    for (Element performance : getChildrenNamed(event, "performances")) {
                        String performanceId = readUniqueId(performanceIds, performance, "performance", 10_000);
                        if (!isSellable(performance)) continue;
                        String type = getScalarText(performance, "performanceType", true);
                        // VISIT, MATCH and PARKING are accepted but add no session; any unlisted
                        // type fails the whole import.
                        if (!java.util.Arrays.asList("PERFORMANCE", "VISIT", "MATCH", "PARKING").contains(type)) {
                            throw new IllegalArgumentException("Unknown SECUTIX performance type.");
                        }
                        if ("PERFORMANCE".equals(type)) {
                            String spaceId = getScalarText(performance, "spaceId", true);
                            validateId(spaceId);
                            if (approvedSpaces.contains(spaceId)) {
                                // The start is parsed only for approved spaces, so a malformed
                                // time elsewhere does not fail the import.
                                String start = parseStartTime(getScalarText(performance, "start", true), timeZone);
                                String space = getLocalizedText(performance, "spaceExternalName", locale);
                                // A missing or empty localised name falls back to a label built
                                // from the space id.
                                if (space.isEmpty()) {
                                    space = "Space " + spaceId;
                                }
                                ScheduleFeeds.addSession(start, performanceId, space,
                                        getScalarText(product, "detailURL", false), entry);
                                // After addSession, the last element of session_details gets the
                                // space id, product id and raw additional state.
                                entry.getJSONArray("session_details")
                                        .getJSONObject(entry.getJSONArray("session_details")
                                                .length() - 1)
                                        .put("source_space_id", spaceId)
                                        .put("source_product_id", productId)
                                        .put("source_additional_state", getScalarText(performance, "additionalState", false));
                            }
                        }
                    }
                    // An approved product is kept even when none of its performances yields a
                    // session.
                    entries.put(entry);
                }
            }
        }
        // The entries and overridesJson go through buildOverriddenSchedule, whose result both
        // importCatalogue paths return.
        return ScheduleFeeds.buildOverriddenSchedule("SECUTIX (S-360 Catalogue)", entries, overridesJson, false);
    }
    /**
     * Throws on an unknown state or a non-empty unknown additionalState. Sellable means RUNNING or
     * SUSPENDED with additionalState neither CANCELED nor MOVED_OR_POSTPONED; RUNNING with
     * SOLD_OUT is sellable, CLOSED is not.
     */
    public static boolean isSellable(Element element) {
        boolean sellable = true;
        String state = getScalarText(element, "state", true);
        String additionalState = getScalarText(element, "additionalState", false);
        if (!KNOWN_STATES.contains(state) || !additionalState.isEmpty() && !KNOWN_ADDITIONAL_STATES.contains(additionalState)) {
            throw new IllegalArgumentException("Unknown SECUTIX catalogue state.");
        }
        if ("RUNNING".equals(state) || "SUSPENDED".equals(state)) {
            if ("CANCELED".equals(additionalState) || "MOVED_OR_POSTPONED".equals(additionalState)) {
                sellable = false;
            }
        } else {
            sellable = false;
        }
        return sellable;
    }
    /**
     * An absent optional field gives an empty string and a field with element children throws; the
     * text is trimmed, and a required field that trims to empty throws, so required values are
     * never blank.
     */
    public static String getScalarText(Element parent, String name, boolean required) {
        Element field = getSingleChild(parent, name, required);
        if (field == null) {
            return "";
        }
        if (!getChildElements(field).isEmpty()) throw new IllegalArgumentException("Invalid SECUTIX scalar field.");
        String text = field.getTextContent().trim();
        if (required && text.isEmpty()) {
            throw new IllegalArgumentException(TextJsonHelpers.concat3("Missing SECUTIX ", name, "."));
        }
        return text;
    }
    /**
     * Returns an empty string when the field is absent; otherwise returns the text whose locale
     * equals localeCode ignoring case, falling back to the first non-empty translation. With de
     * then en and localeCode en, the en text wins unless it is empty, when the de text is
     * returned.
     */
    public static String getLocalizedText(Element parent, String name, String localeCode) {
        Element value = getSingleChild(parent, name, false);
        if (value == null) {
            return "";
        }
        java.util.HashSet<String> locales = new java.util.HashSet<>();
        String match = "";
        String preferred = "";
        for (Element translation : getChildrenNamed(value, "translations")) {
            String locale = getScalarText(translation, "locale", true);
            String text = getScalarText(translation, "value", false);
            // Uniqueness is case-sensitive, so en and EN both pass, and the later one wins at the
            // preferred check.
            if (!locale.matches("[a-zA-Z]{2}") || !locales.add(locale)) {
                throw new IllegalArgumentException("Invalid SECUTIX catalogue translation.");
            }
            if (match.isEmpty()) {
                match = text;
            }
            if (localeCode.equalsIgnoreCase(locale)) {
                preferred = text;
            }
        }
        return preferred.isEmpty() ? match : preferred;
    }
    /**
     * Refuses text containing DOCTYPE or ENTITY declarations, checked case-insensitively, before
     * the parser sees it; namespace awareness makes getLocalName and getNamespaceURI return the
     * values the checks elsewhere compare.
     */
    public static Element parseXml(String xml) throws java.io.IOException, javax.xml.parsers.ParserConfigurationException, org.xml.sax.SAXException {
        String upperCased = xml.toUpperCase(java.util.Locale.US);
        if (upperCased.contains("<!DOCTYPE") || upperCased.contains("<!ENTITY")) {
            throw new IllegalArgumentException("SECUTIX XML must not contain DTD or entity declarations.");
        }
        javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(xml))).getDocumentElement();
    }
}
