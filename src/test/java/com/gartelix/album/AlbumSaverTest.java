/*
 * Exercises AlbumSaver.saveToAlbum under Robolectric on its two storage routes, which are chosen
 * by Build.VERSION.SDK_INT. Each test first places a freshly built activity in
 * UnityPlayer.currentActivity, where AlbumSaver finds it. On Q and later, a save replaces any
 * matching row in the media store and streams the temporary file into it. On Android 9, it writes
 * the file under external storage and scans it. Success deletes the temporary file; failure
 * returns a message and keeps it.
 */
package com.gartelix.album;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AlbumSaverTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private ContentResolver cr;

    @Before
    public void startLikeUnity() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The assertions read statements recorded on this resolver's shadow, so it has to be the
        // one AlbumSaver reaches through the activity.
        cr = UnityPlayer.currentActivity.getApplicationContext().getContentResolver();
    }

    /** A temporary image of the given size, its bytes counting up. */
    private File shot(int size) throws IOException {
        byte[] bytes = new byte[size];
        // The cast wraps, so index 256 stores 0 and index 300 stores 44; each byte depends on its
        // position, so a shortened or shifted copy fails the byte comparisons.
        for (int i = 0; i < size; i++) bytes[i] = (byte) i;
        return Files.write(dir.newFile().toPath(), bytes).toFile();
    }

    private static void useAndroid9() {
        // Lowers SDK_INT to Android 9 (P) for the rest of the calling test, sending saveToAlbum
        // down its pre-Q route.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
    }

    @Test
    public void android10ReplacesTheRowAndStreamsTheFile() throws IOException {
        File tmp = shot(20000);
        byte[] expected = Files.readAllBytes(tmp.toPath());
        ByteArrayOutputStream album = new ByteArrayOutputStream();
        // The saved bytes arrive only through a stream registered for the inserted row's URI, so
        // the test relies on the first insert producing this one.
        shadowOf(cr).registerOutputStream(Uri.parse("content://media/external/images/media/1"), album);

        assertEquals("OK", AlbumSaver.saveToAlbum(tmp.getPath(), "Shot.PNG", "Pictures/Game/"));

        ShadowContentResolver.DeleteStatement delete = shadowOf(cr).getDeleteStatements().get(0);
        assertEquals(Media.EXTERNAL_CONTENT_URI, delete.getUri());
        // The trailing % in the second argument lets LIKE match the relative path and anything
        // below it.
        assertEquals("_display_name=? AND relative_path LIKE ?", delete.getWhere());
        assertArrayEquals(new String[]{"Shot.PNG", "Pictures/Game/%"}, delete.getSelectionArgs());
        ContentValues row = shadowOf(cr).getInsertStatements().get(0).getContentValues();
        assertEquals("Shot.PNG", row.getAsString(Media.DISPLAY_NAME));
        // The MIME type follows from the extension regardless of case: PNG gives image/png.
        assertEquals("image/png", row.getAsString(Media.MIME_TYPE));
        assertEquals("Pictures/Game/", row.getAsString(Media.RELATIVE_PATH));
        assertArrayEquals(expected, album.toByteArray());
        assertFalse(tmp.exists());
    }

    @Test
    public void android9WritesUnderExternalStorageAndScans() throws IOException {
        useAndroid9();
        File tmp = shot(20000);
        byte[] expected = Files.readAllBytes(tmp.toPath());

        assertEquals("OK", AlbumSaver.saveToAlbum(tmp.getPath(), "Shot.jpg", "Pictures/Game"));

        // The relative directory lacks a trailing slash here, yet the file still lands at
        // Pictures/Game/Shot.jpg beneath external storage.
        File out = new File(Environment.getExternalStorageDirectory(), "Pictures/Game/Shot.jpg");
        assertArrayEquals(expected, Files.readAllBytes(out.toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(out.getAbsolutePath()));
        assertTrue(ShadowMediaScannerConnection.getSavedMimeTypes().contains("image/jpeg"));
        assertFalse(tmp.exists());
    }

    @Test
    public void failuresReportAReasonAndKeepTheFile() throws IOException {
        String missing = new File(dir.getRoot(), "gone.png").getPath();
        // A path that was never created fails before any save, returning the fixed prefix followed
        // by the path itself.
        assertEquals("临时文件不存在:" + missing, AlbumSaver.saveToAlbum(missing, "a.png", "Pictures/"));

        // no output stream is served for the new row
        File tmp = shot(10);
        assertTrue(AlbumSaver.saveToAlbum(tmp.getPath(), "a.png", "Pictures/").startsWith("保存失败: "));
        assertTrue(tmp.exists());

        useAndroid9();
        File empty = shot(0);
        // On the pre-Q route an empty source file yields this distinct message instead of OK, and
        // the temporary file is kept.
        assertEquals("文件未真正写入", AlbumSaver.saveToAlbum(empty.getPath(), "b.png", "Pictures"));
        assertTrue(empty.exists());
    }
}
