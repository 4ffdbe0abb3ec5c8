/*
 * Robolectric tests that drive an ad's comments screen against the local test server, either as a
 * guest or as a logged-in account. Each test opens an ad from the feed or from a push, then taps
 * through to the comments list. It checks the rows' texts, the dialogs, the toasts and the
 * server's request log. The comments load asynchronously, so each test waits for the adapter's
 * item count to reach its expected value before reading rows. Rows are compared as lists of their
 * visible texts, with the date removed by withoutDates.
 */
package com.selbevia.bazarkg.detail;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.bazarkg.CommentPostActivity;
import com.selbevia.bazarkg.CommentsAdActivity;
import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.ads.AdDetailActivity;
import com.selbevia.bazarkg.ads.AdsListActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

public class CommentsTest extends DetailTestBase {

    @Test
    public void userReadsPostsRepliesAndDeletesHisComment() {
        // In the expected rows, those from the logged-in account offer Delete and the others offer
        // Complain.
        AdDetailActivity camry = openFromFeed(loggedIn("700300400", "user12345"), "Toyota Camry 2015");
        TextView button = camry.findViewById(R.id.comments_btn);
        assertEquals("3 comments", button.getText().toString());
        button.performClick();
        // next is used rather than follow because the controller is needed later: pausing and
        // resuming it is what reloads the list.
        ActivityController<CommentsAdActivity> screen = next(camry, CommentsAdActivity.class);
        RecyclerView list = screen.get().findViewById(R.id.recycleView);
        waitUntil("the comments", () -> list.getAdapter().getItemCount() == 3);
        assertEquals(Arrays.asList(
                Arrays.asList("Nurai", "Is the price negotiable?", "Reply comment", "Delete"),
                Arrays.asList("Aibek", "A little, call me.", "Reply comment", "Complain"),
                Arrays.asList("Guest", "Was it ever in an accident?", "Reply comment", "Complain")), withoutDates(list));
        // The owner's answer is a reply: drawn under its comment, indented.
        assertTrue(row(list, 1).getPaddingLeft() > row(list, 0).getPaddingLeft());

        // The add item opens the post screen with no parent comment, so the text is sent as a
        // top-level comment.
        shadowOf(screen.get()).clickMenuItem(R.id.menu_item_add);
        CommentPostActivity post = follow(screen.get(), CommentPostActivity.class);
        // Submitting an empty text shows a dialog instead of sending anything.
        assertEquals("Please fill all fields", dialogAfter(() -> shadowOf(post).clickMenuItem(R.id.menu_item_submit)));
        ((TextView) post.findViewById(R.id.comment_txt)).setText("Can I see it tomorrow?");
        assertEquals("Comment sent", toastAfter(() -> shadowOf(post).clickMenuItem(R.id.menu_item_submit)));
        // The post screen closes itself after sending. The list only picks up the new comment once
        // the comments screen is paused and resumed, which takes the count from 3 to 4.
        assertTrue(post.isFinishing());
        screen.pause().resume();
        waitUntil("the new comment", () -> list.getAdapter().getItemCount() == 4);

        // Replying to row 2 puts the reply directly under that comment at index 3. This pushes the
        // top-level comment just posted from index 3 to index 4.
        row(list, 2).findViewById(R.id.replyComment_btn).performClick();
        CommentPostActivity reply = follow(screen.get(), CommentPostActivity.class);
        ((TextView) reply.findViewById(R.id.comment_txt)).setText("Me too, a friend said it was.");
        toastAfter(() -> shadowOf(reply).clickMenuItem(R.id.menu_item_submit));
        screen.pause().resume();
        waitUntil("the reply", () -> list.getAdapter().getItemCount() == 5);
        List<List<String>> rows = withoutDates(list);
        assertEquals(Arrays.asList("Nurai", "Me too, a friend said it was.", "Reply comment", "Delete"), rows.get(3));
        assertEquals(Arrays.asList("Nurai", "Can I see it tomorrow?", "Reply comment", "Delete"), rows.get(4));
        // The reply at index 3 is indented more than the top-level comment at index 4.
        assertTrue(row(list, 3).getPaddingLeft() > row(list, 4).getPaddingLeft());

        // Row 4 is the new top-level comment. It is confirmed with the positive button, and the
        // count drops from 5 back to 4.
        assertEquals("Are you sure delete comment", dialogAfter(row(list, 4).findViewById(R.id.deleteComment_btn)::performClick));
        assertEquals("Comment deleted", toastAfter(() -> press(BUTTON_POSITIVE)));
        waitUntil("the comment gone", () -> list.getAdapter().getItemCount() == 4);
        // Checked by text, because the positions of the remaining rows have shifted.
        assertFalse(withoutDates(list).toString().contains("Can I see it tomorrow?"));
    }

