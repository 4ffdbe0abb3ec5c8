package com.selbevia.bazarkg.fav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.bazarkg.AppTestBase;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** What the tests of favourites, sellers and companies share. */
abstract class FavTestBase extends AppTestBase {

    /** Runs the action and waits until the server has answered the request (e.g. "POST /x 200"). */
    static void request(String line, Runnable action) {
        int before = Collections.frequency(server().log(), line);
        action.run();
        waitUntil(line, () -> Collections.frequency(server().log(), line) > before);
    }

    /** The row's view at this adapter position, once laid out. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        waitUntil("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Every text shown in the list's rows, laid out one by one. */
    static List<String> rowTexts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.addAll(visibleTexts(row(list, i)));
        }
        return texts;
    }

    /** Pull-to-refresh: what the layout calls when the user pulls the list down. */
    static void pull(SwipeRefreshLayout layout) {
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            assertNotNull("no refresh listener", listener.get(layout));
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** As follow(), but keeps the controller, to bring the screen back after another one closed. */
    static <T extends Activity> ActivityController<T> open(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup();
    }

    /** The row of this key in a form whose rows are the items map, in its order. */
    static View formRow(Activity form, Map<String, ?> items, String key) {
        return row(form.findViewById(com.selbevia.bazarkg.R.id.recycle_view), new ArrayList<>(items.keySet()).indexOf(key));
    }

    /** Another user registers by e-mail and opens a shop, straight through the server's routes; gives the user's hash. */
    static String shopOfAnotherUser(String name) {
        try {
            String mail = URLEncoder.encode(name.replace(' ', '.').toLowerCase() + "@mail.example", "UTF-8");
            call("/public/sso/user_check", "email=" + mail, null);
            String code = codeFor(URLDecoder.decode(mail, "UTF-8"));
            String verified = call("/public/sso/verify", "email=" + mail + "&code=" + code, null).getString("token");
            JSONObject session = call("/public/sso/register", "token=" + verified + "&password=secret1", null);
            call("/dealer", "name=" + URLEncoder.encode(name, "UTF-8"), session.getString("token"));
            return session.getJSONObject("user").getString("hash");
        } catch (IOException | JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static JSONObject call(String path, String form, String token) throws IOException, JSONException {
        HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:8480" + path).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (token != null) {
            http.setRequestProperty("Authorization", "Bearer " + token);
        }
        http.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = http.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data");
        }
    }
}
