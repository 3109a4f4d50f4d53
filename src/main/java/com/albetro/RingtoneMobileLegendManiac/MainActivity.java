/*
 * Resolves each title string, fills a plain list with them, and on a tap starts the matching page
 * activity by class name built from the app's package. The options menu leads to About. PAGES and
 * TITLES are parallel arrays, so one list position indexes both.
 */
package com.albetro.RingtoneMobileLegendManiac;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the six audio pages by title and opens the one tapped; its menu opens About.
 * The pages name it as their Up parent (R.array.activity_000_classes).
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Simple class names of the page activities, in list order. Each is joined to the package name
     * in onItemClick, so an entry must match an activity class exactly.
     */
    static final String[] PAGES = {"Audio339969", "Audio339988", "Audio339997", "Audio340007", "Audio340009", "Audio340034"};
    /**
     * Paired index by index with PAGES. Both arrays must keep the same length and order, or a row
     * would open a page other than its title, or onItemClick would index past PAGES.
     */
    static final int[] TITLES = {R.string.Audio339969_activity_title, R.string.Audio339988_activity_title,
            R.string.Audio339997_activity_title, R.string.Audio340007_activity_title,
            R.string.Audio340009_activity_title, R.string.Audio340034_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Titles are resolved from resources on each creation, so the list follows the current
        // locale.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView pageList = (ListView) findViewById(R.id.page_list);
        // Adapter positions equal array indices, which is what lets onItemClick use position
        // directly against PAGES.
        pageList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        pageList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Example: position 2 starts <package>.Audio339997. The class is named by string, so a
        // renamed activity fails only when started.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + PAGES[position]));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        // Items other than About get the default handling.
        return super.onOptionsItemSelected(item);
    }
}
