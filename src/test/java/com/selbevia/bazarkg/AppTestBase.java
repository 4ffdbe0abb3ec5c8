package com.selbevia.bazarkg;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.gun0912.tedpicker.ImagePickerActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.selbevia.bazarkg.ads.AdsListActivity;
import com.selbevia.bazarkg.common.SharedData;
import com.selbevia.bazarkg.login.LoginActivity;
import com.selbevia.bazarkg.login.LoginStepBFragment;
import com.selbevia.bazarkg.network.ApiRestClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.StubServer;

/**
 * Runs the app against the stand-in server, which is started once in this process and put back
 * to its data file before each test. The app's requests answer on other threads, so the tests
 * idle the main looper until what they wait for has arrived.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    private static StubServer server;
    protected SharedData app;
    /** The home screen's controller that startApp kept, to leave the screen and come back to it. */
    protected ActivityController<AdsListActivity> homeController;

    @Before
    public void startServer() {
        if (server == null) {
            server = StubServer.start(8480);
        }
        server.reset();
        // A real start of the app has no token yet; this static outlives the test before.
        SharedData.token = null;
        app = (SharedData) RuntimeEnvironment.getApplication();
    }

    protected static StubServer server() {
        return server;
    }

    /** Idles the main looper until the condition holds, for ten seconds at most. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The app's HTTP client, which ApiRestClient keeps private, so that a test can give it another thread pool. */
    protected static AsyncHttpClient appClient() throws ReflectiveOperationException {
        Field client = ApiRestClient.class.getDeclaredField("client");
        client.setAccessible(true);
        return (AsyncHttpClient) client.get(null);
    }

    /** What the server logged since the mark (its log lasts the whole run). */
    protected static List<String> loggedSince(int mark) {
        List<String> log = server.log();
        return log.subList(mark, log.size());
    }

    /** The last code the server sent to this phone or e-mail, read from its log. */
    protected static String codeFor(String target) {
        String code = null;
        Pattern pattern = Pattern.compile("^CODE " + Pattern.quote(target) + " (\\d+)$");
        for (String line : server.log()) {
            Matcher m = pattern.matcher(line);
            if (m.find()) {
                code = m.group(1);
            }
        }
        assertNotNull("no code logged for " + target, code);
        return code;
    }

    /** Starts the launcher and follows it to the home screen, once the feed has its ads. */
    protected AdsListActivity startApp() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitUntil("the launcher to open the home screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent home = shadowOf(splash).getNextStartedActivity();
        homeController = Robolectric.buildActivity(AdsListActivity.class, home).setup();
        AdsListActivity activity = homeController.get();
        RecyclerView feed = activity.findViewById(R.id.recycle_view);
        waitUntil("the feed", () -> feed.getAdapter() != null && feed.getAdapter().getItemCount() > 1);
        return activity;
    }

    /**
     * Logs in through the login screens (phone tab, then the password step), as a user does from
     * any place that asks for a login.
     */
    protected static void logIn(String phoneDigits, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.phone_txt)).setText(phoneDigits);
        login.findViewById(R.id.login_btn).performClick();
        View step = stepB(login);
        ((EditText) step.findViewById(R.id.password_txt)).setText(password);
        step.findViewById(R.id.login_btn).performClick();
        waitUntil("the login", login::isFinishing);
    }

    /** Waits for the second login step (the password or the code) and returns its view. */
    protected static View stepB(LoginActivity login) {
        View[] view = new View[1];
        waitUntil("the second login step", () -> {
            for (Fragment f : login.getSupportFragmentManager().getFragments()) {
                if (f instanceof LoginStepBFragment && f.getView() != null) {
                    view[0] = f.getView();
                }
            }
            return view[0] != null;
        });
        return view[0];
    }

    /** Creates, starts and resumes the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(expected.getSimpleName() + " was not started", next);
        if (!expected.getName().equals(next.getComponent().getClassName())) {
            fail("started " + next.getComponent().getClassName() + " instead of " + expected.getName());
        }
        ActivityController<T> controller = Robolectric.buildActivity(expected, next);
        followed.add(controller);
        return controller.setup().get();
    }

    /** Screens that follow (or a test) started; those that finished are destroyed after the test, as Android does. */
    protected static final List<ActivityController<?>> followed = new ArrayList<>();

    @After
    public void destroyFinishedScreens() {
        for (ActivityController<?> controller : followed) {
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        followed.clear();
    }

    /** The row's view at this position of the screen's list (R.id.recycleView), once laid out. */
    protected static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycleView);
        list.scrollToPosition(position);
        waitUntil("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Waits for an alert dialog to show and returns its message. */
    protected static String dialogMessage(String what) {
        waitUntil(what, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Puts the stand-in server's seed pictures into the device's Pictures folder, where the picker looks. */
    protected static void putPictures(String... names) {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        assertTrue(pictures.isDirectory() || pictures.mkdirs());
        for (String name : names) {
            try (InputStream in = AppTestBase.class.getResourceAsStream("/server/media/" + name);
                 OutputStream out = new FileOutputStream(new File(pictures, name))) {
                in.transferTo(out);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** In the image picker the screen started last, picks the images at these places and answers the screen. */
    protected static void pickImages(Activity screen, int... positions) {
        ImagePickerActivity picker = follow(screen, ImagePickerActivity.class);
        GridView grid = picker.findViewById(R.id.image_picker_grid);
        for (int position : positions) {
            grid.performItemClick(null, position, position);
        }
        picker.findViewById(R.id.image_picker_done).performClick();
        shadowOf(screen).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Every text shown in the view tree, in layout order. */
    protected static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
