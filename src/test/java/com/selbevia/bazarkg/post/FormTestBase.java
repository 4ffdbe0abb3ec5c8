package com.selbevia.bazarkg.post;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.bazarkg.AppTestBase;
import com.selbevia.bazarkg.R;

import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Drives the post and edit forms (a RecyclerView built from the screen's items), their bottom
 * sheets, list screens and the image picker as a user does.
 */
abstract class FormTestBase extends AppTestBase {

    private int logStart;

    @Before
    public void markLog() {
        logStart = server().log().size();
    }

    /** Scrolls the form to the row with this key and returns the row's view. */
    static View row(RecyclerView form, Map<String, ?> items, String key) {
        int position = new ArrayList<>(items.keySet()).indexOf(key);
        assertTrue("no row " + key + " in " + items.keySet(), position >= 0);
        return item(form, position);
    }

    /** Scrolls a list to the position and returns that row's view. */
    static View item(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " not shown", holder);
        return holder.itemView;
    }

    static void type(View row, int field, String text) {
        ((EditText) row.findViewById(field)).setText(text);
    }

    /** Opens a select row's bottom sheet and picks the option at this position. */
    static void choose(FragmentActivity screen, View row, int option) {
        row.findViewById(R.id.input_txt).performClick();
        waitUntil("the bottom sheet", () -> sheet(screen) != null);
        item(sheet(screen), option).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView sheet(FragmentActivity screen) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && f.isResumed() && f.getView() != null) {
                return f.getView().findViewById(R.id.recycleView);
            }
        }
        return null;
    }

    /** Hands the result of a screen started for a result back to the screen that started it. */
    static void answer(Activity caller, Activity called) {
        shadowOf(caller).receiveResult(called.getIntent(), shadowOf(called).getResultCode(), shadowOf(called).getResultIntent());
    }

    static String latestToast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    static String latestDialogMessage() {
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** How many times this test sent the request, e.g. "POST /ads". */
    long requests(String request) {
        List<String> log = server().log();
        return log.subList(logStart, log.size()).stream().filter(line -> line.startsWith(request + " ")).count();
    }
}
