/*
 * Shows the settings screen. Each time its view is created, it puts a new
 * SettingsPreferenceFragment into the settings_preference_frame container and gives that child a
 * reference back to this fragment. It handles no menu items.
 */
package ru.zalvolio.okmusic.fragments;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import ru.zalvolio.okmusic.R;

/**
 * Fragment with Settings list
 */
public class SettingsFragment extends ContentFragment {

    private static final String TAG_SETTINGS_PREF = "pref_settings";
    private static final int DEFAULT_RES_ID = R.layout.fragment_settings_layout;

    private SettingsPreferenceFragment preferenceFragment;

    public SettingsFragment(int resId) {
        super(resId);
    }

    public SettingsFragment() {
        this(DEFAULT_RES_ID);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new child is made for each view creation, and replace removes any earlier one from the
        // same container.
        preferenceFragment = new SettingsPreferenceFragment();
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings_preference_frame, preferenceFragment)
                .commit();
        // commit only schedules the transaction, so the back reference is set before the child is
        // actually attached.
        preferenceFragment.setSettingsFragment(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }

}
