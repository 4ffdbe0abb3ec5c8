package com.selbevia.bazarkg.base;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.ads.AdsListActivity;
import com.selbevia.bazarkg.ads.AdsListFragment;
import com.selbevia.bazarkg.ads.MyAdsActivity;
import com.selbevia.bazarkg.ads.UrgentAdsActivity;
import com.selbevia.bazarkg.chat.ChatActivity;
import com.selbevia.bazarkg.common.SharedData;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.company.CompaniesActivity;
import com.selbevia.bazarkg.helpers.CustomPrimaryDrawerItem;
import com.selbevia.bazarkg.helpers.CustomProgressDialog;
import com.selbevia.bazarkg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.bazarkg.models.ItemObj;
import com.selbevia.bazarkg.pages.CategorySelectActivity;
import com.selbevia.bazarkg.pages.FavoritesListFragment;
import com.selbevia.bazarkg.pages.SettingsActivity;
import com.selbevia.bazarkg.search.SearchAdsActivity;
import com.selbevia.bazarkg.userprofile.UserCabinetFragment;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.yariksoffice.lingver.Lingver;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends RootActivity implements BottomSheetCustomFragment.CallbackClass, NavigationBarView.OnItemSelectedListener, SharedData.SocketInitListener, SharedData.SelfBadgeListener {

    public BottomNavigationView bottomNavigationView;

    protected SecondaryDrawerItem adsItem, favoritesItem, postAdItem, myAdsItem, companiesItem, searchItem, helpItem;
    public CustomPrimaryDrawerItem urgentAdsItem;

    protected Activity rootActivity;
    protected CustomProgressDialog progressDialog;

    private Drawable menuDrawable;

    public final Fragment adsListFragment = AdsListFragment.newInstance(1, "search", null, null, -1);
    public final Fragment favoritesFragment = FavoritesListFragment.newInstance();
    public final Fragment userCabinetFragment = UserCabinetFragment.newInstance(0);
    public final FragmentManager fragmentManager = getSupportFragmentManager();
    private Fragment active = adsListFragment;

    public ViewStub content;
    public TextView toolbar_txt;
    public ImageView arrow_down_img;

    private BottomSheetCustomFragment bottomSheetCustomFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (SharedData) getApplication();
        app.refreshIfNeeded();
        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);

        rootActivity = this;

        menuDrawable = new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_menu).color(Color.WHITE).sizeDp(18);
        closeDrawable = new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_clear).color(Color.WHITE).sizeDp(18);
        backDrawable = new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_arrow_back).color(Color.WHITE).sizeDp(18);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        app.setFirebaseAnalytics(mFirebaseAnalytics);
        app.onSocketInitListener = (SharedData.SocketInitListener) this;
        app.onSelfBadgeListener = (SharedData.SelfBadgeListener) this;
    }

    public void openFragment(String str, Fragment adsListFragment, int index, SecondaryDrawerItem item){
        if (bottomNavigationView == null) {
            // Only the home screen (setContent) holds the tabs, so other screens open it on that tab.
            Intent intent = new Intent(this, AdsListActivity.class);
            intent.putExtra("tab", index);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return;
        }
        String title = str;
        if (index == 0) {
            try {
                JSONObject city = new JSONObject(app.getStringFromPref("region_id"));
                title = city.getString("name");
            } catch (JSONException e) {}
            arrow_down_img.setVisibility(View.VISIBLE);
        }
        else {
            arrow_down_img.setVisibility(View.GONE);
        }
        toolbar_txt.setText(title);
        mFirebaseAnalytics.setCurrentScreen(this, title, null);
        app.drawer.setSelection(item, false);

        setFragment(adsListFragment, index);
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        setMenuItem(item.getItemId());
        return false;
    }

    public void setMenuItem(int itemId) {
        if (itemId == R.id.main_item) {
            if (bottomNavigationView.getSelectedItemId() == R.id.main_item) {
                ((AdsListFragment)adsListFragment).scrollToTop();
            }
            else {
                openFragment(getResources().getString(R.string.ads), adsListFragment, 0, adsItem);
            }
        }
        else if (itemId == R.id.favorites_item) {
            openFragment(getResources().getString(R.string.favorites), favoritesFragment, 1, favoritesItem);
        }
        else if (itemId == R.id.postad_item) {
            postaAdWizard();
        }
        else if (itemId == R.id.notifications_item) {
            if (SharedData.isLoggedIn ) {
                Intent i = new Intent(this, ChatActivity.class);
                startActivity(i);
            }
            else {
                Utilities.openLoginPage(this);
            }
        }
        else if (itemId == R.id.personal_cabinet_item) {
            if (SharedData.isLoggedIn) {
                openFragment(getResources().getString(R.string.personal_cabinet), userCabinetFragment, 4, app.profileItem);
            }
            else {
                Utilities.openLoginPage(this);
            }
        }
    }

    public void setFragment(Fragment f, int index) {
        if (f.isAdded()) {
            fragmentManager.beginTransaction().hide(active).show(f).commit();
        }
        else {
            fragmentManager.beginTransaction().add(R.id.frame_layout, f).commit();
        }
        bottomNavigationView.getMenu().getItem(index).setChecked(true);
        active = f;
    }

    public void setContent() {
        super.setContentView(R.layout.base_drawer_layout);
        bottomNavigationView = findViewById(R.id.bottom_nav);
        bottomNavigationView.setOnItemSelectedListener(this);
        bottomNavigationView.setVisibility(View.VISIBLE);
        BottomNavigationItemView settingsItemView = bottomNavigationView.findViewById(R.id.notifications_item);

        View view = LayoutInflater.from(this).inflate(R.layout.notification_badge, bottomNavigationView, false);

        settingsItemView.addView(view);

        app.badgeCount_txt = view.findViewById(R.id.title_txt);
        app.badgeCount_txt.setVisibility(View.GONE);

        removeRestoredFragment("usercabinetFragment");
        removeRestoredFragment("favoritesFragment");
        removeRestoredFragment("adsListFragment");
        if (!(fragmentManager.findFragmentByTag("usercabinetFragment") instanceof UserCabinetFragment)) {
            fragmentManager.beginTransaction().add(R.id.frame_layout, userCabinetFragment, "usercabinetFragment").hide(userCabinetFragment).commit();
        }
        if (!(fragmentManager.findFragmentByTag("favoritesFragment") instanceof FavoritesListFragment)) {
            fragmentManager.beginTransaction().add(R.id.frame_layout, favoritesFragment, "favoritesFragment").hide(favoritesFragment).commit();
        }
        if (!(fragmentManager.findFragmentByTag("adsListFragment") instanceof AdsListFragment)) {
            fragmentManager.beginTransaction().add(R.id.frame_layout, adsListFragment, "adsListFragment").commit();
        }

        fragmentManager.addOnBackStackChangedListener(() -> {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                FragmentManager.BackStackEntry backStack = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
                String backStackName = backStack.getName();

                if (backStackName != null && backStackName.equals("searchFragmentForm")) {
                    setTitle(getResources().getString(R.string.search));
                    setCloseDrawable();
                } else if (backStackName != null && backStackName.equals("adsResultFragment")){
                    setBackButton();
                    setTitle(getResources().getString(R.string.search_results));
                } else {
                    setBackButton();
                }
                bottomNavigationView.setVisibility(View.GONE);
                toolbar.setNavigationOnClickListener(v -> onBackPressed());
            }
            else {
                if (bottomNavigationView.getSelectedItemId() == R.id.main_item) {
                    setTitle(getResources().getString(R.string.ads));
                }
                else if (bottomNavigationView.getSelectedItemId() == R.id.favorites_item) {
                    setTitle(getResources().getString(R.string.favorites));
                }
                else if (bottomNavigationView.getSelectedItemId() == R.id.notifications_item) {
                    setTitle(getResources().getString(R.string.chats));
                }
                else if (bottomNavigationView.getSelectedItemId() == R.id.personal_cabinet_item) {
                    setTitle(getResources().getString(R.string.personal_cabinet));
                }
                setMenuButton();
                bottomNavigationView.setVisibility(View.VISIBLE);
                toolbar.setNavigationOnClickListener(v -> app.drawer.openDrawer());

                FavoritesListFragment fragment = (FavoritesListFragment) fragmentManager.findFragmentByTag("favoritesFragment");
                if (fragment != null) {
                    fragment.refreshView();
                }
            }
        });

        initDrawer();

        toolbar_txt = toolbar.findViewById(R.id.toolbar_txt);
        arrow_down_img = toolbar.findViewById(R.id.arrow_down_img);
    }

    private void removeRestoredFragment(String tag) {
        Fragment restored = fragmentManager.findFragmentByTag(tag);
        if (restored != null) {
            fragmentManager.beginTransaction().remove(restored).commitNow();
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.drawer_layout);
        content = findViewById(R.id.content_frame);
        content.setLayoutResource(layoutResID);
        content.inflate();
        toolbar = findViewById(R.id.toolbar);
        initDrawer();
    }

    public void setMenuButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(menuDrawable);
    }

    public void setCloseDrawable() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(closeDrawable);
    }

    private void initDrawer()
    {
        try {
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            app.profile = new ProfileDrawerItem().withName("").withEmail("").withIdentifier(100);

            app.headerResult = new AccountHeaderBuilder()
                    .withActivity(this)
                    .withSelectionListEnabledForSingleProfile(false)
                    .withOnAccountHeaderSelectionViewClickListener((view, profile) -> {
                        if (SharedData.isLoggedIn) {
                            openFragment(getResources().getString(R.string.personal_cabinet), userCabinetFragment, 4, app.profileItem);
                        }
                        else {
                            Utilities.openLoginPage(BaseActivity.this);
                        }
                        if (app.drawer != null) {
                            if (app.drawer.isDrawerOpen()) {
                                app.drawer.closeDrawer();
                            }
                        }
                        return false;
                    })
                    .withOnAccountHeaderProfileImageListener(new AccountHeader.OnAccountHeaderProfileImageListener() {
                        @Override
                        public boolean onProfileImageClick(View view, IProfile profile, boolean current) {
                            if (SharedData.isLoggedIn) {
                                openFragment(getResources().getString(R.string.personal_cabinet), userCabinetFragment, 4, app.profileItem);
                            }
                            else {
                                Utilities.openLoginPage(BaseActivity.this);
                            }
                            return false;
                        }
                        @Override
                        public boolean onProfileImageLongClick(View view, IProfile profile, boolean current) {
                            return false;
                        }
                    })
                    .addProfiles(
                            app.profile
                    ).build();

            LinkedHashMap<String, JSONObject> options = app.getMapData("languages");
            JSONArray languageArray = new JSONArray(options.values());

            int position = Utilities.getPositionIndex(languageArray, SharedData.language);
            ItemObj itemData = new ItemObj(getResources().getString(R.string.choose_language), "", 0, "locale", false, false, position);
            bottomSheetCustomFragment = new BottomSheetCustomFragment(itemData, languageArray, BaseActivity.this);
            bottomSheetCustomFragment.setCallback(BaseActivity.this);

            JSONObject language = languageArray.getJSONObject(position);

            String language_title = getResources().getString(R.string.language) + ": " + language.getString("name").toLowerCase();

            SecondaryDrawerItem languageItem = new SecondaryDrawerItem().withName(language_title).withIcon(R.drawable.menu_language).withIdentifier(23).withSelectable(false);
            adsItem = new SecondaryDrawerItem().withName(R.string.ads).withIcon(GoogleMaterial.Icon.gmd_dashboard).withIdentifier(8);
            urgentAdsItem = new CustomPrimaryDrawerItem().withTextColor(Color.rgb(255, 153, 2)).withSelectedTextColor(Color.rgb(255, 153, 2)).withIconColor(Color.rgb(255, 153, 2)).withSelectedIconColor(Color.rgb(255, 153, 2)).withName(R.string.urgent_ads).withIdentifier(9).withIcon(R.drawable.menu_urgent).withSelectable(false);
            searchItem = new SecondaryDrawerItem().withName(R.string.search).withIcon(R.drawable.menu_search).withIdentifier(1).withSelectable(false);
            favoritesItem = new SecondaryDrawerItem().withName(R.string.favorites).withIcon(R.drawable.menu_favorites).withIdentifier(2);
            postAdItem = new SecondaryDrawerItem().withName(R.string.post_ad).withIcon(R.drawable.menu_post_ad).withIdentifier(3).withSelectable(false);
            myAdsItem = new SecondaryDrawerItem().withName(R.string.my_ads).withIdentifier(10).withIcon(R.drawable.menu_myads);
            app.notificationsItem = new SecondaryDrawerItem().withName(R.string.chats).withIcon(R.drawable.menu_chats).withIdentifier(4).withSelectable(false);
            app.profileItem = new SecondaryDrawerItem().withName("").withIcon(R.drawable.menu_account).withIdentifier(5);
            helpItem = new SecondaryDrawerItem().withName(R.string.help).withIcon(R.drawable.menu_about).withIdentifier(7).withSelectable(false);
            companiesItem = new SecondaryDrawerItem().withName(R.string.magazines).withIcon(R.drawable.menu_companies).withIdentifier(11);

            SecondaryDrawerItem instagramItem = new SecondaryDrawerItem().withName("Instagram").withIdentifier(20).withIcon(FontAwesome.Icon.faw_instagram).withSelectable(false);
            SecondaryDrawerItem telegramItem = new SecondaryDrawerItem().withName("Telegram").withIdentifier(21).withIcon(FontAwesome.Icon.faw_telegram).withSelectable(false);
            SecondaryDrawerItem facebookItem = new SecondaryDrawerItem().withName("Facebook").withIdentifier(22).withIcon(FontAwesome.Icon.faw_facebook).withSelectable(false);

            //create the drawer and remember the `Drawer` result object
            app.drawer = new DrawerBuilder()
                    .withActivity(this)
                    .withToolbar(toolbar)
                    .withHasStableIds(true)
                    .withTranslucentStatusBar(true)
                    .withAccountHeader(app.headerResult)
                    .addDrawerItems(
                            languageItem, new DividerDrawerItem(),
                            adsItem, searchItem, urgentAdsItem, companiesItem,
                            myAdsItem,
                            postAdItem, favoritesItem, app.profileItem, app.notificationsItem, helpItem, new DividerDrawerItem(),
                            instagramItem, telegramItem, facebookItem
                    )
                    .withOnDrawerItemClickListener((view, position1, drawerItem) -> {
                        if (drawerItem != null) {
                            Intent intent2 = null;
                            if (drawerItem.getIdentifier() == 8) {
                                openFragment(getResources().getString(R.string.ads), adsListFragment, 0, adsItem);
                            } else if (drawerItem.getIdentifier() == 1) {
                                intent2 = new Intent(this, SearchAdsActivity.class);
                            } else if (drawerItem.getIdentifier() == 2) {
                                openFragment(getResources().getString(R.string.favorites), favoritesFragment, 1, favoritesItem);
                            } else if (drawerItem.getIdentifier() == 3) {
                                postaAdWizard();
                            } else if (drawerItem.getIdentifier() == 4) {
                                if (SharedData.isLoggedIn) {
                                    intent2 = new Intent(this, ChatActivity.class);
                                } else {
                                    Utilities.openLoginPage(this);
                                    return false;
                                }
                            } else if (drawerItem.getIdentifier() == 5) {
                                if (SharedData.isLoggedIn) {
                                    openFragment(getResources().getString(R.string.personal_cabinet), userCabinetFragment, 4, app.profileItem);
                                } else {
                                    Utilities.openLoginPage(this);
                                }
                                return false;
                            } else if (drawerItem.getIdentifier() == 7) {
                                intent2 = new Intent(this, SettingsActivity.class);
                            } else if (drawerItem.getIdentifier() == 9) {
                                intent2 = new Intent(this, UrgentAdsActivity.class);
                            } else if (drawerItem.getIdentifier() == 10) {
                                if (SharedData.isLoggedIn) {
                                    intent2 = new Intent(this, MyAdsActivity.class);
                                } else {
                                    Utilities.openLoginPage(this);
                                    return false;
                                }
                            } else if (drawerItem.getIdentifier() == 11) {
                                Intent companiesIntent = new Intent(this, CompaniesActivity.class);
                                companiesIntent.putExtra("isBack", true);
                                startActivity(companiesIntent);

                                Bundle eventBundle = new Bundle();
                                eventBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "sidebar");
                                mFirebaseAnalytics.logEvent("open_shop", eventBundle);
                            } else if (drawerItem.getIdentifier() == 20) {
                                Uri uri = Uri.parse("http://instagram.com/_u/sample_store_official");
                                Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);

                                likeIng.setPackage("com.instagram.android");

                                try {
                                    startActivity(likeIng);
                                } catch (ActivityNotFoundException e) {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("http://instagram.com/sample_store_official")));
                                }
                            } else if (drawerItem.getIdentifier() == 21) {
                                Uri uri = Uri.parse("https://t.me/sample_store_official");
                                Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);

                                likeIng.setPackage("org.telegram.messenger");

                                try {
                                    startActivity(likeIng);
                                } catch (ActivityNotFoundException e) {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://t.me/sample_store_official")));
                                }
                            } else if (drawerItem.getIdentifier() == 22) {
                                PackageManager packageManager = getPackageManager();
                                Uri uri;
                                try {
                                    PackageInfo pi = packageManager.getPackageInfo("com.facebook.katana", 0);
                                    // The URL scheme used to open a Facebook account in the native app
                                    // is different based on the Facebook app's version code.
                                    int versionCode = pi.versionCode;
                                    if (versionCode >= 3002850) {
                                        uri = Uri.parse("fb://facewebmodal/f?href=https://www.facebook.com/sample.store.page");
                                    } else {
                                        uri = Uri.parse("fb://page/100000000000000");
                                    }

                                    Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
                                    facebookIntent.setData(uri);

                                    if (facebookIntent.resolveActivity(getPackageManager()) != null) {
                                        startActivity(facebookIntent);
                                    } else {
                                        startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("https://www.facebook.com/sample.store.page")));
                                    }
                                } catch (PackageManager.NameNotFoundException e) {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://www.facebook.com/sample.store.page")));
                                }
                            }
                            else if (drawerItem.getIdentifier() == 23) {
                                bottomSheetCustomFragment.show(getSupportFragmentManager(), bottomSheetCustomFragment.getTag());
                            }
                            if (intent2 != null) {
                                startActivity(intent2);
                            }

                        }
                        return false;
                    })
                    .withShowDrawerOnFirstLaunch(false)
                    .build();

            if (!SharedData.isLoggedIn) {
                updateLoginMenuItem();
            }
        }
        catch (JSONException e) {}
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //add the values which need to be saved from the drawer to the bundle
        if (app.drawer != null) {
            outState = app.drawer.saveInstanceState(outState);
            //add the values which need to be saved from the accountHeader to the bundle
            outState = app.headerResult.saveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        //handle the back press :D close the drawer first and if the drawer is closed close the activity
        if (app.drawer != null && app.drawer.isDrawerOpen()) {
            app.drawer.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    public void postaAdWizard() {
        if (SharedData.isLoggedIn) {
            Intent i = new Intent(this, CategorySelectActivity.class);
            startActivity(i);
        }
        else {
            Utilities.openLoginPage(this);
        }
    }

    @Override
    public void bottomSheetItemClicked(ItemObj itemData, int position, JSONObject property) {
        try {
            if (itemData.key.equals("locale")) {
                app.saveStringToPref("locale", property.getString("id"));
                app.removeStringFromPref("searchFormItems9");
                app.removeStringFromPref("searchFormFilter9");

                SharedData.language = property.getString("id");
                Utilities.restartApp(this);
                finish();
            }
        }
        catch (JSONException e) {}
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.onSocketInitListener = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(myReceiver, new IntentFilter("FIREBASE_PN"), RECEIVER_EXPORTED);
        }
        else {
            registerReceiver(myReceiver, new IntentFilter("FIREBASE_PN"));
        }

        String currentLocale = SharedData.language;
        if (currentLocale.equals("kg")) {
            currentLocale = "ky";
        }
        Lingver.getInstance().setLocale(this, currentLocale);

        if (app != null) {
            if (SharedData.isLoggedIn) {
                int count = app.getIntFromPref("badgeCount");
                String unreadMessagesTotal = String.valueOf(count);
                updateBadge(unreadMessagesTotal);
            } else {
                updateBadge("");
            }
        }
    }

    public BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int count = intent.getIntExtra("badgeCount", 0);
            String unreadMessagesTotal = String.valueOf(count);
            updateBadge(unreadMessagesTotal);
        }
    };

    private void resetBadgeCounterOfPushMessages() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && notificationManager != null) notificationManager.cancelAll();
    }

    public void updateBadge(String count) {
        if (count.equals("0")) {
            count = "";
        }
        if (app.notificationsItem != null) {
            if (app.drawer != null) {
                int badgeCircleColor = Utilities.isValidBadge(count) ? R.color.badgeCircle : R.color.transparent;
                app.notificationsItem.withBadge(count).withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(badgeCircleColor));
                app.drawer.updateItem(app.notificationsItem);
                if (count.isEmpty()) {
                    resetBadgeCounterOfPushMessages();
                }
            }
        }
        if (app.badgeCount_txt != null) {
            if (count.isEmpty()) {
                app.badgeCount_txt.setVisibility(View.GONE);
            }
            else {
                app.badgeCount_txt.setVisibility(View.VISIBLE);
                app.badgeCount_txt.setText(count);
            }
        }
    }

    public void updateLoginMenuItem () {
        String profileTitle = getResources().getString(R.string.login_registration);
        int img_name = R.drawable.account_avatar_ic;
        String title = getResources().getString(R.string.login_registration);
        String email = "";
        if (SharedData.isLoggedIn) {
            profileTitle = getResources().getString(R.string.personal_cabinet);
            title = "";
            try {
                if (app.getStringFromPref("selfInfoData") == null) {

                }
                else {
                    JSONObject self = new JSONObject(app.getStringFromPref("selfInfoData"));
                    title = self.getString("name");
                    JSONArray phones = self.getJSONArray("phones");
                    if (phones.length() > 0) {
                        email = phones.getString(0);
                    }
                    else {
                        email = self.getString("email");
                    }
                }
            }
            catch (JSONException e) {}

            Bitmap profileImage = app.getProfileImage();

            if (profileImage != null)
                app.profile.withIcon(profileImage);
            else {
                app.profile.withIcon(img_name);
            }
        }
        else {
            app.profile.withIcon(img_name);
        }
        app.profile.withName(title);
        app.profile.withEmail(email);
        app.profileItem.withName(profileTitle);

        app.drawer.updateItem(app.profileItem);
        app.headerResult.updateProfile(app.profile);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String currentLocale = SharedData.language;
        if (currentLocale.equals("kg")) {
            currentLocale = "ky";
        }
        Lingver.getInstance().setLocale(this, currentLocale);
    }

    @Override
    public void onDestroy() {
        // The socket is made once per login, so its listeners move to the screen that took the
        // socket listener over; when none did, they stay here.
        if (listenedSocket != null && app.onSocketInitListener instanceof BaseActivity && app.onSocketInitListener != this) {
            listenedSocket.off(Socket.EVENT_CONNECT, onConnect);
            listenedSocket.off(Socket.EVENT_DISCONNECT, onDisconnect);
            listenedSocket.off(Socket.EVENT_CONNECT_ERROR, onConnectError);
            listenedSocket.off("private message", onNewMessage);
            listenedSocket.off("messages count", onMessagesCount);
            ((BaseActivity) app.onSocketInitListener).listen(listenedSocket);
            listenedSocket = null;
        }
        progressDialog.dismiss();
        super.onDestroy();
    }

    private Socket listenedSocket;

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(myReceiver);
    }
    /* Sockets */
    private final Emitter.Listener onConnect = args -> runOnUiThread(() -> {
    });

    @Override
    public void onSocketInit(Socket mSocket) {
        if (mSocket != null && !mSocket.isActive()) {
            listen(mSocket);
            mSocket.connect();
            if (SharedData.isLoggedIn) {
                app.getBadge();
            }
        }
    }

    private void listen(Socket mSocket) {
        listenedSocket = mSocket;
        mSocket.on(Socket.EVENT_CONNECT, onConnect);
        mSocket.on(Socket.EVENT_DISCONNECT, onDisconnect);
        mSocket.on(Socket.EVENT_CONNECT_ERROR, onConnectError);
        mSocket.on("private message", onNewMessage);
        mSocket.on("messages count", onMessagesCount);
    }

    private final Emitter.Listener onDisconnect = args -> runOnUiThread(() -> {

    });

    private final Emitter.Listener onConnectError = args -> runOnUiThread(() -> {

    });


    private final Emitter.Listener onNewMessage = args -> runOnUiThread(() -> {
        JSONObject data = (JSONObject) args[0];
        try {
            String loggedinUser = app.getUserId_2();
            if (data.has("messagesCount") &&  !data.isNull("messagesCount") && loggedinUser.equals(data.getString("to"))) {
                int count = data.getInt("messagesCount");
                app.saveIntToPref("badgeCount", count);
                updateBadge(String.valueOf(count));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    });

    private final Emitter.Listener onMessagesCount = args -> runOnUiThread(() -> {
        int count = (int) args[0];
        app.saveIntToPref("badgeCount", count);
        updateBadge(String.valueOf(count));
    });

    @Override
    public void onSelfBadgeLoaded(int count) {
        updateBadge(String.valueOf(count));
    }

}
