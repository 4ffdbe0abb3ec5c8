/*
 * Builds the step A screen. A pager with one page per login type gets its page fragments from
 * LoginStepAPagesAdapter, and the tab strip is tied to the pager for its titles. It also renders
 * the HTML terms text with working links, opens the help page in a viewer, and hands a fixed
 * package name for each app button to Utilities.openApp.
 */
package com.selbevia.bazarkg.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.common.Utilities;
import com.google.android.material.tabs.TabLayout;

/**
 * Step A screen: phone and email login tabs, the terms link, a support page button and buttons for
 * the three selbevia apps.
 */
public class LoginStepAFragment extends Fragment {

    public LoginStepAFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_login_step_a,
                container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewPager viewPager = view.findViewById(R.id.viewpager);
        TabLayout tabs = view.findViewById(R.id.tabLayout);
        // Linked before the adapter is set; the tab strip follows adapter changes, so its tabs are
        // filled from getPageTitle once setAdapter runs.
        tabs.setupWithViewPager(viewPager);

        // The child fragment manager makes the page fragments belong to this fragment, so they are
        // saved and removed along with it.
        LoginStepAPagesAdapter adapter = new LoginStepAPagesAdapter(getChildFragmentManager(), getActivity());
        viewPager.setAdapter(adapter);

        TextView terms_cond_link = view.findViewById(R.id.accept_terms_conditions_txt);
        // The two-argument fromHtml exists only from API 24, so older versions fall back to the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= 24)
            terms_cond_link.setText(Html.fromHtml(getResources().getString(R.string.accept_terms_conditions), Html.FROM_HTML_MODE_LEGACY));
        else
            terms_cond_link.setText(Html.fromHtml(getResources().getString(R.string.accept_terms_conditions)));
        terms_cond_link.setClickable(true);
        // Without LinkMovementMethod the anchors in the HTML would show but not react to taps.
        terms_cond_link.setMovementMethod(LinkMovementMethod.getInstance());

        Button supportBtn = view.findViewById(R.id.support_btn);
        supportBtn.setOnClickListener(view1 -> {
            // ACTION_VIEW on an https URI lets the system choose an app such as a browser to show
            // the help page.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.marketplace.example/help"));
            startActivity(intent);
        });

        ImageButton bazarImgBtn = view.findViewById(R.id.login_bazar);
        bazarImgBtn.setOnClickListener(view12 -> Utilities.openApp(getActivity(), "com.selbevia.bazarkg"));
        ImageButton mashinaImgBtn = view.findViewById(R.id.login_mashina);
        mashinaImgBtn.setOnClickListener(view12 -> Utilities.openApp(getActivity(), "com.selbevia.mashinakg"));
        ImageButton houseImgBtn = view.findViewById(R.id.login_house);
        houseImgBtn.setOnClickListener(view12 -> Utilities.openApp(getActivity(), "com.selbevia.housekg"));
    }
}
