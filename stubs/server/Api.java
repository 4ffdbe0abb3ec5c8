// Part of the stand-in server (see StubServer): the routes the app calls, in the envelope it reads,
// each answered from the Store and the request: sign-in with codes and passwords,
// the self profile, ads and their search, comments, favourites, follows, dealers, notifications.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Api {
    /** An error answer: a non-2xx status with data.user_message. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** An answer sent as it is, without the envelope. */
    static final class Raw {
        final JSONObject json;

        Raw(JSONObject json) {
            this.json = json;
        }
    }

    private static final Object NULL = JSONObject.NULL;
    private static final String HEAD = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}");
    private static final Pattern AD_LINK = Pattern.compile("https?://\\S*/details/([A-Za-z0-9_-]+)");
    private static final String[] DEALER_KEYS = {"name", "description", "address", "email", "website",
            "instagram", "facebook", "youtube", "work_hours", "extra_settings"};

    private final StubServer server;
    private final Store db;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> verified = new HashMap<>();
    private final List<JSONObject> messages = new ArrayList<>();

    Api(StubServer server, String base) {
        this.server = server;
        try {
            db = new Store(base);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("server/data.json can't be read", e);
        }
    }

    Object handle(Req r) throws Exception {
        if (r.is("GET", "/media/*")) return media(r.seg[1]);
        boolean open = r.seg[0].equals("public") || r.path.equals("/login_check");
        // A bad token is refused where it matters; the public routes just read it when it is good.
        JSONObject me = r.token == null || r.token.isEmpty() ? null : userOf(r.token);
        if (me == null && r.token != null && !r.token.isEmpty() && !open) {
            throw new Fail(401, "Your session has ended, please log in again");
        }

        // dictionary and pages
        if (r.is("GET", "/public/data/dictionary")) return db.dict;
        if (r.is("GET", "/public/data/about")) return db.data.getString("about");
        if (r.is("GET", "/public/data/terms")) return db.data.getString("terms");
        if (r.is("GET", "/public/data/products/*/*")) return plans(num(r.seg[3]), num(r.seg[4]));

        // sign-in
        if (r.is("POST", "/public/sso/user_check")) return userCheck(login(r));
        if (r.is("POST", "/login_check")) return loginCheck(r);
        if (r.is("POST", "/public/sso/forgot_password")) return forgotPassword(login(r));
        if (r.is("POST", "/public/sso/verify")) return verify(login(r), r.s("code"));
        if (r.is("POST", "/public/sso/register") || r.is("POST", "/public/sso/reset_password")) {
            return setPassword(r, r.seg[2].equals("register"));
        }
        if (r.is("POST", "/sso/change_password")) return changePassword(need(me), r.s("password"));
        if (r.is("POST", "/sso/phone_check")) return phoneCheck(need(me), login(r));
        if (r.is("POST", "/sso/phone")) return addLogin(need(me), login(r), r.s("code"));
        if (r.is("DELETE", "/sso/phone/*")) return removeLogin(need(me), normal(r.seg[2]));

        // self
        if (r.is("GET", "/self/info")) return selfInfo(need(me));
        if (r.is("PATCH", "/self/info")) return patchSelf(need(me), r);
        if (r.is("GET", "/self/badge")) return obj("badge", badge(need(me)));
        if (r.is("GET", "/self/balance")) return obj("balance", need(me).getInt("balance"));
        if (r.is("POST", "/self/image") || r.is("DELETE", "/self/image")) {
            need(me).put("image", r.method.equals("POST") ? save(file(r)) : NULL);
            return obj("image", obj("medium", Store.nz(db.media(me.opt("image")))));
        }
        if (r.is("GET", "/self/ads")) return db.page(db.adsOf(need(me), false), r, me);
        if (r.is("GET", "/self/ads/count/details")) return statusCounts(need(me));
        if (r.is("GET", "/self/notifications")) return notifications(need(me), r);
        if (r.is("GET", "/self/transactions")) return transactions(need(me), r);
        if (r.seg.length == 3 && r.seg[0].equals("notification") && r.seg[2].equals("read")) {
            return readNotification(need(me), num(r.seg[1]));
        }
        if (r.is("GET", "/secured/payment/*/*") || r.is("POST", "/secured/payment/*/*")) {
            return payment(need(me), r.seg[2], r.seg[3]);
        }
        // Every redeem request fails here, because no promo codes are kept anywhere. An empty code
        // gets "Enter a promo code", and any other code is reported as not existing, so a
        // successful redeem can't be reached through this route.
        if (r.is("POST", "/promo/redeem")) {
            throw new Fail(400, r.s("code").isEmpty() ? "Enter a promo code" : "Promo code \"" + r.s("code") + "\" does not exist");
        }
        if (r.is("POST", "/user/feedback")) {
            if (!r.s("email").isEmpty() && !r.s("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw new Fail(400, "Enter a valid e-mail, or leave it empty");
            }
            return message("feedback", null, r, "feedback");
        }

        // ads
        if (r.is("GET", "/public/suggest")) return suggest(r);
        if (r.is("POST", "/public/validate/youtube")) {
            if (db.thumbnail(r.s("url")) == null) throw new Fail(400, "This is not a link to a YouTube video");
            return db.thumbnail(r.s("url"));
        }
        if (r.is("GET", "/ads")) return db.page(active(), r, me);
        if (r.is("POST", "/ads")) return saveAd(need(me), null, r);
        if (r.is("PATCH", "/ads")) return saveAd(need(me), ad(r.s("slug")), r);
        if (r.is("GET", "/ads/favourites/all")) return favourites(need(me), r);
        if (r.is("GET", "/ads/slug/*") || r.is("GET", "/ads/*") || r.is("GET", "/public/ads/*")) {
            if (r.is("GET", "/public/ads/urgent")) return urgent(r);
            return detail(ad(r.seg[r.seg.length - 1]), r, me);
        }
        if (r.is("POST", "/ads/*/images")) return addImages(own(ad(r.seg[1]), me), r);
        if (r.is("DELETE", "/ads/*/images/*")) return deleteImage(own(ad(r.seg[1]), me), num(r.seg[3]));
        if (r.is("POST", "/ads/*/favourite") || r.is("DELETE", "/ads/*/favourite")) {
            return favourite(need(me), ad(r.seg[1]), r.method.equals("POST"));
        }
        if (r.is("POST", "/ads/*/call")) return count(ad(r.seg[1]), "calls");
        if (r.is("POST", "/ads/complain/*")) return message("ad_complaint", ad(r.seg[2]).get("id"), r, "complaint");
        if (r.is("POST", "/ads/*/comment")) return postComment(ad(r.seg[1]), r, me);
        if (r.is("DELETE", "/ads/*/comment/*")) return deleteComment(ad(r.seg[1]), num(r.seg[3]), need(me));
        if (r.is("POST", "/ads/*/comment/read")) return readComments(ad(r.seg[1]), need(me));
        if (r.is("POST", "/ads/*/comment/complain/*")) {
            return message("comment_complaint", comment(ad(r.seg[1]), num(r.seg[4])).get("id"), r, "complaint");
        }
        if (r.is("POST", "/ads/*/up")) return up(own(ad(r.seg[1]), me));
        if (r.is("PATCH", "/ads/*/activate") || r.is("PATCH", "/ads/*/deactivate")) {
            return setActive(own(ad(r.seg[1]), me), r.seg[2].equals("activate"));
        }
        if (r.is("DELETE", "/ads/*")) return deleteAd(own(ad(r.seg[1]), me));
        if (r.is("POST", "/ads/*/pay")) return pay(own(ad(r.seg[1]), me), r);
        if (r.is("POST", "/ads/*/moderator")) {
            return message("moderator", own(ad(r.seg[1]), me).get("id"), r, "message");
        }

        // sellers
        if (r.is("GET", "/user/*")) return profile(user(r.seg[1]), me);
        if (r.is("GET", "/user/*/ads")) return db.page(db.adsOf(user(r.seg[1]), true), r, me);
        if (r.is("GET", "/user/*/following") || r.is("GET", "/user/*/followers")) return follows(user(r.seg[1]), r, me);
        if (r.is("POST", "/user/*/follow") || r.is("DELETE", "/user/*/follow")) {
            return follow(need(me), user(r.seg[1]), r.method.equals("POST"));
        }
        if (r.is("POST", "/user/*/complain")) return message("user_complaint", user(r.seg[1]).get("id"), r, "complaint");

        // dealers
        if (r.is("GET", "/public/dealer")) return dealers(r);
        if (r.is("GET", "/public/dealer/*")) return db.dealer(dealer(r.seg[2]), me, true);
        if (r.is("POST", "/dealer") || r.is("PATCH", "/dealer")) return saveDealer(need(me), r);
        if (r.is("POST", "/dealer/*/image/*")) return dealerImage(dealer(r.seg[1]), r.seg[3], need(me), r);
        if (r.is("GET", "/dealer/*/ads")) {
            return db.page(db.adsOf(db.users.get(dealer(r.seg[1]).getInt("user_id")), true), r, me);
        }
        if (r.is("POST", "/dealer/*/contact")) return count(dealer(r.seg[1]), "contacts");
        throw new Fail(404, "No such page: " + r.method + " " + r.path);
    }

    // ---- helpers ----

    private static JSONObject obj(String key, Object value) throws JSONException {
        return new JSONObject().put(key, value);
    }

    private static int num(String s) {
        return s.matches("\\d{1,9}") ? Integer.parseInt(s) : -1;
    }

    private static String b64(String s) {
        return Base64.getEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject need(JSONObject me) {
        if (me == null) throw new Fail(401, "Please log in first");
        return me;
    }

    private JSONObject ad(String ref) {
        JSONObject a = db.adRef(ref);
        if (a == null) throw new Fail(404, "This ad does not exist or was deleted");
        return a;
    }

    private JSONObject own(JSONObject a, JSONObject me) throws JSONException {
        if (need(me).getInt("id") != a.getInt("user_id")) throw new Fail(403, "This is not your ad");
        return a;
    }

    private JSONObject user(String hash) {
        JSONObject u = db.userByHash(hash);
        if (u == null) throw new Fail(404, "No such user");
        return u;
    }

    private JSONObject dealer(String id) {
        JSONObject d = db.dealers.get(num(id));
        if (d == null) throw new Fail(404, "No such shop");
        return d;
    }

    private List<JSONObject> active() throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject a : db.ads.values()) {
            if (a.getInt("status") == 1) list.add(a);
        }
        return list;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String slug(String text) {
        String s = text.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        return s.isEmpty() ? "item" : s;
    }

    private JSONObject count(JSONObject o, String key) throws JSONException {
        o.put(key, o.optInt(key) + 1);
        return obj(key, o.getInt(key));
    }

    private JSONObject message(String kind, Object about, Req r, String textKey) throws JSONException {
        if (r.s(textKey).isEmpty()) throw new Fail(400, "Write your message first");
        messages.add(new JSONObject(r.p.toString()).put("kind", kind).put("about", Store.nz(about)));
        return obj("received", messages.size());
    }

    // ---- files ----

    private byte[] file(Req r) {
        if (r.files.isEmpty() || r.files.get(0).length == 0) throw new Fail(400, "No image came with the request");
        return r.files.get(0);
    }

    private String save(byte[] bytes) {
        String name = "u" + db.nextId() + (bytes.length > 1 && bytes[0] == (byte) 0x89 ? ".png" : ".jpg");
        db.uploads.put(name, bytes);
        return name;
    }

    private byte[] media(String name) throws IOException {
        if (db.uploads.containsKey(name)) return db.uploads.get(name);
        try (InputStream in = name.matches("[\\w.-]+") ? StubServer.resource("media/" + name) : null) {
            if (in == null) throw new Fail(404, "No such image");
            return in.readAllBytes();
        }
    }

    // ---- sessions and codes ----

    private String token(JSONObject u) throws JSONException {
        JSONObject d = db.dealerOf(u);
        // dealer_id is only there for a shop owner: the app tells the two apart by the key's presence
        String payload = b64(new JSONObject().put("id", u.getInt("id")).putOpt("dealer_id", d == null ? null : d.get("id"))
                .put("hash", u.getString("hash")).toString());
        return HEAD + "." + payload + "." + sign(HEAD + "." + payload);
    }

    private String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(server.secret, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject userOf(String token) {
        String[] parts = token.split("\\.");
        if (parts.length != 3 || !MessageDigest.isEqual(sign(parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8),
                parts[2].getBytes(StandardCharsets.UTF_8))) {
            return null;
        }
        try {
            JSONObject payload = new JSONObject(new String(Base64.getDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            return db.users.get(payload.getInt("id"));
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    private JSONObject session(JSONObject u) throws JSONException {
        return new JSONObject().put("token", token(u))
                .put("user", new JSONObject().put("id", u.getInt("id")).put("hash", u.getString("hash")).put("name", u.get("name")));
    }

    private static String normal(String login) {
        String v = login.trim();
        return v.contains("@") ? v.toLowerCase() : "+" + v.replaceAll("\\D", "");
    }

    private static String login(Req r) {
        String v = !r.s("email").isEmpty() ? r.s("email") : r.s("phone");
        if (v.isEmpty()) throw new Fail(400, "Enter a phone number or an e-mail");
        return normal(v);
    }

    private JSONObject findUser(String login) throws JSONException {
        for (JSONObject u : db.users.values()) {
            if (login.equalsIgnoreCase(Store.text(u.opt("email")))) return u;
            for (int i = 0; i < u.getJSONArray("phones").length(); i++) {
                if (normal(u.getJSONArray("phones").getString(i)).equals(login)) return u;
            }
        }
        return null;
    }

    /**
     * The code goes to nowhere but the server log, next to the login, so a sign-in needs that log
     * line. Nothing is sent to the phone or the e-mail. %04d keeps leading zeros, so a draw of 42
     * becomes "0042". Each new code for a login replaces the previous one in codes.
     */
    private void sendCode(String login) {
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(login, code);
        server.log("CODE " + login + " " + code);
    }

    private JSONObject userCheck(String login) throws JSONException {
        if (findUser(login) != null) return obj("status", 1);
        sendCode(login);
        return obj("status", 0);
    }

    private JSONObject loginCheck(Req r) throws JSONException {
        JSONObject u = r.s("username").isEmpty() ? null : findUser(normal(r.s("username")));
        if (u == null || !Store.text(u.opt("password")).equals(r.s("password"))) {
            throw new Fail(400, "Wrong phone number, e-mail or password");
        }
        return session(u);
    }

    private JSONObject forgotPassword(String login) throws JSONException {
        if (findUser(login) == null) throw new Fail(404, "No account has this phone number or e-mail");
        sendCode(login);
        return obj("sent", login);
    }

    private JSONObject verify(String login, String code) throws JSONException {
        if (code.isEmpty() || !code.equals(codes.get(login))) throw new Fail(400, "Wrong code");
        codes.remove(login);
        String token = hex(16);
        verified.put(token, login);
        return obj("token", token);
    }

    private JSONObject setPassword(Req r, boolean register) throws JSONException {
        String login = verified.get(r.s("token"));
        if (login == null) throw new Fail(400, "The code has expired, ask for a new one");
        checkPassword(r.s("password"));
        JSONObject u = findUser(login);
        if (register && u != null) throw new Fail(400, "This phone number or e-mail is already registered");
        if (!register && u == null) throw new Fail(404, "No account has this phone number or e-mail");
        verified.remove(r.s("token"));
        if (u == null) {
            int id = Collections.max(db.users.keySet()) + 1;
            boolean mail = login.contains("@");
            u = new JSONObject().put("id", id).put("hash", hex(5)).put("name", "")
                    .put("phones", mail ? new JSONArray() : new JSONArray().put(login)).put("email", mail ? login : NULL)
                    .put("image", NULL).put("balance", 0).put("notification_message", 1)
                    .put("notification_comment", 1).put("notification_status", 1)
                    .put("favourites", new JSONArray()).put("following", new JSONArray());
            db.users.put(id, u);
        }
        u.put("password", r.s("password"));
        return session(u);
    }

    private static void checkPassword(String password) {
        if (password.isEmpty()) throw new Fail(400, "Enter a password");
        if (password.length() < 6) throw new Fail(400, "The password must have at least 6 characters");
    }

    private JSONObject changePassword(JSONObject me, String password) throws JSONException {
        checkPassword(password);
        me.put("password", password);
        return obj("token", token(me));
    }

    private JSONObject phoneCheck(JSONObject me, String login) throws JSONException {
        JSONObject owner = findUser(login);
        if (owner == me) throw new Fail(400, login + " is already yours");
        if (owner != null) throw new Fail(400, login + " belongs to another account");
        sendCode(login);
        return obj("sent", login);
    }

    private JSONObject addLogin(JSONObject me, String login, String code) throws JSONException {
        if (code.isEmpty() || !code.equals(codes.get(login))) throw new Fail(400, "Wrong code");
        codes.remove(login);
        if (login.contains("@")) {
            me.put("email", login);
        } else if (!Store.contains(me.getJSONArray("phones"), login)) {
            me.getJSONArray("phones").put(login);
        }
        return obj("user_token", token(me));
    }

    private JSONObject removeLogin(JSONObject me, String login) throws JSONException {
        JSONArray phones = me.getJSONArray("phones");
        boolean mail = login.contains("@");
        if (mail ? !login.equalsIgnoreCase(Store.text(me.opt("email"))) : !Store.contains(phones, login)) {
            throw new Fail(404, login + " is not in your profile");
        }
        if (phones.length() + (me.isNull("email") ? 0 : 1) < 2) {
            throw new Fail(400, "This is your only way to log in, add another one first");
        }
        if (mail) me.put("email", NULL);
        else Store.remove(phones, login);
        JSONObject answer = obj("user_token", token(me));
        return mail ? answer : answer.put("phone", login);
    }

    // ---- self ----

    private JSONObject selfInfo(JSONObject me) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"id", "hash", "name", "email", "phones", "balance",
                "notification_message", "notification_comment", "notification_status"}) {
            o.put(k, me.get(k));
        }
        // no own picture: medium is null, and the app shows its default avatar
        o.put("image", obj("medium", Store.nz(db.media(me.opt("image"))))).put("followers_count", db.followers(me).size())
                .put("following_count", me.getJSONArray("following").length()).put("ad_count", db.adsOf(me, false).size());
        JSONObject d = db.dealerOf(me);
        return d == null ? o : o.put("dealer", db.dealer(d, me, false));
    }

    private JSONObject patchSelf(JSONObject me, Req r) throws JSONException {
        if (r.p.has("name")) {
            if (r.s("name").isEmpty()) throw new Fail(400, "Enter your name");
            me.put("name", r.s("name"));
        }
        for (String k : new String[]{"notification_message", "notification_comment", "notification_status"}) {
            if (r.p.has(k)) me.put(k, r.i(k, 0) > 0 ? 1 : 0);
        }
        return obj("token", token(me));
    }

    private int badge(JSONObject me) throws JSONException {
        int n = 0;
        for (JSONObject x : db.notifications) {
            if (x.getInt("user_id") == me.getInt("id") && x.getInt("is_read") == 0) n++;
        }
        return n;
    }

    private JSONObject statusCounts(JSONObject me) throws JSONException {
        JSONObject o = new JSONObject();
        for (int status : new int[]{1, 3, 4, 5, 6, 7}) o.put(String.valueOf(status), 0);
        for (JSONObject a : db.adsOf(me, false)) {
            String k = a.getString("status");
            if (o.has(k)) o.put(k, o.getInt(k) + 1);
        }
        return o;
    }

    private JSONObject notifications(JSONObject me, Req r) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject n : db.notifications) {
            if (n.getInt("user_id") != me.getInt("id")) continue;
            JSONObject from = n.isNull("from_user_id") ? null : db.users.get(n.getInt("from_user_id"));
            JSONObject a = db.ads.get(n.optInt("ad_id"));
            JSONObject d = db.dealerOf(from);
            JSONObject o = new JSONObject(n.toString()).put("image_url", NULL)
                    .put("images", a == null ? new JSONArray() : db.images(a))
                    .put("from_user_image", db.avatar(from)).put("from_user_hash", from == null ? "" : from.getString("hash"))
                    .put("dealer_id", d == null ? NULL : d.get("id"));
            for (String k : new String[]{"ad_id", "comment_id", "product_id", "url", "from_user_id"}) {
                if (!o.has(k)) o.put(k, NULL);
            }
            o.remove("age_hours");
            list.add(0, o);
        }
        return db.slice(list, r, me, false);
    }

    private JSONObject readNotification(JSONObject me, int id) throws JSONException {
        for (JSONObject n : db.notifications) {
            if (n.getInt("id") == id && n.getInt("user_id") == me.getInt("id")) {
                n.put("is_read", 1);
                return obj("badge", badge(me));
            }
        }
        throw new Fail(404, "No such notification");
    }

    private JSONObject transactions(JSONObject me, Req r) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject t : db.transactions) {
            if (t.getInt("user_id") != me.getInt("id")) continue;
            JSONObject o = new JSONObject(t.toString());
            o.remove("age_hours");
            if (!o.has("product")) o.put("product", NULL);
            if (!o.has("payment_account_description")) o.put("payment_account_description", NULL);
            list.add(0, o);
        }
        return db.slice(list, r, me, false);
    }

    /**
     * Billing stand-in: the first step (megapay's check, the others' create) opens a payment that
     * waits for the provider's code; every later step answers "not paid", in each provider's fields.
     */
    private JSONObject payment(JSONObject me, String provider, String step) throws JSONException {
        // No payment provider is contacted. The provider and step path segments are only compared
        // as strings. The opening step always gets code 110, a fresh id and "waiting". Every other
        // step is declined. Nothing in this class ever adds to a user's balance, so money can't
        // arrive through these routes.
        if (step.equals(provider.equals("megapay") ? "check" : "create")) {
            String id = String.valueOf(db.nextId());
            return new JSONObject().put("code", 110).put("quid", id).put("displayName", me.get("name"))
                    .put("status", "waiting").put("id", id).put("order_id", id).put("message", me.get("name"))
                    .put("data", new JSONObject().put("payment_confirmation", true));
        }
        String text = "Payment through " + provider + " was not made: online payments are not available here";
        return new JSONObject().put("code", 0).put("comment", text).put("status", "declined").put("detail", text)
                .put("message", text).put("data", new JSONObject().put("payment_confirmation", false).put("message", text));
    }

    // ---- ads ----

    private JSONObject detail(JSONObject a, Req r, JSONObject me) throws JSONException {
        if (!r.s("no_counter").equals("1")) a.put("counter", a.optInt("counter") + 1);
        JSONArray comments = new JSONArray();
        for (JSONObject c : db.commentsOf(a.getInt("id"))) {
            if (c.getInt("parent_id") != 0) continue;
            JSONArray children = new JSONArray();
            for (JSONObject child : db.commentsOf(a.getInt("id"))) {
                if (child.getInt("parent_id") == c.getInt("id")) children.put(commentJson(child));
            }
            comments.put(commentJson(c).put("children", children));
        }
        return db.ad(a, me).put("user_ads_count", db.adsOf(db.users.get(a.getInt("user_id")), true).size())
                .put("comments", comments);
    }

    /** Titles of active ads holding the typed text, with their category; category names too unless nocat=1. */
    private Raw suggest(Req r) throws JSONException {
        String q = r.s("q").toLowerCase();
        JSONArray out = new JSONArray();
        if (q.isEmpty()) return new Raw(obj("suggestions", out));
        if (!r.s("nocat").equals("1")) {
            for (JSONObject c : db.categories.values()) {
                if (db.isLeaf(c.getInt("id")) && c.getString("name").toLowerCase().contains(q)) {
                    out.put(new JSONObject().put("title", c.getString("name")).put("cat", c.getInt("id")));
                }
            }
        }
        int dealerUser = r.s("dealer_id").isEmpty() ? -1 : dealer(r.s("dealer_id")).getInt("user_id");
        Set<String> seen = new LinkedHashSet<>();
        for (JSONObject a : db.sorted(active(), "counter", "desc", 1)) {
            String title = a.getString("title");
            if (out.length() >= 10 || dealerUser >= 0 && a.getInt("user_id") != dealerUser) continue;
            if (title.toLowerCase().contains(q) && seen.add(title.toLowerCase())) {
                out.put(new JSONObject().put("title", title).put("cat", a.getInt("category")));
            }
        }
        return new Raw(obj("suggestions", out));
    }

    private JSONObject urgent(Req r) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject a : active()) {
            if (db.running(a, "urgent_until")) list.add(a);
        }
        return db.slice(db.sorted(list, "upped_at", "desc", db.defaultCurrency()), r, null, true);
    }

    private JSONObject favourites(JSONObject me, Req r) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray ids = me.getJSONArray("favourites");
        for (int i = ids.length() - 1; i >= 0; i--) {
            JSONObject a = db.ads.get(ids.getInt(i));
            if (a != null && a.getInt("status") == 1) list.add(a);
        }
        return db.slice(list, r, me, true);
    }

    private JSONObject favourite(JSONObject me, JSONObject a, boolean add) throws JSONException {
        JSONArray ids = me.getJSONArray("favourites");
        Store.remove(ids, a.getInt("id"));
        if (add) ids.put(a.getInt("id"));
        return obj("favourite_counter", db.ad(a, me).getInt("favourite_counter"));
    }

    /** Creates (a == null) or updates an ad from the request's keys. */
    private JSONObject saveAd(JSONObject me, JSONObject a, Req r) throws JSONException {
        boolean fresh = a == null;
        if (!fresh) own(a, me);
        JSONObject ad = fresh ? new JSONObject() : new JSONObject(a.toString());
        int cat = fresh || r.p.has("category") ? r.i("category", -1) : ad.getInt("category");
        if (!db.isLeaf(cat)) throw new Fail(400, "Choose a category");
        JSONObject fields = fresh || cat != ad.getInt("category") ? new JSONObject() : ad.getJSONObject("fields");
        boolean priced = false;
        for (JSONObject cf : Store.objects(db.category(cat).getJSONArray("fields"))) {
            JSONObject def = db.field(cf.getInt("id"));
            if (def.getInt("id") == 1) {
                priced = true;
                continue;
            }
            String key = "field_" + cf.getInt("mapping");
            if (r.p.has(key)) {
                if (r.s(key).isEmpty() || r.s(key).equals("[]")) fields.remove(key);
                else fields.put(key, r.p.get(key));
            }
            if (def.getInt("is_required") == 1 && !fields.has(key)) {
                throw new Fail(400, "Fill in \"" + def.getString("name") + "\"");
            }
        }
        ad.put("category", cat).put("fields", fields);
        int currency = r.p.has("currency") ? r.i("currency", -1) : ad.optInt("currency_id", db.defaultCurrency());
        if (db.byId("currency", "id", currency) == null) throw new Fail(400, "Choose a currency");
        String price = r.s("price").replaceAll("\\s", "");
        if (!price.isEmpty() && !price.matches("\\d{1,15}")) throw new Fail(400, "The price must be a whole number");
        long value = !priced || r.s("negotiable").equals("1") ? 0 : price.isEmpty() ? ad.optLong("price") : Long.parseLong(price);
        ad.put("currency_id", currency).put("price", value);
        if (fresh || r.p.has("title")) {
            ad.put("title", r.s("title").isEmpty() ? db.category(cat).getString("name") : r.s("title"));
        }
        if (fresh || r.p.has("description")) ad.put("description", r.s("description").isEmpty() ? NULL : r.s("description"));
        if (fresh || r.p.has("comment_allowed")) {
            int allowed = r.i("comment_allowed", 1);
            if (db.byId("comment_allowed", "id", allowed) == null) throw new Fail(400, "Choose who can comment");
            ad.put("comment_allowed", allowed);
        }
        if (fresh || r.p.has("video_url")) {
            if (!r.s("video_url").isEmpty() && db.thumbnail(r.s("video_url")) == null) {
                throw new Fail(400, "The video link is not a YouTube video");
            }
            ad.put("video_url", r.s("video_url").isEmpty() ? NULL : r.s("video_url"));
        }
        if (fresh || r.p.has("region") || r.p.has("town") || r.p.has("district") || r.p.has("micro_district")) {
            place(ad, r);
        }
        for (String k : new String[]{"latitude", "longitude"}) {
            if (fresh || r.p.has(k)) ad.put(k, Store.nz(Store.number(r.s(k))));
        }
        if (fresh || r.p.has("phone") || r.p.has("phones")) {
            Object given = r.p.has("phone") ? r.p.get("phone") : r.p.opt("phones");
            JSONArray list = given instanceof JSONArray ? (JSONArray) given
                    : Store.text(given).startsWith("[") ? new JSONArray(Store.text(given)) : new JSONArray().put(Store.text(given));
            JSONArray phones = new JSONArray();
            for (int i = 0; i < list.length(); i++) {
                if (!list.getString(i).trim().isEmpty()) phones.put(normal(list.getString(i)));
            }
            if (phones.length() == 0) throw new Fail(400, "Add at least one phone number");
            ad.put("phones", phones);
        }
        if (fresh) {
            int id = Collections.max(db.ads.keySet()) + 1;
            String now = db.date(Store.now());
            ad.put("id", id).put("slug", id + "-" + slug(ad.getString("title"))).put("user_id", me.getInt("id"))
                    .put("status", 1).put("counter", 0).put("images", new JSONArray()).put("created_at", now).put("upped_at", now);
            for (String k : new String[]{"vipped_until", "topped_until", "colored_until", "autoup_until", "urgent_until"}) {
                ad.put(k, NULL);
            }
        }
        db.ads.put(ad.getInt("id"), ad);
        return new JSONObject().put("ad_id", ad.getInt("id")).put("slug", ad.getString("slug"));
    }

    private void place(JSONObject ad, Req r) throws JSONException {
        JSONObject region = db.byId("region", "id", r.p.has("region") ? r.i("region", -1) : ad.optInt("region", -1));
        if (region == null) throw new Fail(400, "Choose a region");
        JSONObject town = Store.child(region, "towns", r.p.has("town") ? r.i("town", -1) : ad.optInt("town", -1));
        if (town == null) throw new Fail(400, "Choose a town of " + region.getString("name"));
        JSONObject district = null, micro = null;
        for (JSONObject d : Store.objects(town.getJSONArray("districts"))) {
            if (d.getInt("id") == r.i("district", -1)) district = d;
            JSONObject m = Store.child(d, "micro_districts", r.i("micro_district", -1));
            if (m != null) {
                micro = m;
                district = d;
            }
        }
        if (district == null && r.i("district", 0) > 0 || micro == null && r.i("micro_district", 0) > 0) {
            throw new Fail(400, "Choose a district of " + town.getString("name"));
        }
        ad.put("region", region.get("id")).put("town", town.get("id"))
                .put("district", district == null ? NULL : district.get("id")).put("micro_district", micro == null ? NULL : micro.get("id"));
    }

    private JSONObject addImages(JSONObject a, Req r) throws JSONException {
        file(r);
        // The app sends the photos last picked first (file[0]), so they join the ad's photos from the
        // last part back: in the user's picking order, after those already there, as the edit form shows.
        for (int i = r.files.size() - 1; i >= 0; i--) {
            a.getJSONArray("images").put(new JSONObject().put("id", db.nextId()).put("file", save(r.files.get(i))));
        }
        return obj("images", db.images(a));
    }

    private JSONObject deleteImage(JSONObject a, int id) throws JSONException {
        JSONArray images = a.getJSONArray("images");
        for (int i = 0; i < images.length(); i++) {
            if (images.getJSONObject(i).getInt("id") == id) {
                images.remove(i);
                return obj("images", db.images(a));
            }
        }
        throw new Fail(404, "No such photo");
    }

    private JSONObject up(JSONObject a) throws JSONException {
        if (a.getInt("status") != 1) throw new Fail(400, "Only an active ad can be raised");
        long next = db.time(a.get("upped_at")) + 86400;
        if (next > Store.now()) throw new Fail(400, "An ad can be raised once a day, next time after " + db.date(next));
        a.put("upped_at", db.date(Store.now()));
        return obj("upped_at", a.get("upped_at"));
    }

    private JSONObject setActive(JSONObject a, boolean on) throws JSONException {
        int status = a.getInt("status");
        if (status == 7 || status == 3) throw new Fail(400, "A blocked or rejected ad can't be changed, write to the moderators");
        if (on && status == 6) throw new Fail(400, "The ad is being reviewed by the moderators");
        a.put("status", on ? 1 : 5);
        return obj("status", a.getInt("status"));
    }

    private JSONObject deleteAd(JSONObject a) throws JSONException {
        int id = a.getInt("id");
        db.ads.remove(id);
        db.comments.removeIf(c -> c.optInt("ad_id") == id);
        for (JSONObject u : db.users.values()) Store.remove(u.getJSONArray("favourites"), id);
        return obj("deleted", id);
    }

    private JSONArray plans(int productId, int categoryId) throws JSONException {
        JSONObject product = db.product(productId);
        if (product == null) throw new Fail(404, "No such service");
        if (db.category(categoryId) == null) throw new Fail(404, "No such category");
        if (product.has("plans")) return product.getJSONArray("plans");
        return new JSONArray().put(new JSONObject().put("duration", 1).put("price", product.getInt("amount")).put("default", 1));
    }

    /** Buys a paid service for the ad from the user's balance. */
    private JSONObject pay(JSONObject a, Req r) throws JSONException {
        JSONObject me = db.users.get(a.getInt("user_id"));
        JSONObject product = db.product(r.i("product_id", -1));
        if (product == null) throw new Fail(400, "Choose a service");
        String period = product.getString("period");
        int n = period.equals("one_time") ? 1 : Math.max(1, r.i(period, 1));
        long cost = (long) product.getInt("amount") * n;
        for (JSONObject plan : Store.objects(plans(product.getInt("id"), a.getInt("category")))) {
            if (product.has("plans") && plan.getInt("duration") == n) cost = plan.getInt("price");
        }
        if (me.getLong("balance") < cost) {
            throw new Fail(402, "Not enough money on your balance: you have " + me.getLong("balance")
                    + " units and the service costs " + cost + ". Top up your balance first.");
        }
        me.put("balance", me.getLong("balance") - cost);
        String until = null;
        switch (product.getInt("id")) {
            case 1: until = "vipped_until"; break;
            case 2: until = "colored_until"; break;
            case 3: until = "autoup_until"; break;
            case 4: until = "urgent_until"; break;
            case 9: until = "topped_until"; break;
        }
        if (until != null) {
            long from = Math.max(Store.now(), db.time(a.opt(until)));
            a.put(until, db.date(from + n * (period.equals("weeks") ? 7L : 1L) * 86400));
        }
        JSONObject color = db.byId("ad_color", "color", r.s("color"));
        if (product.getInt("id") == 2 && color != null) a.put("color", color.get("id"));
        db.transactions.add(new JSONObject().put("id", db.nextId()).put("user_id", me.get("id")).put("amount", String.valueOf(-cost))
                .put("product", product.get("name")).put("payment_account_description", NULL)
                .put("created_at", db.date(Store.now())));
        return obj("balance", me.getLong("balance"));
    }

    // ---- comments ----

    private JSONObject comment(JSONObject a, int id) throws JSONException {
        for (JSONObject c : db.commentsOf(a.getInt("id"))) {
            if (c.getInt("id") == id) return c;
        }
        throw new Fail(404, "This comment was deleted");
    }

    private JSONObject commentJson(JSONObject c) throws JSONException {
        JSONObject u = c.isNull("user_id") ? null : db.users.get(c.getInt("user_id"));
        JSONArray links = new JSONArray();
        Matcher m = AD_LINK.matcher(c.getString("body"));
        while (m.find()) {
            JSONObject linked = db.adRef(m.group(1));
            if (linked != null) links.put(new JSONObject().put("id", linked.getInt("id")).put("url", m.group()));
        }
        JSONObject d = db.dealerOf(u);
        return new JSONObject().put("id", c.getInt("id")).put("body", c.getString("body")).put("name", c.getString("name"))
                .put("email", u == null ? "" : Store.text(u.opt("email"))).put("user_id", u == null ? "" : u.get("id"))
                .put("created_at", c.get("created_at")).put("parsed_urls", links.toString()).put("is_read", c.getInt("is_read"))
                .put("user_image", db.avatar(u)).put("user_hash", u == null ? "" : u.getString("hash"))
                .put("dealer_id", d == null ? NULL : d.get("id"));
    }

    private JSONObject postComment(JSONObject a, Req r, JSONObject me) throws JSONException {
        int allowed = a.optInt("comment_allowed", 1);
        if (allowed == 2) throw new Fail(403, "The author has turned comments off");
        if (allowed == 3 && me == null) throw new Fail(401, "Log in to comment on this ad");
        String name = r.s("name").isEmpty() && me != null ? Store.text(me.opt("name")) : r.s("name");
        if (r.s("comment").isEmpty() || name.isEmpty()) throw new Fail(400, "Write your name and a comment");
        JSONObject parent = r.i("comment_id", 0) > 0 ? comment(a, r.i("comment_id", 0)) : null;
        int parentId = parent == null ? 0 : parent.getInt("parent_id") == 0 ? parent.getInt("id") : parent.getInt("parent_id");
        int owner = a.getInt("user_id");
        JSONObject c = new JSONObject().put("id", db.nextId()).put("ad_id", a.getInt("id")).put("parent_id", parentId)
                .put("user_id", me == null ? NULL : me.get("id")).put("name", name).put("body", r.s("comment"))
                .put("created_at", db.date(Store.now())).put("is_read", me != null && me.getInt("id") == owner ? 1 : 0)
                .put("device_uid", r.s("device_uid"));
        db.comments.add(c);
        Set<Integer> notify = new LinkedHashSet<>();
        notify.add(owner);
        if (parent != null && !parent.isNull("user_id")) notify.add(parent.getInt("user_id"));
        if (me != null) notify.remove(me.getInt("id"));
        for (int to : notify) {
            db.notifications.add(new JSONObject().put("id", db.nextId()).put("user_id", to).put("type", "comment")
                    .put("title", a.getString("title")).put("name", name).put("body", r.s("comment"))
                    .put("created_at", c.get("created_at")).put("ad_id", a.getInt("id")).put("comment_id", c.getInt("id"))
                    .put("from_user_id", c.get("user_id")).put("is_read", 0));
        }
        // The answer's token is always an empty string here, whether or not the commenter is
        // logged in.
        return new JSONObject().put("comment_id", c.getInt("id")).put("token", "");
    }

    private JSONObject deleteComment(JSONObject a, int id, JSONObject me) throws JSONException {
        JSONObject c = comment(a, id);
        int mine = me.getInt("id");
        if (!Store.same(c.opt("user_id"), mine) && a.getInt("user_id") != mine && mine != 135) {
            throw new Fail(403, "You can't delete this comment");
        }
        db.comments.removeIf(x -> x.optInt("id") == id || x.optInt("parent_id") == id);
        return obj("comment_count", db.commentsOf(a.getInt("id")).size());
    }

    private JSONObject readComments(JSONObject a, JSONObject me) throws JSONException {
        if (a.getInt("user_id") == me.getInt("id")) {
            for (JSONObject c : db.commentsOf(a.getInt("id"))) c.put("is_read", 1);
        }
        for (JSONObject n : db.notifications) {
            if (n.getInt("user_id") == me.getInt("id") && n.optInt("ad_id") == a.getInt("id") && n.getString("type").equals("comment")) {
                n.put("is_read", 1);
            }
        }
        return obj("badge", badge(me));
    }

    // ---- sellers and dealers ----

    private JSONObject profile(JSONObject u, JSONObject me) throws JSONException {
        JSONObject d = db.dealerOf(u);
        return new JSONObject().put("hash", u.getString("hash")).put("id", u.getInt("id")).put("name", u.get("name"))
                .put("image", obj("medium", db.avatar(u))).put("ads_count", db.adsOf(u, true).size())
                .put("followers_count", db.followers(u).size()).put("following_count", u.getJSONArray("following").length())
                .put("is_following", db.follows(me, u) ? 1 : 0).put("dealer_id", d == null ? NULL : d.get("id"));
    }

    private JSONObject follows(JSONObject u, Req r, JSONObject me) throws JSONException {
        List<JSONObject> people = new ArrayList<>();
        if (r.seg[2].equals("followers")) {
            people = db.followers(u);
        } else {
            JSONArray ids = u.getJSONArray("following");
            for (int i = ids.length() - 1; i >= 0; i--) {
                if (db.users.containsKey(ids.getInt(i))) people.add(db.users.get(ids.getInt(i)));
            }
        }
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject x : people) rows.add(db.sellerRow(x, me, r.s("ads").equals("1")));
        return db.slice(rows, r, me, false);
    }

    private JSONObject follow(JSONObject me, JSONObject u, boolean on) throws JSONException {
        if (me == u) throw new Fail(400, "You can't follow yourself");
        Store.remove(me.getJSONArray("following"), u.getInt("id"));
        if (on) me.getJSONArray("following").put(u.getInt("id"));
        return obj("followers_count", db.followers(u).size());
    }

    private JSONObject dealers(Req r) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject d : db.dealers.values()) list.add(db.dealer(d, null, false));
        return db.slice(list, r, null, false);
    }

    /** Creates (POST) or edits (PATCH) the user's shop. */
    private JSONObject saveDealer(JSONObject me, Req r) throws JSONException {
        JSONObject d = db.dealerOf(me);
        if (r.method.equals("POST") && d != null) throw new Fail(400, "You already have a shop");
        if (r.method.equals("PATCH") && d == null) throw new Fail(404, "You have no shop yet");
        if (d != null && r.p.has("id") && r.i("id", -1) != d.getInt("id")) throw new Fail(403, "This is not your shop");
        JSONObject shop = d == null ? new JSONObject() : new JSONObject(d.toString());
        for (String k : DEALER_KEYS) {
            if (r.p.has(k)) shop.put(k, r.s(k).isEmpty() ? NULL : r.s(k));
        }
        if (shop.isNull("name")) throw new Fail(400, "Enter the shop's name");
        Object phones = r.p.has("phones") ? r.p.get("phones") : r.p.opt("phone");
        if (phones instanceof JSONArray) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < ((JSONArray) phones).length(); i++) list.put(normal(((JSONArray) phones).getString(i)));
            shop.put("phones", list);
        }
        if (d == null) {
            int id = db.dealers.isEmpty() ? 1 : Collections.max(db.dealers.keySet()) + 1;
            shop.put("id", id).put("user_id", me.getInt("id")).put("slug", slug(shop.getString("name")) + "-" + id)
                    .put("logo", NULL).put("banner", NULL);
            if (!shop.has("phones")) shop.put("phones", me.getJSONArray("phones"));
        }
        db.dealers.put(shop.getInt("id"), shop);
        return new JSONObject().put("dealer_id", shop.getInt("id")).put("slug", shop.getString("slug")).put("token", token(me));
    }

    private JSONObject dealerImage(JSONObject d, String kind, JSONObject me, Req r) throws JSONException {
        if (d.getInt("user_id") != me.getInt("id")) throw new Fail(403, "This is not your shop");
        if (!kind.equals("logo") && !kind.equals("banner")) throw new Fail(404, "No such image of a shop");
        d.put(kind, save(file(r)));
        return obj(kind + "_path", db.media(d.get(kind)));
    }
}
