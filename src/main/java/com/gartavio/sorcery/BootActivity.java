package com.gartavio.sorcery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;

/**
 * The launcher. It stashes the launch URI for the game, then opens the game when the expansion
 * file(s) are in place with the right size, else the download screen.
 */
public class BootActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SorceryApplication app = SorceryApplication.get(this);
        app.maybePutUri(getIntent().getData());

        boolean ready = isPresent(Obb.filename(this), app.obbSize())
                && (!Obb.hasPatch(this) || isPresent(Obb.patchFilename(this), app.patchSize()));
        Class<?> next = ready ? SorceryActivity.class : com.gartavio.common.PlayStoreDownloadActivity.class;
        startActivity(new Intent(this, next));
        finish();
    }

    boolean isPresent(String filename, long size) {
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + getPackageName());
        File f = new File(dir, filename);
        return f.isFile() && f.length() == size;
    }
}
