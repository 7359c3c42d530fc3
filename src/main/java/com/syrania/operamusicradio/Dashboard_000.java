/*
 * Lists the titles of one string array and, on a tap, starts the activity named at the same index
 * of a second array, in this package.
 */
package com.syrania.operamusicradio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's launcher: the list of stations; a tap opens the station.
 */
public class Dashboard_000 extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        // Row 2 opens getPackageName() + "." + classes[2], so both arrays must line up row by row.
        list.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent().setClassName(this, getPackageName() + "." + classes[position])));
        setContentView(list);
    }
}
