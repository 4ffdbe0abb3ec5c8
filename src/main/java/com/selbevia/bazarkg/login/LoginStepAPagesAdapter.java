/*
 * Supplies the two login pages, each a LoginStepAItemsFragment created through
 * createItemsFragment. Position 0 is the phone page and position 1 the email page. Tab titles come
 * from the login_tab_title string array, upper-cased, so the array needs at least as many entries
 * as getCount returns.
 */
package com.selbevia.bazarkg.login;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.selbevia.bazarkg.R;

public class LoginStepAPagesAdapter extends FragmentStatePagerAdapter {

    private final String[] titles;
    private static final int PAGE_PHONE = 0;
    private static final int PAGE_EMAIL = 1;

    public LoginStepAPagesAdapter(FragmentManager fm, Context cxt) {
        super(fm);
        titles = cxt.getResources().getStringArray(R.array.login_tab_title);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case PAGE_PHONE: {
                return LoginStepAItemsFragment.createItemsFragment("phone");
            }
            case PAGE_EMAIL: {
                return LoginStepAItemsFragment.createItemsFragment("email");
            }
            default: return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Upper-cases with the default locale, so the result can differ between locales.
        return titles[position].toUpperCase();
    }

    @Override
    public int getCount() {
        // Must match the cases handled in getItem; positions beyond them would return null.
        return 2;
    }
}
