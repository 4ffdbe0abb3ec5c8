/*
 * Stand-in for com.gun0912.tedpicker.ImagePickerActivity (TedPicker library, not served by any registry
 * here). Written from the app's callers, which set a Config and start it for request 13: it lists the
 * images on the device (the media store, else the public Pictures folder), lets the user pick up to the
 * configured number and answers RESULT_OK with the extra "image_uris" (ArrayList<Uri>) plus the extras it
 * was started with (the company screens read their "type" back). Back answers RESULT_CANCELED.
 */
package com.gun0912.tedpicker;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.selbevia.bazarkg.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImagePickerActivity extends AppCompatActivity {

    private static Config config;

    private final ArrayList<Uri> images = new ArrayList<>();
    private final ArrayList<Uri> selected = new ArrayList<>();
    private Config current;
    private GridView grid;
    private Button done;

    public static void setConfig(Config config) {
        ImagePickerActivity.config = config;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_picker_activity);
        // Only the picture grid is built here. TedPicker also opens a camera page, whose size and
        // flash are set by cameraHeight and flashOn, but this stub reads neither value.
        current = config != null ? config : new Config();

        Toolbar toolbar = findViewById(R.id.image_picker_toolbar);
        setSupportActionBar(toolbar);
        if (current.toolbarTitleRes != 0) {
            setTitle(current.toolbarTitleRes);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        if (current.selectedBottomHeight != 0) {
            View bottom = findViewById(R.id.image_picker_bottom);
            bottom.getLayoutParams().height = getResources().getDimensionPixelSize(current.selectedBottomHeight);
        }
        done = findViewById(R.id.image_picker_done);
        done.setOnClickListener(v -> answer());

        images.addAll(listImages());
        findViewById(R.id.image_picker_empty).setVisibility(images.isEmpty() ? View.VISIBLE : View.GONE);
        grid = findViewById(R.id.image_picker_grid);
        grid.setAdapter(new ImagesAdapter());
        grid.setOnItemClickListener((parent, view, position, id) -> toggle(images.get(position)));
    }

    private void toggle(Uri image) {
        int limit = Math.min(current.selectionLimit, current.photoUploadLimit);
        if (!selected.remove(image)) {
            if (selected.size() >= limit) {
                Toast.makeText(this, getString(R.string.photo_cannot_more_than, String.valueOf(limit)), Toast.LENGTH_SHORT).show();
                return;
            }
            selected.add(image);
        }
        ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
        done.setEnabled(!selected.isEmpty() && selected.size() >= current.selectionMin);
    }

    private void answer() {
        Intent result = new Intent();
        if (getIntent().getExtras() != null) {
            result.putExtras(getIntent().getExtras());
        }
        result.putParcelableArrayListExtra("image_uris", new ArrayList<>(selected));
        setResult(RESULT_OK, result);
        finish();
    }

    /** The device's images, newest first: the media store's, or the files under the public Pictures folder. */
    private List<Uri> listImages() {
        List<Uri> found = new ArrayList<>();
        Uri store = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try (Cursor cursor = getContentResolver().query(store, new String[]{MediaStore.Images.Media._ID},
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                found.add(ContentUris.withAppendedId(store, cursor.getLong(0)));
            }
        } catch (SecurityException | IllegalArgumentException e) {
            // no access to the media store: the Pictures folder is read below
        }
        if (found.isEmpty()) {
            List<File> files = new ArrayList<>();
            collectImageFiles(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), files);
            files.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (File file : files) {
                found.add(Uri.fromFile(file));
            }
        }
        return found;
    }

    private static void collectImageFiles(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                collectImageFiles(child, out);
            } else {
                String type = URLConnection.guessContentTypeFromName(child.getName());
                if (type != null && type.startsWith("image/")) {
                    out.add(child);
                }
            }
        }
    }

    /** The image scaled down to about size pixels on its shorter side, or null when it can't be read. */
    private Bitmap thumbnail(Uri image, int size) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(image)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inSampleSize = 1;
            while (Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= size) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            try (InputStream in = getContentResolver().openInputStream(image)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    private class ImagesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Uri getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View cell = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.image_picker_item, parent, false);
            int size = grid.getColumnWidth() > 0 ? grid.getColumnWidth() : 256;
            cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));

            Uri image = getItem(position);
            boolean picked = selected.contains(image);
            ImageView thumb = cell.findViewById(R.id.image_picker_thumb);
            if (!image.equals(thumb.getTag())) {
                thumb.setImageBitmap(thumbnail(image, size));
                thumb.setTag(image);
            }
            thumb.setAlpha(picked ? 0.5f : 1f);
            ImageView check = cell.findViewById(R.id.image_picker_check);
            check.setVisibility(picked ? View.VISIBLE : View.GONE);
            if (picked && current.selectedCloseImage != 0) {
                check.setImageResource(current.selectedCloseImage);
            }
            return cell;
        }
    }
}
