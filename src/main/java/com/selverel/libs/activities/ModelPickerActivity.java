/*
 * Shows a three-column grid whose adapter the app supplies through Config.runEvent, and returns
 * the tapped position to the caller. Config must have its event runnable set before this screen
 * opens.
 */
package com.selverel.libs.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A grid of the model photos. A pick returns RESULT_OK with data "public_model://<index>";
 * Back leaves the default RESULT_CANCELED.
 */
public class ModelPickerActivity extends Activity {
    public static final int EVENT_GET_ADAPTER = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setBackgroundColor(Color.BLACK);
        // The answer is cast to ListAdapter, so the app's handler must return one for code 1.
        grid.setAdapter((ListAdapter) Config.runEvent(this, EVENT_GET_ADAPTER));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setResult(RESULT_OK, new Intent().setData(Uri.parse("public_model://" + position)));
                finish();
            }
        });
        setContentView(grid);
    }
}
