// Part of the stand-in server (see StubServer): its data, loaded from data.json, and the ad, user
// and dealer objects it renders in the shapes the app reads, with the ad filter the app sends
// (conditions, ranges, "in", sorting, paging with a timestamp).
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {
    static final Object NULL = JSONObject.NULL;
    private static final Pattern YOUTUBE = Pattern.compile("^(?:https?://)?(?:www\\.|m\\.)?(?:youtube\\.com/"
            + "(?:watch\\?(?:.*&)?v=|embed/|shorts/|v/)|youtu\\.be/)([A-Za-z0-9_-]{11})(?:[?&#/].*)?$");
    private static final String[] UNTIL = {"vipped_until", "topped_until", "colored_until", "autoup_until", "urgent_until"};
    private static final String[] DAYS = {"vip_days", "top_days", "color_days", "autoup_days", "urgent_days"};

    final String base;
    final JSONObject data;
    final JSONObject dict;
    final Map<Integer, JSONObject> users = new LinkedHashMap<>();
    final Map<Integer, JSONObject> dealers = new LinkedHashMap<>();
    final Map<Integer, JSONObject> ads = new LinkedHashMap<>();
    final List<JSONObject> comments = new ArrayList<>();
    final List<JSONObject> notifications = new ArrayList<>();
    final List<JSONObject> transactions = new ArrayList<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    final Map<Integer, JSONObject> categories = new LinkedHashMap<>();
    private final Map<Integer, Integer> parents = new HashMap<>();
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private int seq = 1000;

    Store(String base) throws IOException, JSONException {
        this.base = base;
        try (InputStream in = StubServer.resource("data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        dict = data.getJSONObject("dictionary");
        indexCategories(dict.getJSONArray("category"), 0);
        long now = now();
        for (JSONObject u : objects(data.getJSONArray("users"))) users.put(u.getInt("id"), u);
        for (JSONObject d : objects(data.getJSONArray("dealers"))) dealers.put(d.getInt("id"), d);
        // Seed times are relative (hours ago, days left), so the data stays current whenever it loads.
        for (JSONObject a : objects(data.getJSONArray("ads"))) {
            a.put("created_at", date(now - a.getLong("age_hours") * 3600));
            a.put("upped_at", date(now - a.optLong("upped_hours", a.getLong("age_hours")) * 3600));
            for (int i = 0; i < UNTIL.length; i++) {
                a.put(UNTIL[i], a.has(DAYS[i]) ? date(now + a.getLong(DAYS[i]) * 86400) : NULL);
            }
            ads.put(a.getInt("id"), a);
        }
        for (String list : new String[]{"comments", "notifications", "transactions"}) {
            for (JSONObject o : objects(data.getJSONArray(list))) {
                o.put("created_at", date(now - o.getLong("age_hours") * 3600));
                (list.equals("comments") ? comments : list.equals("notifications") ? notifications : transactions).add(o);
            }
        }
    }

    int nextId() {
        return ++seq;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    String date(long seconds) {
        return format.format(new java.util.Date(seconds * 1000));
    }

    long time(Object date) {
        try {
            return date instanceof String ? format.parse((String) date).getTime() / 1000 : 0;
        } catch (ParseException e) {
            return 0;
        }
    }

    boolean running(JSONObject ad, String until) {
        return time(ad.opt(until)) > now();
    }

    static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    static boolean contains(JSONArray array, Object value) {
        for (int i = 0; i < array.length(); i++) {
            if (same(array.opt(i), value)) return true;
        }
        return false;
    }

    static void remove(JSONArray array, Object value) {
        for (int i = array.length() - 1; i >= 0; i--) {
            if (same(array.opt(i), value)) array.remove(i);
        }
    }

    // ---- dictionary ----

    private void indexCategories(JSONArray list, int parent) throws JSONException {
        for (JSONObject c : objects(list)) {
            categories.put(c.getInt("id"), c);
            parents.put(c.getInt("id"), parent);
            if (c.has("children")) indexCategories(c.getJSONArray("children"), c.getInt("id"));
        }
    }

    JSONObject category(int id) {
        return categories.get(id);
    }

    boolean isLeaf(int id) {
        JSONObject c = categories.get(id);
        return c != null && (!c.has("children") || c.optJSONArray("children").length() == 0);
    }

    JSONObject field(int id) throws JSONException {
        for (JSONObject f : objects(dict.getJSONArray("field"))) {
            if (f.getInt("id") == id) return f;
        }
        return null;
    }

    JSONObject byId(String list, String key, Object id) throws JSONException {
        for (JSONObject o : objects(dict.getJSONArray(list))) {
            if (same(o.opt(key), id)) return o;
        }
        return null;
    }

    JSONObject product(int id) throws JSONException {
        for (JSONObject o : objects(dict.getJSONObject("products").getJSONObject("data").getJSONArray("list"))) {
            if (o.getInt("id") == id) return o;
        }
        return null;
    }

    int defaultCurrency() throws JSONException {
        JSONObject c = byId("currency", "is_default", 1);
        return c == null ? 1 : c.getInt("id");
    }

    /** The town, district or micro-district with this id inside the given parent object. */
    static JSONObject child(JSONObject parent, String list, Object id) throws JSONException {
        if (parent == null || !parent.has(list)) return null;
        for (JSONObject o : objects(parent.getJSONArray(list))) {
            if (same(o.get("id"), id)) return o;
        }
        return null;
    }

    // ---- users and dealers ----

    JSONObject userByHash(String hash) {
        for (JSONObject u : users.values()) {
            if (u.optString("hash").equals(hash)) return u;
        }
        return null;
    }

    JSONObject dealerOf(JSONObject user) throws JSONException {
        for (JSONObject d : dealers.values()) {
            if (user != null && d.getInt("user_id") == user.getInt("id")) return d;
        }
        return null;
    }

    String media(Object file) {
        return file instanceof String && !((String) file).isEmpty() ? base + "/media/" + file : null;
    }

    String avatar(JSONObject user) {
        String url = user == null ? null : media(user.opt("image"));
        return url != null ? url : base + "/media/avatar.jpg";
    }

    List<JSONObject> followers(JSONObject user) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject u : users.values()) {
            if (contains(u.getJSONArray("following"), user.getInt("id"))) list.add(u);
        }
        return list;
    }

    boolean follows(JSONObject viewer, JSONObject user) throws JSONException {
        return viewer != null && contains(viewer.getJSONArray("following"), user.getInt("id"));
    }

    List<JSONObject> adsOf(JSONObject user, boolean activeOnly) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject a : ads.values()) {
            if (a.getInt("user_id") == user.getInt("id") && (!activeOnly || a.getInt("status") == 1)) list.add(a);
        }
        return list;
    }

    JSONObject dealer(JSONObject d, JSONObject viewer, boolean detail) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"id", "user_id", "name", "slug", "description", "phones", "address", "email",
                "website", "instagram", "facebook", "youtube", "work_hours", "extra_settings"}) {
            o.put(k, d.has(k) ? d.get(k) : NULL);
        }
        o.put("logo_path", nz(media(d.opt("logo")))).put("banner_path", nz(media(d.opt("banner"))));
        if (detail) {
            JSONObject owner = users.get(d.getInt("user_id"));
            o.put("user_hash", owner.getString("hash")).put("ads_count", adsOf(owner, true).size())
                    .put("followers_count", followers(owner).size())
                    .put("following_count", owner.getJSONArray("following").length())
                    .put("is_following", follows(viewer, owner) ? 1 : 0);
            Set<Integer> used = new HashSet<>();
            for (JSONObject a : adsOf(owner, true)) used.add(a.getInt("category"));
            o.put("categories", tree(dict.getJSONArray("category"), used));
        }
        return o;
    }

    /** The dictionary's category tree cut down to the used categories, each with its parents. */
    private JSONArray tree(JSONArray list, Set<Integer> used) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject c : objects(list)) {
            JSONArray children = tree(c.has("children") ? c.getJSONArray("children") : new JSONArray(), used);
            if (children.length() > 0) out.put(new JSONObject(c.toString()).put("children", children));
            else if (used.contains(c.getInt("id"))) out.put(c);
        }
        return out;
    }

    /** A seller row of the following/followers lists. */
    JSONObject sellerRow(JSONObject u, JSONObject viewer, boolean withAds) throws JSONException {
        JSONObject o = new JSONObject().put("id", u.getInt("id")).put("user_hash", u.getString("hash"))
                .put("user_name", text(u.opt("name"))).put("user_image", avatar(u))
                .put("is_following", follows(viewer, u) ? 1 : 0);
        JSONObject d = dealerOf(u);
        if (d != null) {
            String logo = media(d.opt("logo"));
            o.put("dealer_id", d.getInt("id")).put("dealer_name", d.getString("name"))
                    .put("dealer_image", logo != null ? logo : avatar(u));
        }
        if (withAds) {
            List<JSONObject> own = sorted(adsOf(u, true), "upped_at", "desc", defaultCurrency());
            JSONArray list = new JSONArray();
            for (int i = 0; i < Math.min(10, own.size()); i++) list.put(ad(own.get(i), viewer));
            o.put("ads", new JSONObject().put("data", new JSONObject().put("count", own.size()).put("list", list)));
        }
        return o;
    }

    // ---- ads ----

    JSONObject adRef(String ref) {
        if (ref.matches("\\d+")) return ads.get(Integer.parseInt(ref));
        for (JSONObject a : ads.values()) {
            if (a.optString("slug").equals(ref)) return a;
        }
        return null;
    }

    JSONArray images(JSONObject a) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject img : objects(a.getJSONArray("images"))) {
            String url = media(img.getString("file"));
            list.put(new JSONObject().put("id", img.getInt("id")).put("thumb", url).put("square", url)
                    .put("medium", url).put("big", url));
        }
        return list;
    }

    /** The ad's price in another currency, through the currencies' rates (som per unit). */
    long price(JSONObject a, int currency) throws JSONException {
        JSONObject from = byId("currency", "id", a.getInt("currency_id"));
        JSONObject to = byId("currency", "id", currency);
        if (from == null || to == null) return a.optLong("price");
        return Math.round(a.optLong("price") * from.getDouble("rate") / to.getDouble("rate"));
    }

    List<JSONObject> commentsOf(int adId) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : comments) {
            if (c.getInt("ad_id") == adId) list.add(c);
        }
        return list;
    }

    /** The thumbnail of a YouTube video link, or null when the link is not one. */
    String thumbnail(String url) {
        Matcher m = YOUTUBE.matcher(url.trim());
        return m.matches() ? "https://img.youtube.com/vi/" + m.group(1) + "/0.jpg" : null;
    }

    /** One ad with every key the app reads; JSON null where empty. */
    JSONObject ad(JSONObject a, JSONObject viewer) throws JSONException {
        JSONObject owner = users.get(a.getInt("user_id"));
        JSONObject d = dealerOf(owner);
        int id = a.getInt("id");
        JSONArray prices = new JSONArray();
        for (JSONObject c : objects(dict.getJSONArray("currency"))) {
            prices.put(new JSONObject().put("id", c.getInt("id")).put("price", String.valueOf(price(a, c.getInt("id")))));
        }
        String video = text(a.opt("video_url"));
        int unread = 0;
        for (JSONObject c : commentsOf(id)) {
            if (c.getInt("is_read") == 0 && !same(c.opt("user_id"), a.get("user_id"))) unread++;
        }
        int favourites = 0;
        for (JSONObject u : users.values()) {
            if (contains(u.getJSONArray("favourites"), id)) favourites++;
        }
        JSONObject color = running(a, "colored_until") ? byId("ad_color", "id", a.opt("color")) : null;
        JSONObject o = new JSONObject().put("id", id).put("slug", a.getString("slug"))
                .put("category", a.getInt("category")).put("fields", a.optJSONObject("fields") != null ? a.getJSONObject("fields") : new JSONObject())
                .put("region", a.get("region")).put("town", a.get("town"))
                .put("district", nz(a.opt("district"))).put("micro_district", nz(a.opt("micro_district")))
                .put("created_at", a.get("created_at")).put("upped_at", a.get("upped_at"))
                .put("images", images(a)).put("video_url", video.isEmpty() ? NULL : video)
                .put("video_thumbnail", nz(thumbnail(video)))
                .put("prices", prices).put("currency_id", a.getInt("currency_id")).put("phones", a.getJSONArray("phones"))
                .put("user_id", owner.getInt("id")).put("user_name", text(owner.opt("name")))
                .put("user_image", avatar(owner)).put("user_hash", owner.getString("hash"))
                .put("counter", a.optInt("counter")).put("comment_count", commentsOf(id).size())
                .put("featured", running(a, "vipped_until") || running(a, "topped_until") ? 1 : 0)
                .put("latitude", nz(a.opt("latitude"))).put("longitude", nz(a.opt("longitude")))
                .put("title", a.getString("title")).put("description", nz(a.opt("description")))
                .put("is_favourite", viewer != null && contains(viewer.getJSONArray("favourites"), id) ? 1 : 0)
                .put("unread_count", unread).put("status", a.getInt("status"))
                .put("is_vip", running(a, "vipped_until") ? 1 : 0).put("vipped_until", a.get("vipped_until"))
                .put("ad_color", color == null ? NULL : color.get("color"))
                .put("ad_dark_color", color == null ? NULL : color.get("dark_color"))
                .put("colored_until", a.get("colored_until"))
                .put("is_autoup", running(a, "autoup_until") ? 1 : 0).put("autoup_until", a.get("autoup_until"))
                .put("is_urgent", running(a, "urgent_until") ? 1 : 0).put("urgent_until", a.get("urgent_until"))
                .put("is_top", running(a, "topped_until") ? 1 : 0).put("topped_until", a.get("topped_until"))
                .put("comment_allowed", a.optInt("comment_allowed", 1)).put("favourite_counter", favourites)
                .put("dealer_id", d == null ? NULL : d.get("id")).put("dealer_name", d == null ? NULL : d.get("name"))
                .put("dealer_image", d == null ? NULL : nz(media(d.opt("logo"))))
                .put("block_reason", nz(a.opt("block_reason")));
        return o;
    }

    /** A paged list of ads from the pool, after the request's filter, sort and timestamp. */
    JSONObject page(List<JSONObject> pool, Req r, JSONObject viewer) throws JSONException {
        JSONObject filter = new JSONObject();
        if (!r.s("filter").isEmpty()) {
            try {
                filter = new JSONObject(r.s("filter"));
            } catch (JSONException e) {
                throw new Api.Fail(400, "The search filter can't be read");
            }
        }
        JSONObject cur = filter.optJSONObject("currency");
        int currency = cur != null && cur.has("value") ? cur.optInt("value", defaultCurrency()) : defaultCurrency();
        long stamp = r.s("timestamp").matches("\\d+") ? Long.parseLong(r.s("timestamp")) : now();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject a : pool) {
            if (time(a.get("created_at")) <= stamp && matches(a, filter, currency)) found.add(a);
        }
        found = sorted(found, r.s("orderby"), r.s("sort"), currency);
        return slice(found, r, viewer, true).put("timestamp", String.valueOf(stamp));
    }

    /** {count, list} of one page (offset, limit) of the list; ads are rendered for the viewer. */
    JSONObject slice(List<JSONObject> list, Req r, JSONObject viewer, boolean areAds) throws JSONException {
        int offset = Math.max(0, r.i("offset", 0));
        int limit = Math.max(1, Math.min(100, r.i("limit", 20)));
        JSONArray out = new JSONArray();
        for (int i = offset; i < Math.min(list.size(), offset + limit); i++) {
            out.put(areAds ? ad(list.get(i), viewer) : list.get(i));
        }
        return new JSONObject().put("count", list.size()).put("list", out);
    }

    List<JSONObject> sorted(List<JSONObject> list, String key, String order, int currency) {
        Comparator<JSONObject> cmp = key.equals("price") ? Comparator.comparingLong(a -> {
            try {
                return price(a, currency);
            } catch (JSONException e) {
                return 0L;
            }
        }) : key.equals("counter") ? Comparator.comparingLong(a -> a.optLong("counter"))
                : Comparator.comparing(a -> a.optString(key.equals("created_at") ? key : "upped_at"));
        cmp = cmp.thenComparingInt(a -> a.optInt("id"));
        List<JSONObject> out = new ArrayList<>(list);
        out.sort(order.equalsIgnoreCase("asc") ? cmp : cmp.reversed());
        return out;
    }

    private boolean matches(JSONObject a, JSONObject filter, int currency) throws JSONException {
        for (String key : Req.keys(filter)) {
            if (key.equals("currency")) continue; // it names the currency of the price condition
            Object cond = filter.get(key);
            if (key.equals("search")) {
                String text = (text(a.opt("title")) + " " + text(a.opt("description"))).toLowerCase();
                for (String word : text(cond instanceof JSONObject ? ((JSONObject) cond).opt("value") : cond).toLowerCase().trim().split("\\s+")) {
                    if (!text.contains(word)) return false;
                }
                continue;
            }
            JSONArray all = cond instanceof JSONArray ? (JSONArray) cond : new JSONArray().put(cond);
            for (int i = 0; i < all.length(); i++) {
                JSONObject c = all.optJSONObject(i);
                if (c == null) throw new Api.Fail(400, "Bad condition for " + key);
                if (!test(value(a, key, currency), c.optString("operator", "="), c.opt("value"))) return false;
            }
        }
        return true;
    }

    private Object value(JSONObject a, String key, int currency) throws JSONException {
        switch (key) {
            case "price":
                return price(a, currency);
            case "is_private":
                return dealerOf(users.get(a.getInt("user_id"))) == null ? 1 : 0;
            case "is_urgent":
                return running(a, "urgent_until") ? 1 : 0;
            case "has_photo":
                return a.getJSONArray("images").length() > 0 ? 1 : 0;
            case "category": // the ad's category with all its parents, so a parent matches too
                JSONArray chain = new JSONArray();
                for (Integer c = a.getInt("category"); c != null && c != 0; c = parents.get(c)) chain.put(c);
                return chain;
            default:
                JSONObject fields = a.optJSONObject("fields");
                return key.startsWith("field_") ? (fields == null ? null : fields.opt(key)) : a.opt(key);
        }
    }

    private static boolean test(Object have, String op, Object want) {
        switch (op) {
            case "=":
                return same(have, want);
            case "!=":
            case "<>":
                return !same(have, want);
            case "in":
                JSONArray list = want instanceof JSONArray ? (JSONArray) want : new JSONArray().put(want);
                for (int i = 0; i < list.length(); i++) {
                    if (same(have, list.opt(i))) return true;
                }
                return false;
            case ">=":
            case "<=":
                Double h = number(have), w = number(want);
                return h != null && w != null && (op.equals(">=") ? h >= w : h <= w);
            default:
                throw new Api.Fail(400, "Unknown filter operator " + op);
        }
    }

    /** Equal as numbers when both are numbers, else as text; an array holds the value. */
    static boolean same(Object have, Object want) {
        if (have instanceof JSONArray) return contains((JSONArray) have, want);
        Double h = number(have), w = number(want);
        if (h != null && w != null) return h.equals(w);
        return text(have).equals(text(want));
    }

    static Double number(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        try {
            return o instanceof String ? Double.valueOf(((String) o).trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String text(Object o) {
        return o == null || o == NULL ? "" : o.toString();
    }

    static Object nz(Object o) {
        return o == null ? NULL : o;
    }
}
