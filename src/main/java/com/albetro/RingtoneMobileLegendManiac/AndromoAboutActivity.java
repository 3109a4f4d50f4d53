package com.albetro.RingtoneMobileLegendManiac;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);

        // toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            // This must happen before getSupportActionBar below, which otherwise returns whatever
            // the theme supplies, possibly null, so the title and Up setup would be skipped.
            setSupportActionBar(toolbar);
        } else {
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // about_dialog_title is a format string, and app_name fills its placeholder.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView appVersion = (TextView) findViewById(R.id.app_version);
        if (appVersion != null) {
            // The version resource carries HTML, so Html.fromHtml turns its markup into styled
            // text around the version name from VersionHelper.
            appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionHelper.getVersionName(this))));
        }

        TextView appDeveloper = (TextView) findViewById(R.id.app_developer);
        if (appDeveloper != null) {
            // The bold tag is rendered by Html.fromHtml below, so the name appears in bold inside
            // the developed-by sentence.
            String who = "<b>Sample Studio</b>";
            String appDeveloperText = getString(R.string.about_dialog_developed_by, who);
            appDeveloper.setText(Html.fromHtml(appDeveloperText));
            // The view is made visible explicitly, so it shows even if the layout hides it by
            // default.
            appDeveloper.setVisibility(View.VISIBLE);
        }

        TextView buildVersion = (TextView) findViewById(R.id.build_version);
        if (buildVersion != null) {
            // Unlike the version line, this text is set as a plain String, so any markup in the
            // resource would show literally.
            String buildVersionText = getString(R.string.about_dialog_build_version, "5.0.16/454");
            buildVersion.setText(buildVersionText);
        }

        TextView copyright = (TextView) findViewById(R.id.copyright);
        if (copyright != null) {
            String copyrightText = getString(R.string.about_dialog_copyright, String.valueOf(2018));
            copyright.setText(copyrightText);
        }

        View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            // The notice stays hidden unless AnalyticsHelper reports tracking enabled, so it
            // follows the tracking state each time the screen is created.
            int visibility = View.GONE;
            if (AnalyticsHelper.isTrackingEnabled()) {
                visibility = View.VISIBLE;
            }
            analyticsNotice.setVisibility(visibility);
        }

        View aboutSeparator = findViewById(R.id.about_separator);
        if (aboutSeparator != null) {
            // The constant conditions fix the outcome: the separator is always shown, while the
            // four views below are always hidden.
            aboutSeparator.setVisibility(true ? View.VISIBLE : View.GONE);
        }

        View aboutAndromo = findViewById(R.id.about_andromo);
        if (aboutAndromo != null) {
            aboutAndromo.setVisibility(false ? View.VISIBLE : View.GONE);
        }

        View andromoLogo = findViewById(R.id.andromo_logo);
        if (andromoLogo != null) {
            andromoLogo.setVisibility(false ? View.VISIBLE : View.GONE);
        }

        View andromoBanner = findViewById(R.id.andromo_banner);
        if (andromoBanner != null) {
            andromoBanner.setVisibility(false ? View.VISIBLE : View.GONE);
        }

        TextView customText = (TextView) findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(false ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // finish closes the screen, but the item is still passed to the superclass and its
                // result is returned.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        new StringBuilder("About ").append(getString(R.string.app_name));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
