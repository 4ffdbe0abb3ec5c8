package com.selbevia.bazarkg.feed;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.bazarkg.AppTestBase;
import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.helpers.bottomsheet.BottomSheetCustomFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Asks the stand-in server directly, and reads and taps the rows that the app's lists show. */
abstract class FeedTestBase extends AppTestBase {

    private int logStart;

    @Before
    public void markLog() {
        logStart = server().log().size();
    }

    /** The server's log lines ("METHOD /path status") of this test's requests. */
    List<String> requests() {
        List<String> log = server().log();
        return log.subList(logStart, log.size());
    }

    /** The data of the server's answer to a request; the parameters are name, value pairs. */
    static JSONObject serverData(String method, String path, String... params) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i + 1 < params.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        boolean get = method.equals("GET");
        URL url = new URL("http://localhost:8480" + path + (get && form.length() > 0 ? "?" + form : ""));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        if (!get) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data");
        } catch (IOException e) {
            throw new AssertionError(method + " " + url + " answered " + connection.getResponseCode(), e);
        }
    }

    /** Every active ad the server holds, newest first, as the feed asks for them. */
    static List<JSONObject> serverAds(Predicate<JSONObject> which) throws Exception {
        JSONArray list = serverData("GET", "/ads", "offset", "0", "limit", "100").getJSONArray("list");
        List<JSONObject> ads = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            if (which.test(list.getJSONObject(i))) {
                ads.add(list.getJSONObject(i));
            }
        }
        return ads;
    }

    static List<String> titles(List<JSONObject> ads) {
        List<String> titles = new ArrayList<>();
        for (JSONObject ad : ads) {
            titles.add(ad.optString("title"));
        }
        return titles;
    }

    /** The title of every ad card in the list, in order, as the list's adapter binds them. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static List<String> cardTitles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Ad cards have view types from 0 up; the category block and the ad slots are negative.
            int type = adapter.getItemViewType(i);
            if (type >= 0) {
                RecyclerView.ViewHolder holder = adapter.createViewHolder(list, type);
                adapter.bindViewHolder(holder, i);
                titles.add(((TextView) holder.itemView.findViewById(R.id.title_txt)).getText().toString());
            }
        }
        return titles;
    }

    /** The shown row (a direct child of the list) that holds this text. */
    static View row(RecyclerView list, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = visibleTexts(list.getChildAt(i));
            if (texts.contains(text)) {
                return list.getChildAt(i);
            }
            seen.addAll(texts);
        }
        fail("no row shows \"" + text + "\" among " + seen);
        return null;
    }

    /** Taps the option with this text in the bottom sheet that the activity shows. */
    static void choose(FragmentActivity activity, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof BottomSheetCustomFragment && f.isVisible()) {
                row(f.requireView().findViewById(R.id.recycleView), text).performClick();
                return;
            }
        }
        fail("no bottom sheet is shown");
    }
}
