/*
 * Runs the two-step login flow inside one frame: step A (the login tabs) is put on the back stack
 * first, and step B is added on top of it when a step A page reports a checked login. The
 * back-stack count tells the steps apart. One entry means only step A is shown, and more than one
 * means step B is on top. stepIndex mirrors this (0 or 1) for the toolbar's navigation button. The
 * step B fragment calls goToUserCabinet to finish the flow: with no account id it returns to step
 * A, and otherwise it signs the user in and closes the screen.
 */
package com.selbevia.bazarkg.login;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.LayoutInflaterCompat;
import androidx.fragment.app.FragmentTransaction;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.base.BaseActivity;
import com.selbevia.bazarkg.common.SharedData;
import com.selbevia.bazarkg.pages.SettingsActivity;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

public class LoginActivity extends BaseActivity implements LoginStepBFragment.OnFragmentInteractionListener,
        LoginStepAItemsFragment.OnFragmentInteractionListener {

    /**
     * 0 while step A is on top and 1 while step B is; it only decides what the toolbar navigation
     * click does.
     */
    int stepIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, because a LayoutInflater accepts one factory and AppCompat
        // installs its own during onCreate; passing the delegate keeps AppCompat view inflation
        // working under the icon-aware inflater.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentViewWithCloseButton(R.layout.activity_login);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (Build.VERSION.SDK_INT >= 21) {
            toolbar.setElevation(0);
            toolbar.bringToFront();
        }

        // On a fresh start step A becomes back-stack entry 1; after recreation the fragment
        // manager restores the stack, so only the toolbar state and stepIndex need rebuilding.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_layout, new LoginStepAFragment()).addToBackStack("stepa").commit();
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            setBackButton();
            stepIndex = 1;
        }

        toolbar.setNavigationOnClickListener(view -> {
            if (stepIndex == 0)
                finish();
            else
                goToLoginStepA();
        });
    }

    /**
     * The count guard stops the pop from ever removing step A's own entry, which would leave the
     * frame empty.
     */
    public void goToLoginStepA() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            setMenuButton();
            getSupportFragmentManager().popBackStack();
            stepIndex = 0;
        }
    }

    @Override
    public void goToLoginStepB(String type, String value, boolean exist) {
        setBackButton();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Uses add rather than replace, so step A stays underneath and reappears intact when step
        // B is popped.
        transaction.add(R.id.frame_layout, LoginStepBFragment.newInstance(type, value, exist)).addToBackStack("stepb").commit();
        stepIndex = 1;
    }

    @Override
    public void goToUserCabinet(String accountId, String token) {
        // An empty account id means the login did not complete, so the user goes back to step A
        // instead of being signed in.
        if(accountId.isEmpty()) {
            goToLoginStepA();
        } else {
            app.loginUser(accountId, getContentResolver());
            app.socketConnect(token);
            // Flags are raised so the cabinet and favorites screens reload for the new user.
            SharedData.refreshUserCabinet = true;
            SharedData.refreshFavoritesCabinet = true;
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        MenuItem settingsMenu = menu.findItem(R.id.menu_item_settings);
        settingsMenu.setIcon(new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_help).color(Color.WHITE).sizeDp(20));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_item_settings) {
            Intent settingsAct = new Intent(this, SettingsActivity.class);
            startActivity(settingsAct);
        }
        // The settings item still passes to the superclass, whose return value is reported.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // With only step A left, the screen closes instead of popping to an empty frame; with step
        // B on top, it returns to step A.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1)
            finish();
        else if (getSupportFragmentManager().getBackStackEntryCount() > 1)
            goToLoginStepA();
        else
            super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the login screen name to analytics on every resume.
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.login), null);
    }
}
