/*
 * Keeps one cached copy of the self-info and drives the whole tab from it. loadUserInfo either
 * shows the login prompt and clears the cache, or registers this fragment as the SharedData
 * listener and asks for the data; onSelfInfoLoaded then stores it, fills the texts and refreshes
 * the drawer and menu. The edit-company, fill-balance, follows and settings actions read the cache
 * and do nothing while it is null. Reloads come from onCreateView, from onHiddenChanged when the
 * tab is shown, and from onResume.
 */
package com.selbevia.bazarkg.userprofile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.ads.MyAdsActivity;
import com.selbevia.bazarkg.base.BaseActivity;
import com.selbevia.bazarkg.base.BaseFragment;
import com.selbevia.bazarkg.common.SharedData;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.company.CompanyFollowersActivity;
import com.selbevia.bazarkg.company.CreateCompanyActivity;
import com.selbevia.bazarkg.company.EditCompanyActivity;
import com.selbevia.bazarkg.payment.PaymentHistoryView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The personal cabinet tab of base.BaseActivity. A logged-in user sees the name, avatar, balance
 * and counters of /self/info and the links to their ads, company, balance, payments, follows and
 * settings; a logged-out one sees the login prompt. The host adds it hidden at start, so the first
 * load also caches the self-info that other screens read.
 */
public class UserCabinetFragment extends BaseFragment implements SharedData.SelfInfoListener {

    /**
     * Set in onCreateView, so everything that uses it for intents, resources or the menu relies on
     * the view having been created first.
     */
    private Activity activity;
    /**
     * loadUserInfo shows exactly one of login_layout and content_layout; onSelfInfoLoaded shows
     * exactly one of create_magazine_lt and my_magazine_layout, by the dealer flag.
     */
    private LinearLayout login_layout, content_layout, create_magazine_lt, my_magazine_layout;
    private TextView username_txt, balance_txt, my_ads_txt, count_followers_tx, count_following_tx, lang_label;
    private ImageView user_image;

    /**
     * The last /self/info data; null until it has loaded.
     */
    private JSONObject selfInfo;

    public UserCabinetFragment() {
        // Required empty public constructor
    }

