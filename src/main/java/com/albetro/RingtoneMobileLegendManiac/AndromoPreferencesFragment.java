package com.albetro.RingtoneMobileLegendManiac;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Final, so subclasses cannot supply preferences through this method.
     */
    @Override
    public final void a() {
        // no preferences are shown
    }
}
