// Part of the stand-in server (see StubServer): one request as loopj sends it, with query, form,
// JSON and multipart parameters merged into one object and the uploaded files in part order.
package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

final class Req {
    final String method;
    final String path;
    final String[] seg;
    final String token;
    final JSONObject p = new JSONObject();
    final List<byte[]> files = new ArrayList<>();

    Req(HttpExchange ex) throws IOException, JSONException {
        method = ex.getRequestMethod();
        path = ex.getRequestURI().getPath();
        seg = path.replaceAll("^/+|/+$", "").split("/+");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        token = auth == null ? null : auth.replaceFirst("(?i)^Bearer\\s+", "").trim();
        form(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (body.length == 0) return;
        if (type.toLowerCase().startsWith("multipart/form-data")) {
            multipart(body, type.replaceFirst("(?i).*boundary=\"?([^\";]+).*", "$1"));
        } else if (type.toLowerCase().contains("json")) {
            JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
            for (String k : keys(json)) p.put(k, json.get(k));
        } else {
            form(new String(body, StandardCharsets.UTF_8));
        }
    }

    /** True when the method matches and the path has the pattern's segments ("*" is any one). */
    boolean is(String m, String pattern) {
        String[] want = pattern.substring(1).split("/");
        if (!method.equals(m) || want.length != seg.length) return false;
        for (int i = 0; i < want.length; i++) {
            if (!want[i].equals("*") && !want[i].equals(seg[i])) return false;
        }
        return true;
    }

    /** A parameter as text; "" when absent or JSON null. */
    String s(String key) {
        Object v = p.opt(key);
        return v == null || v == JSONObject.NULL ? "" : v.toString().trim();
    }

    int i(String key, int fallback) {
        try {
            return Integer.parseInt(s(key));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static List<String> keys(JSONObject o) {
        List<String> list = new ArrayList<>();
        o.keys().forEachRemaining(list::add);
        return list;
    }

    // The app's JSON filter keeps "=" inside values, so each pair splits at its first "=" only.
    private void form(String text) throws UnsupportedEncodingException, JSONException {
        if (text == null) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    // Parts with a filename are files (in the order of the index in "file[n]"), others are fields.
    private void multipart(byte[] body, String boundary) throws JSONException {
        byte[] mark = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        TreeMap<Integer, byte[]> parts = new TreeMap<>();
        int at = find(body, mark, 0);
        while (at >= 0) {
            int start = at + mark.length + 2;
            int next = find(body, mark, start);
            if (next < 0 || start >= body.length) break;
            int headEnd = find(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, Math.max(0, headEnd - start), StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = head.replaceFirst("(?s).*\\bname=\"([^\"]*)\".*", "$1");
            if (head.contains("filename=")) {
                String index = name.replaceAll("\\D", "");
                parts.put(index.isEmpty() ? parts.size() : Integer.parseInt(index), content);
            } else {
                p.put(name, new String(content, StandardCharsets.UTF_8));
            }
            at = next;
        }
        files.addAll(parts.values());
    }

    private static int find(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