    /**
     * typeId goes into the arguments under "type_id", which the fragment manager keeps when it
     * recreates the fragment through the empty constructor.
     */
    public static UserCabinetFragment newInstance(int typeId) {
        UserCabinetFragment fragment = new UserCabinetFragment();
        Bundle args = new Bundle();
        args.putInt("type_id", typeId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called for the fragment, so the host's items
        // would stay and the settings item would never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_user_cabinet, container, false);
        activity = getActivity();

        login_layout = view.findViewById(R.id.login_layout);
        // After a login, LoginActivity sets refreshUserCabinet, and onResume reloads the tab.
        login_layout.findViewById(R.id.login_btn).setOnClickListener(v -> Utilities.openLoginPage(activity));

        content_layout = view.findViewById(R.id.content_layout);
        username_txt = view.findViewById(R.id.username_txt);
        user_image = view.findViewById(R.id.user_image);
        balance_txt = view.findViewById(R.id.balance_txt);
        my_ads_txt = view.findViewById(R.id.my_ads_txt);
        count_followers_tx = view.findViewById(R.id.count_followers_tx);
        count_following_tx = view.findViewById(R.id.count_following_tx);
        create_magazine_lt = view.findViewById(R.id.create_magazine_lt);
        my_magazine_layout = view.findViewById(R.id.my_magazine_layout);

        view.findViewById(R.id.myads_layout).setOnClickListener(v -> startActivity(new Intent(activity, MyAdsActivity.class)));
        create_magazine_lt.setOnClickListener(v -> startActivity(new Intent(activity, CreateCompanyActivity.class)));
        // The company editor gets the "dealer" object as a JSON string; if the self-info has no
        // such object, the exception is swallowed and nothing opens.
        my_magazine_layout.findViewById(R.id.edit_magazine_lt).setOnClickListener(v -> {
            if (selfInfo != null) {
                try {
                    Intent intent = new Intent(activity, EditCompanyActivity.class);
                    intent.putExtra("data", selfInfo.getJSONObject("dealer").toString());
                    startActivity(intent);
                } catch (JSONException ignored) {
                }
            }
        });
        view.findViewById(R.id.fill_balance_btn).setOnClickListener(v -> {
            if (selfInfo != null) {
                try {
                    Intent intent = new Intent(activity, UserBalanceActivity.class);
                    // A missing or non-integer "balance" makes getInt throw, and the tap is
                    // dropped.
                    intent.putExtra("balance", selfInfo.getInt("balance"));
                    startActivity(intent);
                } catch (JSONException ignored) {
                }
            }
        });
        view.findViewById(R.id.payment_history_layout).setOnClickListener(v -> startActivity(new Intent(activity, PaymentHistoryView.class)));
        // The two rows open the same screen and differ only in the endpoint string handed to
        // openFollows.
        view.findViewById(R.id.followers_lt).setOnClickListener(v -> openFollows("followers"));
        view.findViewById(R.id.following_lt).setOnClickListener(v -> openFollows("following"));

        // Notifications and language are both set on the settings screen.
        view.findViewById(R.id.notifications_txt).setOnClickListener(v -> openSettings());
        lang_label = view.findViewById(R.id.lang_label);
        lang_label.setOnClickListener(v -> openSettings());

        // The host adds the tab hidden, so this first call is what loads the self-info before the
        // tab is ever shown.
        loadUserInfo();

        return view;
    }

    /**
     * Shows the login prompt when logged out; otherwise asks for /self/info, which arrives in
     * onSelfInfoLoaded. The listeners are set again each time, since other screens take them over.
     */
    private void loadUserInfo() {
        if (SharedData.isLoggedIn) {
            login_layout.setVisibility(View.GONE);
            content_layout.setVisibility(View.VISIBLE);
            // One object serves as both the text listener and the avatar listener.
            app.onSelfInfoLoaded = this;
            app.onSelfProfileImageLoaded = this;
            app.getSelfInfo();
        } else {
            // Clearing the cache after a logout makes the cached-data actions and the settings
            // menu item inert again.
            selfInfo = null;
            content_layout.setVisibility(View.GONE);
            login_layout.setVisibility(View.VISIBLE);
        }
        // The menu is rebuilt here so that onCreateOptionsMenu sees the new login state.
        activity.invalidateOptionsMenu();
    }

    @Override
    public void onSelfInfoLoaded(JSONObject data) {
        selfInfo = data;
        try {
            // The dealer flag comes from app.isDealer(), not from the data passed in.
            boolean isDealer = app.isDealer();
            create_magazine_lt.setVisibility(isDealer ? View.GONE : View.VISIBLE);
            my_magazine_layout.setVisibility(isDealer ? View.VISIBLE : View.GONE);

            // A null or empty name falls back to the generic user string.
            String name = data.isNull("name") ? "" : data.getString("name");
            username_txt.setText(name.isEmpty() ? activity.getResources().getString(R.string.user) : name);

            // The languages map's values become a JSONArray, and the entry whose id matches
            // SharedData.language supplies the label's name.
            JSONObject language = Utilities.findObjByIdFromJSON(new JSONArray(app.getMapData("languages").values()), SharedData.language);
            lang_label.setText(activity.getResources().getString(R.string.language) + ": " + language.getString("name"));

            // For example, a balance of 150 shows as "150 " followed by the units string.
            balance_txt.setText(data.getInt("balance") + " " + activity.getResources().getString(R.string.edinits));
            // For example, an ad_count of 3 gives the my-ads string followed by " (3)".
            my_ads_txt.setText(activity.getResources().getString(R.string.my_ads) + " (" + data.getInt("ad_count") + ")");

            int followers = data.getInt("followers_count");
            // The count is passed twice: once to choose the plural form, for example 1 against 5,
            // and once as the format argument.
            count_followers_tx.setText(activity.getResources().getQuantityString(R.plurals.number_of_followers, followers, followers));
            int following = data.getInt("following_count");
            count_following_tx.setText(activity.getResources().getQuantityString(R.plurals.number_of_following, following, following));
        } catch (JSONException e) {
            Log.d("MyActivity", "UserCabinetFragment JSONException e = " + e);
        }

        // The drawer's header reads the same cached self-info.
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).updateLoginMenuItem();
        }
        // Now that selfInfo is set, this rebuild lets the settings item appear.
        activity.invalidateOptionsMenu();
    }

    @Override
    public void onSelfProfileImageLoaded(Bitmap data) {
        // A null bitmap falls back to the placeholder avatar that matches night or day mode.
        if (data != null) {
            user_image.setImageBitmap(data);
        } else {
            user_image.setImageResource(Utilities.isNightMode(activity) ? R.drawable.account_avatar_dark : R.drawable.account_avatar);
        }
    }

    /**
     * endpoint is "followers" or "following". The user's "hash" goes along, and a missing hash
     * drops the tap.
     */
    private void openFollows(String endpoint) {
        if (selfInfo != null) {
            try {
                Intent intent = new Intent(activity, CompanyFollowersActivity.class);
                intent.putExtra("user_hash", selfInfo.getString("hash"));
                intent.putExtra("endpoint", endpoint);
                startActivity(intent);
            } catch (JSONException ignored) {
            }
        }
    }

    private void openSettings() {
        if (selfInfo != null) {
            // The settings screen receives the whole self-info as a JSON string under "userdata".
            Intent intent = new Intent(activity, UserSettingsActivity.class);
            intent.putExtra("userdata", selfInfo.toString());
            startActivity(intent);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops the host's items; the settings item needs the loaded self-info.
        menu.clear();
        // Inflates the cabinet menu only when both conditions hold; otherwise the menu stays empty
        // after the clear.
        if (SharedData.isLoggedIn && selfInfo != null) {
            activity.getMenuInflater().inflate(R.menu.menu_user_cabinet, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_settings) {
            openSettings();
        }
        // Returning false, even after opening settings, lets the selection go on to other
        // handlers.
        return false;
    }

    /**
     * Showing the tab reloads it, so the balance and counters are current.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // hidden is false when the tab becomes visible, so each switch to this tab starts a new
        // request.
        if (!hidden) {
            loadUserInfo();
        }
    }

    /**
     * LoginActivity sets refreshUserCabinet after a login. Returning to the shown tab (e.g. after
     * logging out in the settings) reloads it too.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before loading, so one login gives one reload. A hidden tab with the
        // flag set still reloads, so its data is ready when it is shown.
        if (SharedData.refreshUserCabinet || !isHidden()) {
            SharedData.refreshUserCabinet = false;
            loadUserInfo();
        }
    }
}
