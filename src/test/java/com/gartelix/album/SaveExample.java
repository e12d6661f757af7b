// The start: plays the Unity game's part on Robolectric, which stands for the device. It is named
// so that the plain test run skips it; the README gives its command.
package com.gartelix.album;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs one save with arguments read from system properties and prints what the shadows recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveExample {

    @Test
    public void save() {
        // When -Dapi is given, its integer replaces SDK_INT so one run can take either route; for
        // example, -Dapi=28 writes under external storage.
        if (System.getProperty("api") != null) {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Integer.getInteger("api"));
        }
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        ContentResolver cr = UnityPlayer.currentActivity.getApplicationContext().getContentResolver();
        ByteArrayOutputStream album = new ByteArrayOutputStream();
        // On Q and later the bytes reach this buffer only if the first inserted row gets this URI.
        shadowOf(cr).registerOutputStream(Uri.parse("content://media/external/images/media/1"), album);

        // Path, display name and relative directory come from -DtmpPath, -DdisplayName and
        // -DrelativeDir; the returned status is printed unchanged.
        System.out.println(AlbumSaver.saveToAlbum(System.getProperty("tmpPath"),
                System.getProperty("displayName"), System.getProperty("relativeDir")));

        // Newer levels report inserted rows and the byte count received; older ones report scanned
        // paths and each file's size on disk.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            for (ShadowContentResolver.InsertStatement row : shadowOf(cr).getInsertStatements()) {
                System.out.println("inserted " + row.getUri() + " " + row.getContentValues());
            }
            System.out.println("bytes received: " + album.size());
        } else {
            for (String path : ShadowMediaScannerConnection.getSavedPaths()) {
                System.out.println("scanned " + path + " " + ShadowMediaScannerConnection.getSavedMimeTypes()
                        + ", " + new File(path).length() + " bytes");
            }
        }
    }
}
