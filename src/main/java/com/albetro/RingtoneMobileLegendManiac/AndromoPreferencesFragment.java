/*
 * A preference screen fragment whose onCreatePreferences adds nothing, so the screen it shows
 * stays empty.
 */
package com.albetro.RingtoneMobileLegendManiac;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // no preferences are shown
    }
}
