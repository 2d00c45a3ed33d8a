/*
 * Builds its list in code, without a layout resource: three titles in a fixed order. onItemClick
 * maps each row position to its target.
 */
package com.GalleRo.KillshotEminemSong;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the audio screen, the web page screen and the store link. */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new String[] {
                this.getString(R.string.Audio436494_activity_title),
                this.getString(R.string.Html106482_activity_title),
                this.getString(R.string.Market273021_activity_title)}));
        listView.setOnItemClickListener(this);
        this.setContentView(listView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions follow the array order in onCreate: 0 opens the audio screen, 1 the web page
        // screen, and any other position goes through Market273021.runIntent instead of an Intent
        // here.
        if (position == 0) {
            this.startActivity(new Intent(this, Audio436494.class));
        } else if (position == 1) {
            this.startActivity(new Intent(this, Html106482.class));
        } else {
            new Market273021().runIntent(this);
        }
    }
}
