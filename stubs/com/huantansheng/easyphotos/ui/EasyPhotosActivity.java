/*
 * Stand-in for the EasyPhotos album library (not served): the album lists the device's images
 * (MediaStore); tapping one picks it, up to "count", and "完成" hands the picks back as
 * "keyOfEasyPhotosResult", an ArrayList of Photo.
 */
package com.huantansheng.easyphotos.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.huantansheng.easyphotos.models.album.entity.Photo;

import java.util.ArrayList;

public class EasyPhotosActivity extends Activity {

    public static final String RESULT_PHOTOS = "keyOfEasyPhotosResult";
    public static final String EXTRA_COUNT = "count";

    private final ArrayList<Photo> picked = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int count = getIntent().getIntExtra(EXTRA_COUNT, 1);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        Button done = new Button(this);
        done.setText("完成");
        done.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(RESULT_PHOTOS, picked));
            finish();
        });
        list.addView(done);
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try (Cursor cursor = getContentResolver().query(images,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                Photo photo = new Photo(cursor.getString(1), ContentUris.withAppendedId(images, cursor.getLong(0)));
                TextView item = new TextView(this);
                item.setText(photo.name);
                item.setPadding(32, 32, 32, 32);
                item.setOnClickListener(v -> {
                    if (picked.remove(photo)) {
                        item.setBackgroundColor(Color.TRANSPARENT);
                    } else if (picked.size() < count) {
                        picked.add(photo);
                        item.setBackgroundColor(Color.LTGRAY);
                    }
                });
                list.addView(item);
            }
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }
}