    @Test
    public void complaintAboutACommentIsSentAndAnEmptyOneRefused() {
        // home(null) without a login opens the ad as a guest.
        AdDetailActivity camry = openFromFeed(home(null).get(), "Toyota Camry 2015");
        camry.findViewById(R.id.comments_btn).performClick();
        CommentsAdActivity screen = follow(camry, CommentsAdActivity.class);
        RecyclerView list = screen.findViewById(R.id.recycleView);
        waitUntil("the comments", () -> list.getAdapter().getItemCount() == 3);
        // Confirming a complaint opens the post screen in complaint mode, where the name hint is
        // hidden.
        assertEquals("Comment complain confirm", dialogAfter(row(list, 2).findViewById(R.id.complainComment_btn)::performClick));
        press(BUTTON_POSITIVE);
        CommentPostActivity complaint = follow(screen, CommentPostActivity.class);
        assertEquals(View.GONE, complaint.findViewById(R.id.nameHint_txt).getVisibility());
        assertEquals("Complain cannot be empty", dialogAfter(() -> shadowOf(complaint).clickMenuItem(R.id.menu_item_submit)));
        ((TextView) complaint.findViewById(R.id.comment_txt)).setText("Rude");
        assertEquals("Thank you for review moderator will check",
                dialogAfter(() -> shadowOf(complaint).clickMenuItem(R.id.menu_item_submit)));
        // The log line carries ad 1 and comment 3, the comment behind row 2.
        assertTrue(requests().contains("POST /ads/1/comment/complain/3 200"));
    }

    @Test
    public void ownerOpensNewCommentsFromAPushAndTheyAreMarkedRead() {
        loggedIn("555100200", "seller123");
        // Push extras are all strings: the type, the comment and the ad.
        Intent push = new Intent().putExtra("type", "comment").putExtra("comment_id", "3").putExtra("ad_id", "1");
        // The launcher passes the push on, and the home screen starts the ad page by itself.
        AdDetailActivity camry = shown(follow(home(push).get(), AdDetailActivity.class));
        TextView button = camry.findViewById(R.id.comments_btn);
        // For the owner, the count shows unread comments until they are marked read.
        waitUntil("the count", () -> button.getText().toString().equals("3 comments, 1 new"));
        // The push opens the comments by itself, at the new one.
        follow(camry, CommentsAdActivity.class);
        // The read mark is checked in the server log rather than on screen.
        waitUntil("the read mark", () -> requests().contains("POST /ads/1/comment/read 200"));

        // Reopening ad 1 by another push reloads the count. The wait accepts any loaded count, and
        // the exact assertion then shows the text if ", 1 new" is still there.
        AdDetailActivity again = shown(openFromPush("archive_reminder", 1, 1));
        TextView count = again.findViewById(R.id.comments_btn);
        waitUntil("the count", () -> count.getText().toString().startsWith("3 comments"));
        assertEquals("3 comments", count.getText().toString());
    }

    @Test
    public void commentsClosedByTheAuthorOrOpenToUsersOnly() {
        AdsListActivity home = home(null).get();
        AdDetailActivity lessons = openFromFeed(home, "English lessons");
        TextView button = lessons.findViewById(R.id.comments_btn);
        // Comments closed by the author change the button's label, and tapping it gives only a
        // dialog.
        assertEquals("Comments not allowed", button.getText().toString());
        assertEquals("Comments disabled by author", dialogAfter(button::performClick));

        AdDetailActivity flat = openFromFeed(home, "1-room apartment for rent");
        flat.findViewById(R.id.comments_btn).performClick();
        CommentsAdActivity screen = follow(flat, CommentsAdActivity.class);
        // A guest may read these comments but not add one: a dialog appears and no screen is
        // started.
        assertEquals("Comments allowed registered users",
                dialogAfter(() -> shadowOf(screen).clickMenuItem(R.id.menu_item_add)));
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void shopOwnerDeletesCommentsOnHisShopsAds() {
        AdDetailActivity phone = openFromFeed(loggedIn("550500600", "dealer123"), "iPhone 12, used");
        phone.findViewById(R.id.comments_btn).performClick();
        CommentsAdActivity screen = follow(phone, CommentsAdActivity.class);
        RecyclerView list = screen.findViewById(R.id.recycleView);
        waitUntil("the comments", () -> list.getAdapter().getItemCount() == 2);
        // As a shop owner, this account may delete others' comments on the shop's ads, so the row
        // shows Delete.
        assertEquals(Arrays.asList("Nurai", "What is the battery health?", "Reply comment", "Delete"), withoutDates(list).get(0));
        dialogAfter(row(list, 0).findViewById(R.id.deleteComment_btn)::performClick);
        press(BUTTON_POSITIVE);
        // The count drops from 2 to 0, so deleting this comment also removes the second row with
        // it.
        waitUntil("the thread gone", () -> list.getAdapter().getItemCount() == 0);
    }

    /** The rows' texts without their dates ("20 hours ago"), which move with the clock. */
    private static List<List<String>> withoutDates(RecyclerView list) {
        // The date is taken to be the second visible text of every row. A row with fewer than two
        // texts makes remove(1) throw IndexOutOfBoundsException.
        List<List<String>> rows = rows(list);
        for (List<String> row : rows) {
            row.remove(1);
        }
        return rows;
    }
}
