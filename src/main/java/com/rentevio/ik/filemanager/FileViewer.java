package com.rentevio.ik.filemanager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.rentevio.ik.BaseActivity;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Browses the device's storage: a folder opens, a file is picked and its Uri returned in the "uri"
 * extra. Back goes up a folder, and from the top cancels.
 */
public class FileViewer extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * The top folder; back from here leaves the viewer.
     */
    private final File root = Environment.getExternalStorageDirectory();
    private ArrayAdapter<String> adapter;
    private File dir;
    private File[] files;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        setContentView(list);
        show(root);
    }

    /**
     * Folders first, then files, each by name.
     */
    private void show(File folder) {
        dir = folder;
        File[] listed = folder.listFiles();
        // listFiles gives null for a folder that cannot be read; it is shown empty.
        files = listed != null ? listed : new File[0];
        // The array is sorted in place, and rows are added in the same order, so onItemClick
        // indexes files by list position.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        adapter.clear();
        for (File file : files) {
            // A trailing "/" marks folders.
            adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
        }
        setTitle(folder.getPath());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = files[position];
        if (file.isDirectory()) {
            show(file);
        } else {
            Intent data = new Intent();
            data.putExtra("uri", Uri.fromFile(file));
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // From the top, back finishes without a result, so the caller gets RESULT_CANCELED.
        if (dir.equals(root)) {
            super.onBackPressed();
        } else {
            // Below the top a parent always exists, since every folder shown was reached from the
            // top.
            show(dir.getParentFile());
        }
    }
}
