/*
 * Builds a plain ListView of the screens' titles, resolved from string resources, and starts the
 * matching activity when a row is tapped. The tapped row's position is used directly as an index
 * into SCREENS, so the list's order is the arrays' order.
 */
package com.quavalin.blckpnklyric;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's screens by title and opens the one tapped.
 */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * SCREENS and TITLES are parallel: entry i of each names the same screen, so both must keep
     * the same length and order, or a tap opens the wrong class.
     */
    private static final String[] SCREENS = {"Html149751", "Audio563072", "Audio563101"};
    private static final int[] TITLES = {R.string.Html149751_activity_title,
            R.string.Audio563072_activity_title, R.string.Audio563101_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The class name is the package name plus the simple name, e.g.
        // com.quavalin.blckpnklyric.Html149751.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
    }
}
