package com.albetro.RingtoneMobileLegendManiac;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's pages: the content view from the page's setContentView() hook, the layout's
 * toolbar (R.id.toolbar) as action bar, Up to the parent page, the About menu item, the
 * toolbar's colours for the page's own views, and a deferred ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Says whether a page's parent (the first of its getParentClassNamesArray() that the app
     * declares as an activity) can be navigated to.
     */
    public static class ParentChecker {
        /** style names the look of the Up affordance ("material"); the toolbar draws it. */
        public boolean isReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }

        static String findParent(Activity activity) {
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            for (String name : names != null ? names : new String[0]) {
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this app; try the next
                }
            }
            return null;
        }
    }

    /** Sets the page's content view; called first thing in onCreate. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** Whether Up leads to the parent page (see ParentChecker). */
    protected abstract boolean isParentReachable();

    /** The class names of the parent pages, the first reachable one is Up's target. */
    public abstract String[] getParentClassNamesArray();

    /** A detail page's Up goes back to where it was opened from instead of to the parent. */
    protected abstract boolean isDetailActivity();

    /** Whether the status bar takes the toolbar's colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /** The page's title and type as analytics would name them (the stand-in records nothing). */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * The toolbar's colours, once the page has built its views: the background colour and the
     * colour of text and icons on it (from the toolbar_theme attribute's style); -1 for either one
     * that is unknown.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && (isDetailActivity() || isParentReachable())) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarColor = -1;
        Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        Drawable background = toolbar != null ? toolbar.getBackground() : null;
        if (background instanceof ColorDrawable) {
            toolbarColor = ((ColorDrawable) background).getColor();
        }
        int textColor = -1;
        int palette = ThemeUtils.getResourceFromAttr(this, R.attr.toolbar_theme);
        if (palette != 0) {
            textColor = ThemeUtils.getForegroundColor(ThemeUtils.getPalette(this, palette));
        }
        if (getHandleCustomWindowColor() && toolbarColor != -1
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(toolbarColor);
        }
        onToolbarSwatchReady(toolbarColor, textColor);

        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** Runs once the page is shown, for its ads; the base shows none of its own. */
    public void onDelayedAdLoad() {
    }

    public void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Adds the About item to a menu the page has inflated with inflater; aboutAsAction shows it
     * in the toolbar when there is room instead of in the overflow.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean aboutAsAction) {
        MenuItem about = menu.add(Menu.NONE, R.id.menu_about, Menu.CATEGORY_SECONDARY, R.string.about_menu_item);
        about.setShowAsAction(aboutAsAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_about:
                startActivity(new Intent(this, AndromoAboutActivity.class));
                return true;

            case android.R.id.home:
                String parent = isDetailActivity() || !isParentReachable() ? null : ParentChecker.findParent(this);
                if (parent != null) {
                    startActivity(new Intent().setClassName(this, parent)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                }
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
