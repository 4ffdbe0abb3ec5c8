package com.selbevia.bazarkg.fav;

import static org.junit.Assert.assertNotNull;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.bazarkg.AppTestBase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
}
