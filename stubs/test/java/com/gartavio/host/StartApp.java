/*
 * Stand-in for Android's launcher, run by the README's start command: it creates the app from
 * the manifest, starts BootActivity with a MAIN/LAUNCHER intent, follows the activity that starts,
 * does the host's part for the download service, and prints what the screen shows. With
 * -Dobb=FILE the file is first placed as the main expansion file.
 */
package com.gartavio.host;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartavio.common.PlayStoreDownloadService;
import com.gartavio.sorcery.BootActivity;
import com.gartavio.sorcery.SorceryApplication;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        SorceryApplication app = (SorceryApplication) RuntimeEnvironment.getApplication();
        String obb = System.getProperty("obb", "");
        if (!obb.isEmpty()) {
            File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName());
            dir.mkdirs();
            Files.copy(new File(obb).toPath(),
                    new File(dir, "main." + app.obbVersion() + "." + app.getPackageName() + ".obb").toPath());
        }
        PlayStoreDownloadService service = Host.serve(PlayStoreDownloadService.class);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, BootActivity.class);
        Activity screen = Host.follow(Robolectric.buildActivity(BootActivity.class, launch).setup().get());
        Host.deliverStarts(service);
        System.out.println("Started " + screen.getClass().getName());
        print(screen.findViewById(android.R.id.content));
    }

    static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText().toString().trim());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
