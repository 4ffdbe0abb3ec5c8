/*
 * Signs a user in, opens the profile settings from the cabinet, and checks that each change is
 * sent to the server and shown again. Settings are reopened through the cabinet after backHome, so
 * values are read back from the server, not from the old screen. Screens started for a result (the
 * image picker and the add-phone-or-mail screen) are built with their own Robolectric controllers.
 * Their results are handed back to the settings by hand with receiveResult. Dialogs are caught
 * with dialogAfter and answered with press, both from AccountTestBase.
 */
package com.selbevia.bazarkg.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gun0912.tedpicker.ImagePickerActivity;
import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.common.SharedData;
import com.selbevia.bazarkg.userprofile.UserAddPhoneEmailActivity;
import com.selbevia.bazarkg.userprofile.UserChangePasswordActivity;
import com.selbevia.bazarkg.userprofile.UserSettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The profile settings, opened from the personal cabinet: name, notification switches,
 * avatar, phones and e-mail, password and logout.
 */
public class ProfileSettingsTest extends AccountTestBase {

    @Test
    public void nameSwitchesAndAvatarAreSavedAndLogoutClearsTheUser() throws IOException {
        home = startApp();
        signIn("555100200", "seller123");
        UserSettingsActivity settings = openSettings();
        EditText name = settings.findViewById(R.id.username_txt);
        assertEquals("Aibek", name.getText().toString());
        name.setText("Aibek T.");
        // The name is saved by the end icon of the material text field, not by a separate button.
        settings.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        waitUntil("the name to be saved", () -> ShadowToast.getLatestToast() != null);
        assertEquals(settings.getString(R.string.your_name_changed),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
        Switch messages = settings.findViewById(R.id.notification_message_sw);
        assertTrue(messages.isChecked());
        // The count of successful PATCH entries is taken before the tap, so the wait notices one
        // new save even if earlier saves are in the log.
        int saved = Collections.frequency(server().log(), "PATCH /self/info 200");
        messages.performClick();
        waitUntil("the switch to be saved", () -> Collections.frequency(server().log(), "PATCH /self/info 200") > saved);

        // no avatar yet: a tap opens the picker; the picked picture is uploaded and shown
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", new File(pictures, "me.jpg"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        settings.findViewById(R.id.upload_image).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        // The picker is not run by the settings screen. It is built from the recorded intent, its
        // first cell is tapped, and its result is passed back by hand.
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick.intent).setup().get();
        GridView grid = picker.findViewById(R.id.image_picker_grid);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        picker.findViewById(R.id.image_picker_done).performClick();
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        ImageView avatar = settings.findViewById(R.id.user_image);
        // The avatar counts as uploaded once its drawable is no longer made from the placeholder
        // resource.
        waitUntil("the upload", () -> shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.account_avatar);

        // the cabinet shows what the server now holds; settings opened again offer to delete the avatar
        settings.onBackPressed();
        // Going back closes settings. home then reloads the cabinet, which must show the saved
        // name.
        backHome(settings);
        TextView cabinetName = home.findViewById(R.id.username_txt);
        waitUntil("the new name", () -> "Aibek T.".equals(cabinetName.getText().toString()));
        settings = openSettings();
        // The message switch, turned off earlier, comes back off from the server.
        assertFalse(((Switch) settings.findViewById(R.id.notification_message_sw)).isChecked());
        // A final copy is needed because settings is reassigned and the lambda below can only
        // capture a final variable.
        UserSettingsActivity again = settings;
        // Now that an avatar exists, tapping it asks to delete instead of opening the picker.
        AlertDialog choice = dialogAfter(() -> again.findViewById(R.id.upload_image).performClick());
        press(choice, DialogInterface.BUTTON_POSITIVE);
        ImageView shown = settings.findViewById(R.id.user_image);
        waitUntil("the avatar to be deleted", () -> shadowOf(shown.getDrawable()).getCreatedFromResId() == R.drawable.account_avatar);

        // logout: the cabinet shows the login prompt, and nothing of the user is kept
        settings.findViewById(R.id.logout_btn).performClick();
        backHome(settings);
        assertFalse(SharedData.isLoggedIn);
        assertNull(SharedData.token);
        assertNull(app.getStringFromPref("selfInfoData"));
        assertEquals(View.GONE, app.badgeCount_txt.getVisibility());
        View prompt = home.findViewById(R.id.login_layout);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        prompt.findViewById(R.id.login_btn).performClick();
        follow(home, LoginActivity.class);
    }

