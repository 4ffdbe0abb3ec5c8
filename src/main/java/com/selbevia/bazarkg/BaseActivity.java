/*
 * A base activity for screens that share a toolbar and, optionally, a navigation drawer.
 * setContentView inflates the screen layout into a ViewStub inside a common drawer layout,
 * registers for app foreground events and builds the drawer with a profile header and numbered
 * items. The back and close variants install only the toolbar, so drawer stays null and every
 * drawer-dependent method checks for that. onResume fills the header and the notifications badge
 * from values stored through the shared application object. When the app returns to the
 * foreground, a logged-in user triggers a badge request whose result is stored and shown. The
 * class also serves as the callback for a two-step bottom sheet that leads to posting an ad.
 */
package com.selbevia.bazarkg;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.selbevia.bazarkg.common.ApiRestClient;
import com.selbevia.bazarkg.common.BottomSheetCustomFragment;
import com.selbevia.bazarkg.common.CustomPrimaryDrawerItem;
import com.selbevia.bazarkg.common.CustomProgressDialog;
import com.selbevia.bazarkg.common.SharedData;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.models.ItemObj;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.sjl.foreground.Foreground;
import com.yariksoffice.lingver.Lingver;

import cz.msebera.android.httpclient.Header;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity implements BottomSheetCustomFragment.CallbackClass, Foreground.Listener {
    /**
     * Set in onCreate from the application, which must be a SharedData; it is used for
     * preferences, cached maps and the profile image.
     */
    protected SharedData app;
    public Toolbar toolbar;
    // this is the drawer object itself.
    // use this to get/set properties
    protected Drawer drawer = null;

    /**
     * Built in initDrawer and null until then; updateBadge checks notificationsItem for that
     * reason.
     */
    protected PrimaryDrawerItem adsItem, searchItem, favoritesItem, postAdItem, notificationsItem, personalCabinetItem, helpItem, settingsItem;
    public CustomPrimaryDrawerItem urgentAdsItem;

    protected Activity rootActivity;
    protected CustomProgressDialog progressDialog;
    private IProfile profile;

    // the header holding the profile image.
    private AccountHeader headerResult = null;
    /**
     * Stops a second badge request from starting while one is pending. Every response callback
     * clears it.
     */
    private boolean isBadgeRequestInProgress;

    /**
     * The sheet currently on screen, dismissed before the next step opens.
     */
    private BottomSheetCustomFragment rootBottomSheetCustomFragment;
    private Drawable backDrawable, menuDrawable, closeDrawable;

    public FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Set only by setContentView and setContentViewWithBackButton, so close-button screens never
     * receive foreground events; released in onDestroy.
     */
    private Foreground.Binding listenerBinding;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast fails unless the manifest's application class is SharedData.
        app = (SharedData)this.getApplication();

        app.refreshIfNeeded();
        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);
        rootActivity = this;

        // Three white 18dp toolbar icons, created once and swapped in by the button helpers and
        // the close layout.
        menuDrawable = new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_menu)
                .color(Color.WHITE)
                .sizeDp(18);

        closeDrawable = new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_clear)
                .color(Color.WHITE)
                .sizeDp(18);

        backDrawable = new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_arrow_back)
                .color(Color.WHITE)
                .sizeDp(18);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // listen whenever app comes to foreground/background
        Foreground.init(this.getApplication());
    }


    /**
     * Subclasses calling the usual setContentView get the drawer layout, with their own layout
     * placed in the content_frame stub. super is called directly to avoid re-entering this
     * override. The drawer is built last because it needs the toolbar from the inflated layout.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.drawer_layout);
        ViewStub stub = (ViewStub) findViewById(R.id.content_frame);
        stub.setLayoutResource(layoutResID);
        stub.inflate();

        listenerBinding = Foreground.get(this.getApplication()).addListener(this);

        initDrawer();
    }

    /**
     * No drawer is built; the toolbar arrow goes through onBackPressed, which falls to the default
     * behaviour because drawer is null.
     */
    public void setContentViewWithBackButton(int layoutResID) {
        super.setContentView(R.layout.drawer_layout);
        ViewStub stub = (ViewStub) findViewById(R.id.content_frame);
        stub.setLayoutResource(layoutResID);
        stub.inflate();
        
        listenerBinding = Foreground.get(this.getApplication()).addListener(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Navigation calls finish directly and skips onBackPressed. No foreground listener is
     * registered on this path.
     */
    public void setContentViewWithCloseButton(int layoutResID) {
        super.setContentView(R.layout.drawer_layout);
        ViewStub stub = (ViewStub) findViewById(R.id.content_frame);
        stub.setLayoutResource(layoutResID);
        stub.inflate();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(closeDrawable);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Like the three button helpers below, this uses the action bar installed by one of the
     * setContentView variants.
     */
    public void toggleToolbar(boolean hide) {
        if(hide) {
            getSupportActionBar().hide();
        } else {
            getSupportActionBar().show();
        }
    }

    /**
     * Only the indicator icon changes; a tap still runs whatever navigation listener was installed
     * earlier.
     */
    public void setBackButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(backDrawable);
    }

    public void setMenuButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(menuDrawable);
    }

    public void setCloseButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(closeDrawable);
    }


    /**
     * Builds the header with an empty placeholder profile (identifier 100) that updateProfileInfo
     * fills in later. The click listener switches on the numeric identifiers given to the items
     * here.
     */
    private void initDrawer() {
        // Handle Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //if you want to update the items at a later time it is recommended to keep it in a variable
        profile = (IProfile) new ProfileDrawerItem().withName("")
                .withEmail("")
                .withIdentifier(100);

        headerResult = new AccountHeaderBuilder()
                .withActivity(this)
                .withSelectionListEnabledForSingleProfile(false)
                .withOnAccountHeaderSelectionViewClickListener(new AccountHeader.OnAccountHeaderSelectionViewClickListener() {
                    @Override
                    public boolean onClick(View view, IProfile profile) {

                        //sending user to user page when user profile photo was clicked
                        Utilities.openUserCabinetPage(BaseActivity.this);
                        return false;
                    }
                })
                .withOnAccountHeaderProfileImageListener(new AccountHeader.OnAccountHeaderProfileImageListener() {
                    @Override
                    public boolean onProfileImageClick(View view, IProfile profile, boolean current) {
                        //sending user to user page when user profile photo was clicked
                        Utilities.openUserCabinetPage(BaseActivity.this);

                        return false;
                    }

                    @Override
                    public boolean onProfileImageLongClick(View view, IProfile profile, boolean current) {
                        return false;
                    }
                })
                .addProfiles(
                        profile
                )
                .build();


        adsItem = new PrimaryDrawerItem().withName(R.string.ads).withIcon(GoogleMaterial.Icon.gmd_dashboard).withIdentifier(8);
        urgentAdsItem = (CustomPrimaryDrawerItem) new CustomPrimaryDrawerItem()
                .withTextColor(Color.rgb(0xff, 0x99, 0x02))
                .withSelectedTextColor(Color.rgb(0xff, 0x99, 0x02))
                .withIconColor(Color.rgb(0xff, 0x99, 0x02))
                .withSelectedIconColor(Color.rgb(0xff, 0x99, 0x02))
                .withName(R.string.urgent).withIdentifier(9).withIcon(R.drawable.menu_urgent);
        // Search and post-ad are not selectable, so tapping them does not leave them marked as the
        // current item.
        searchItem = new PrimaryDrawerItem().withName(R.string.search).withIcon(R.drawable.menu_search).withIdentifier(1).withSelectable(false);
        favoritesItem = new PrimaryDrawerItem().withName(R.string.favorites).withIcon(R.drawable.menu_favorites).withIdentifier(2);
        postAdItem = new PrimaryDrawerItem().withName(R.string.post_ad).withIcon(R.drawable.menu_post_ad).withIdentifier(3).withSelectable(false);
        notificationsItem = new PrimaryDrawerItem().withName(R.string.notifications).withIcon(R.drawable.menu_notifications).withIdentifier(4);
        // The name stays empty until updateProfileInfo sets either the login title or the personal
        // cabinet title.
        personalCabinetItem = new PrimaryDrawerItem().withName("").withIcon(R.drawable.menu_account).withIdentifier(5);
        helpItem = new PrimaryDrawerItem().withName(R.string.help).withIcon(R.drawable.menu_about).withIdentifier(7);

        //create the drawer and remember the `Drawer` result object
        drawer = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withHasStableIds(true)
                .withTranslucentStatusBar(true)
                .withAccountHeader(headerResult) //set the AccountHeader we created earlier for the header
                .addDrawerItems(
                        adsItem,
                        searchItem,
                        urgentAdsItem,
                        favoritesItem,
                        postAdItem,
                        notificationsItem,
                        personalCabinetItem,
                        helpItem
                )
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        if (drawerItem != null) {
                            Intent intent = null;
                            Intent intent2;
                            if (drawerItem.getIdentifier() == 8) {
                                intent = new Intent(BaseActivity.this, AdsListActivity.class);
                            } else if (drawerItem.getIdentifier() == 1) {
                                intent = new Intent(BaseActivity.this, SearchAdsActivity.class);
                            } else if (drawerItem.getIdentifier() == 2) {
                                intent = new Intent(BaseActivity.this, FavoriteAdsActivity.class);
                            } else if (drawerItem.getIdentifier() == 3) {
                                postaAdWizard();
                            } else if (drawerItem.getIdentifier() == 4) {
                                // user must be logged in.
                                if(!SharedData.isLoggedIn) {
                                    Utilities.openLoginPage(BaseActivity.this);
                                    return false;
                                }

                                intent = new Intent(BaseActivity.this, NotificationsActivity.class);
                            } else if (drawerItem.getIdentifier() == 5) {
                                if(SharedData.isLoggedIn) {
                                    Utilities.openUserCabinetPage(BaseActivity.this);
                                    return false;
                                } else {
                                    Utilities.openLoginPage(BaseActivity.this);
                                    return false;
                                }
                            } else if (drawerItem.getIdentifier() == 7) {
                                intent2 = new Intent(BaseActivity.this, SettingsActivity.class);
                                BaseActivity.this.startActivity(intent2);
                            } else if(drawerItem.getIdentifier() == 9) {
                                intent2 = new Intent(BaseActivity.this, UrgentAdsActivity.class);
                                BaseActivity.this.startActivity(intent2);
                            }

                            if (intent != null) {
                                BaseActivity.this.startActivity(intent);
                            }
                        }
                        return false;
                    }
                })
                .withShowDrawerOnFirstLaunch(false)
                .build();
    }

    /**
     * Drawer and header state are saved only when a drawer was built. Both calls return the
     * bundle, which is then handed to super.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //add the values which need to be saved from the drawer and the header to the bundle
        if (drawer != null) {
            outState = drawer.saveInstanceState(outState);
            outState = headerResult.saveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }


    /**
     * Back closes an open drawer first; only a second press leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (drawer != null) {
            //handle the back press :D close the drawer first and if the drawer is closed close the activity
            if (drawer.isDrawerOpen()) {
                drawer.closeDrawer();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Posting needs a login; logged-in users start at category selection.
     */
    public void postaAdWizard() {
        if(SharedData.isLoggedIn) {
            Intent intent = new Intent(BaseActivity.this, CategorySelectActivity.class);
            startActivity(intent);
        } else {
            Utilities.openLoginPage(BaseActivity.this);
        }
    }

    /**
     * Two-step picker that dismisses the sheet before either step. Choosing a type opens a
     * new sheet with the category list, carrying the type id in the header's dataStr. Choosing a
     * category then opens PostAdActivity with both ids.
     */
    @Override
    public void bottomSheetItemClicked(ItemObj itemObj, int position, JSONObject object) {

        if(rootBottomSheetCustomFragment != null) {
            rootBottomSheetCustomFragment.dismiss();
        }

        try {
            // First step: the rows of the next sheet come from the app's "category" map, in the
            // map's insertion order.
            if (itemObj.key == "type") {
                LinkedHashMap<String, JSONObject> map = app.getMapData("category");
                JSONArray categoryArray = new JSONArray(map.values());

                // The header's key "category" routes the next click to the branch below; the type
                // id travels in dataStr.
                ItemObj headerItem = new ItemObj(getResources().getString(R.string.type_ad_category), "", 0, "category", false, false, -1);
                headerItem.dataStr = object.getString("id");

                rootBottomSheetCustomFragment = new BottomSheetCustomFragment(headerItem, categoryArray, this);
                rootBottomSheetCustomFragment.setCallback(this);
                rootBottomSheetCustomFragment.show(getSupportFragmentManager(), rootBottomSheetCustomFragment.getTag());

            } else if (itemObj.key == "category") {
                // Example: type id "3" in dataStr and a category with id 12 give extras type_id=3
                // and category_id=12. Parsing a non-numeric dataStr throws NumberFormatException,
                // which the JSONException catch does not cover.
                int typeID = Integer.valueOf(itemObj.dataStr);

                int categoryID = object.getInt("id");


                Intent intent = new Intent(BaseActivity.this, PostAdActivity.class);
                intent.putExtra("type_id", typeID);
                intent.putExtra("category_id", categoryID);
                startActivity(intent);
            }

        } catch (JSONException ignored) {}
    }

    /**
     * Only one request runs at a time. A JSON reply with outcome "success" stores data.badge under
     * the "badge" preference and shows it; every other reply only clears the in-progress flag.
     */
    private void getBadge() {
        if(isBadgeRequestInProgress) {
            return;
        }
        isBadgeRequestInProgress = true;

        ApiRestClient.getAuth("/self/badge", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome")) {
                        String outcome = response.getString("outcome");
                        if (outcome.equals("success")) {
                            JSONObject data = response.getJSONObject("data");
                            int badge = data.getInt("badge");

                            app.saveIntToPref("badge", badge);

                            updateBadge(String.valueOf(badge));
                        }
                    }
                } catch (JSONException ignored) {
                }
                // Cleared after parsing, even when a missing key threw, so the next foreground
                // event can ask again.
                isBadgeRequestInProgress = false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                isBadgeRequestInProgress = false;

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                isBadgeRequestInProgress = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                isBadgeRequestInProgress = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                isBadgeRequestInProgress = false;

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                isBadgeRequestInProgress = false;

            }
        });
    }

    /**
     * Refreshed on every resume so login changes made on other screens appear in the header.
     */
    @Override
    protected void onResume() {
        super.onResume();

        updateProfileInfo();
    }

    /**
     * Returns at once when no drawer was built. A logged-in user gets the name from the stored
     * selfInfoData JSON, then the first phone as the second line, or the email when the phones
     * array is empty, and the stored avatar or the default icon. A logged-out user sees the login
     * title with an empty second line and no badge.
     */
    public void updateProfileInfo() {
        if(drawer == null) {
            return;
        }

        String personalCabinet_title = getResources().getString(R.string.login_registration);

        Utilities.isNightMode(this);

        String profileName = "";
        String profileEmail = "";
        String badges = "";
        if(SharedData.isLoggedIn) {
            personalCabinet_title = getResources().getString(R.string.personal_cabinet);

            // Read from the value getBadge stored; a stored 0 becomes "0" and updateBadge blanks
            // it.
            badges = String.valueOf(app.getIntFromPref("badge"));

            try {
                String selfInfoData = app.getStringFromPref("selfInfoData");
                if (selfInfoData != null) {
                    JSONObject dataInfoJson = new JSONObject(selfInfoData);

                    profileName = dataInfoJson.getString("name");

                    // A missing key throws JSONException and leaves the values read so far, with
                    // the rest still empty.
                    JSONArray phones = dataInfoJson.getJSONArray("phones");
                    if (phones.length() > 0) {
                        profileEmail = phones.getString(0);
                    } else {
                        profileEmail = dataInfoJson.getString("email");
                    }
                }
            } catch (JSONException ignored) {
            }

            Bitmap profileImg = app.getProfileImage();
            if(profileImg != null) {
                profile.withIcon(profileImg);
            } else {
                profile.withIcon(R.drawable.account_avatar_ic);
            }

        } else {
            profileName = getResources().getString(R.string.login_registration);
            profile.withIcon(R.drawable.account_avatar_ic);

        }

        profile.withName(profileName);
        profile.withEmail(profileEmail);

        headerResult.updateProfile(profile);

        personalCabinetItem.withName(personalCabinet_title);
        drawer.updateItem(personalCabinetItem);

        updateBadge(badges);
    }

    /**
     * "0" is turned into an empty badge. The circle color is used only when Utilities.isValidBadge
     * accepts the text, and transparent otherwise. Does nothing before the drawer exists.
     */
    public void updateBadge(String numBadges) {
        if(notificationsItem == null || drawer == null) {
            return;
        }

        if(numBadges.equals("0")) {
            numBadges = "";
        }

        int imgRes = R.color.transparent;

        if(Utilities.isValidBadge(numBadges) == true) {
            imgRes = R.color.badgeCircle;
        }
        notificationsItem.withBadge(numBadges).withBadgeStyle((BadgeStyle)new BadgeStyle().withTextColor(Color.WHITE).withColorRes(imgRes));
        drawer.updateItem(notificationsItem);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The stored code "kg" is replaced with "ky" before it is compared with the current locale
        // and passed to Lingver.
        String locale = SharedData.language;
        if(locale.equals("kg")){
            locale = "ky";
        }

        if(!Lingver.getInstance().getLocale().equals(locale)) {
            Lingver.getInstance().setLocale(this, locale);
        }
    }


    @Override
    public void onBecameForeground() {
        // refresh the notifications badge when the app comes back to the foreground
        if(SharedData.isLoggedIn) {
            getBadge();
        }
    }

    @Override
    public void onBecameBackground() {
    }

    @Override
    protected void onDestroy() {
        // Unbound before super and cleared so a destroyed activity no longer receives foreground
        // callbacks.
        if (listenerBinding != null) {
            listenerBinding.unbind();
            listenerBinding = null;
        }
        super.onDestroy();
    }

}