    @Test
    public void phonesAndMailAreAddedWithACodeAndDeleted() {
        home = startApp();
        signIn("555100200", "seller123");
        UserSettingsActivity settings = openSettings();
        RecyclerView phones = settings.findViewById(R.id.phonesRecycleView);
        RecyclerView mails = settings.findViewById(R.id.emailsRecycleView);
        // Before any change, the phone list holds the login phone, and the add row has no
        // phone_txt.
        assertEquals(List.of("+996555100200"), rows(phones));

        // a phone: the wrong code is refused, the right one adds it
        UserAddPhoneEmailActivity add = startAdding(settings, phones);
        ((EditText) add.findViewById(R.id.phone_txt)).setText("777888999");
        // The add screen's login button asks for a code for the entered number, and then shows the
        // code field.
        add.findViewById(R.id.login_btn).performClick();
        View codeLayout = add.findViewById(R.id.code_layout);
        waitUntil("the code to be sent", () -> codeLayout.getVisibility() == View.VISIBLE);
        String code = codeFor("+996777888999");
        EditText codeText = add.findViewById(R.id.code_txt);
        // Setting the code text triggers the check. wrongCode changes only the first digit, so the
        // rejection is about that code.
        assertEquals("Wrong code", message(dialogAfter(() -> codeText.setText(wrongCode(code)))));
        codeText.setText(code);
        // Closes the add screen through its result and refreshes the list in the settings.
        finishAdding(settings, add);
        assertEquals(List.of("+996555100200", "+996777888999"), rows(phones));

        // an e-mail
        add = startAdding(settings, mails);
        ((EditText) add.findViewById(R.id.email_txt)).setText("aibek@mail.example");
        add.findViewById(R.id.login_btn).performClick();
        View mailCode = add.findViewById(R.id.code_layout);
        waitUntil("the mail to be sent", () -> mailCode.getVisibility() == View.VISIBLE);
        ((EditText) add.findViewById(R.id.code_txt)).setText(codeFor("aibek@mail.example"));
        finishAdding(settings, add);
        // The mail list started empty, so it now holds only the added address.
        assertEquals(List.of("aibek@mail.example"), rows(mails));

        // deleting asks first; the last way to log in can't be deleted
        delete(phones, 0, "+996555100200");
        waitUntil("the phone to be deleted", () -> phones.getAdapter().getItemCount() == 2);
        delete(mails, 0, "aibek@mail.example");
        waitUntil("the mail to be deleted", () -> rows(mails).isEmpty());
        // delete() confirms as usual. The refusal is a second dialog, newer than the confirmation,
        // and dialogAfter returns that one.
        AlertDialog refused = dialogAfter(() -> delete(phones, 0, "+996777888999"));
        assertEquals("This is your only way to log in, add another one first", message(refused));

        settings.onBackPressed();
        backHome(settings);
        settings = openSettings();
        // Reopened settings confirm that the server now holds only the added phone.
        assertEquals(List.of("+996777888999"), rows(settings.findViewById(R.id.phonesRecycleView)));
    }

    @Test
    public void changedPasswordWorksAtTheNextLogin() {
        home = startApp();
        signIn("555100200", "seller123");
        UserSettingsActivity settings = openSettings();
        settings.findViewById(R.id.change_pass_btn).performClick();
        UserChangePasswordActivity change = follow(settings, UserChangePasswordActivity.class);
        EditText password = change.findViewById(R.id.password_txt);
        EditText again = change.findViewById(R.id.repassword_txt);
        // Saving is a menu item, not a button, so it is clicked through the shadow activity.
        Runnable save = () -> shadowOf(change).clickMenuItem(R.id.menu_item_save);
        // Empty fields are refused with the generic message. Five characters are refused by the
        // length rule.
        assertEquals(change.getString(R.string.check_entered_values), message(dialogAfter(save)));
        password.setText("abc12");
        again.setText("abc12");
        assertEquals("The password must have at least 6 characters", message(dialogAfter(save)));
        password.setText("aibek2025");
        again.setText("aibek2025");
        save.run();
        // The change screen closes itself once the server accepts the password.
        waitUntil("the new password", change::isFinishing);

        // Settings is still open under the closed change screen. Logging out from it brings home
        // back, ready for a fresh sign-in.
        settings.findViewById(R.id.logout_btn).performClick();
        backHome(settings);
        // signIn fails unless the login closes, so this proves the new password is accepted.
        signIn("555100200", "aibek2025");
        assertTrue(SharedData.isLoggedIn);
    }

    private UserSettingsActivity openSettings() {
        home.findViewById(R.id.personal_cabinet_item).performClick();
        // The notifications_txt row is what leads to UserSettingsActivity here, as leaveHome's
        // class shows.
        View row = home.findViewById(R.id.notifications_txt);
        // The settings menu item only shows once the cabinet has loaded for the signed-in user, so
        // its presence is used as the signal to tap.
        waitUntil("the cabinet", () -> shadowOf(home).getOptionsMenu().findItem(R.id.menu_item_settings) != null);
        row.performClick();
        return leaveHome(UserSettingsActivity.class);
    }

    /** Taps the add row of the list and starts the screen it asks for. */
    private static UserAddPhoneEmailActivity startAdding(UserSettingsActivity settings, RecyclerView list) {
        // The add row is the list's last adapter position, after all phones or e-mails.
        list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView.findViewById(R.id.add_btn).performClick();
        // peek leaves the intent queued. finishAdding later takes the same intent with
        // getNextStartedActivityForResult to address the result.
        Intent intent = shadowOf(settings).peekNextStartedActivityForResult().intent;
        ActivityController<UserAddPhoneEmailActivity> controller = Robolectric.buildActivity(UserAddPhoneEmailActivity.class, intent);
        // The controller is added to the shared followed list, as follow does for the screens it
        // opens.
        followed.add(controller);
        return controller.setup().get();
    }

    /** The code is right: the screen closes and hands its result back to the settings. */
    private static void finishAdding(UserSettingsActivity settings, UserAddPhoneEmailActivity add) {
        waitUntil("the code to be accepted", add::isFinishing);
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        // The add screen's own result code and data are fed to the settings, so the settings react
        // as if the screen had returned normally.
        shadowOf(settings).receiveResult(started.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phones or e-mails listed (the add row has none). */
    private static List<String> rows(RecyclerView list) {
        // Pending list updates are laid out first. The laid-out children are read, not the
        // adapter.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView value = list.getChildAt(i).findViewById(R.id.phone_txt);
            // Rows without a phone_txt, such as the add row, are skipped.
            if (value != null) {
                texts.add(value.getText().toString());
            }
        }
        return texts;
    }

    /** Taps the clear button of a row and confirms. */
    private static void delete(RecyclerView list, int row, String value) {
        AlertDialog confirm = dialogAfter(() -> list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.clearPhone_btn).performClick());
        // The confirmation must name the phone or e-mail that is about to be deleted.
        assertTrue(message(confirm).contains(value));
        press(confirm, DialogInterface.BUTTON_POSITIVE);
    }
}
