/*
 * Drives the note editor opened from the note list, for signed-in accounts whose notes were first
 * saved on the in-process server. It covers creating and editing text notes, discarding with the
 * back arrow, and pictures from the album or camera with their upload, including a retry after a
 * failed one. It also covers merging text around a deleted image and opening the picture viewer. A
 * note body is a JSON list of items where type 0 holds text and type 1 an image name. Album picks
 * resolve through a content provider registered under the media authority.
 */
package com.beldanix.xiaoyingSchedule.xiaoyingnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class NoteDetailsTest {

    /** The media provider's answer for a picked uri: the path of one picture file. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Set by pickedPicture. When null, query returns a cursor with no rows.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            if (path != null) cursor.addRow(new Object[]{path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static NoteDetailsFragment open(MainActivity act, int index) {
        NoteListFragment f = (NoteListFragment) AppHost.shown(act);
        // A negative index opens a new note through the top-right icon. Otherwise index + 1 skips
        // the list's header row at position 0.
        if (index < 0) act.rightTopImageOnBar.performClick();
        else f.noteLv.performItemClick(null, index + 1, 0);
        AppHost.idle(Duration.ZERO);
        return (NoteDetailsFragment) AppHost.shown(act);
    }

    /** The row that the details list shows for item i. */
    private static View item(NoteDetailsFragment d, int i) {
        // This builds a fresh row from the adapter instead of reusing one on screen. The tests
        // rely on text typed into it reaching noteDetails.
        return d.adapter.getView(i, null, d.detailsLv);
    }

    private static void save(MainActivity act) throws Exception {
        act.rightTopTextOnBar.performClick();
        // Saving goes to the server, so the helper waits until the list is shown again.
        AppHost.waitUntil(() -> AppHost.shown(act) instanceof NoteListFragment);
    }

    private static String serverNotes(MainActivity act) throws Exception {
        // Reads the account's first 50 notes straight from the server to check what was stored.
        return AppHost.call("GET", "http://api.example/api/note/get?Token=" + act.token + "&key=&start=0&limit=50", null);
    }

    private static Uri pickedPicture() throws Exception {
        File file = File.createTempFile("picked", ".jpg");
        file.deleteOnExit();
        // Writes a real 40x30 JPEG so the upload has content to send.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        MediaProvider.path = file.getPath();
        // "media" is the MediaStore authority, so the picked uri below resolves to this provider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
    }

    @Test
    public void aNewNoteIsSavedAndPutFirstOrRefusedWhenEmpty() throws Exception {
        MainActivity act = AppHost.startWithNotes("create@example.com", "[{\"type\":0,\"content\":\"older\"}]");
        NoteDetailsFragment d = open(act, -1);
        assertEquals(act.getString(R.string.title_note_create), act.titleOnBar.getText().toString());
        // A new note starts with one empty text item that holds the focus.
        assertEquals(1, d.noteDetails.size());
        assertTrue(d.noteDetails.get(0).isRequestFocus());

        // Saving with no content is refused with a toast, and the editor stays open.
        act.rightTopTextOnBar.performClick();
        assertEquals(act.getString(R.string.no_content), ShadowToast.getTextOfLatestToast());

        ((EditText) item(d, 0).findViewById(R.id.item_note_details_et)).setText("a+b & c=d");
        save(act);
        assertEquals("a+b & c=d", act.notes.get(0).getContent());
        assertEquals(2, act.notes.size());
        assertTrue(serverNotes(act).contains("a+b & c=d"));
    }

    @Test
    public void anEditedNoteIsSavedFirstOnceAndTheBackArrowDiscards() throws Exception {
        MainActivity act = AppHost.startWithNotes("edit@example.com", "[{\"type\":0,\"content\":\"first\"}]", "[{\"type\":0,\"content\":\"second\"}]");
        // Notes come newest first, so row 1 is "first". After saving, it moves to the front once
        // and is not duplicated.
        NoteDetailsFragment d = open(act, 1);
        assertEquals(act.getString(R.string.title_note_detail), act.titleOnBar.getText().toString());
        ((EditText) item(d, 0).findViewById(R.id.item_note_details_et)).setText("first + edited & saved");
        save(act);
        assertEquals(2, act.notes.size());
        assertEquals("first + edited & saved", act.notes.get(0).getContent());
        assertEquals("second", act.notes.get(1).getContent());

        d = open(act, 0);
        ((EditText) item(d, 0).findViewById(R.id.item_note_details_et)).setText("dropped");
        // Tapping save and then back at once must leave both the list and the server with the
        // earlier text.
        act.rightTopTextOnBar.performClick();
        act.leftTopImageOnBar.performClick();
        AppHost.idle(Duration.ofSeconds(3));
        assertTrue(AppHost.shown(act) instanceof NoteListFragment);
        assertEquals("first + edited & saved", act.notes.get(0).getNoteDetails().get(0).getContent());
        assertFalse(serverNotes(act).contains("dropped"));
    }

    @Test
    public void anAlbumPictureIsInsertedUploadedAndSavedAsAnImageItem() throws Exception {
        MainActivity act = AppHost.startWithNotes("album@example.com");
        NoteDetailsFragment d = open(act, -1);
        d.album.performClick();
        // The same pick intent is used below to deliver each result.
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = pickedPicture();
        String file = MediaProvider.path;
        // A pick without a uri, then one whose provider finds no row, adds nothing.
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent());
        MediaProvider.path = null;
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, d.noteDetails.size());
        MediaProvider.path = file;
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        // One picture turns [text] into [text, image, text]: the image follows the text item and a
        // new empty text item takes the focus.
        assertEquals(3, d.noteDetails.size());
        assertEquals("file://" + MediaProvider.path, d.noteDetails.get(1).getContent());
        assertTrue(d.noteDetails.get(2).isRequestFocus());
        AppHost.waitUntil(() -> !d.noteDetails.get(1).getContent().startsWith("file://"));
        String name = d.noteDetails.get(1).getContent();
        assertTrue(name.startsWith("images/"));
        // Fetches the uploaded file through the proxy and expects a non-empty body.
        assertFalse(AppHost.call("GET", "http://notes.example/Upload/" + name, null).isEmpty());

        save(act);
        // The saved note's image URL is the name of its uploaded picture.
        assertEquals(name, act.notes.get(0).getImageUrl());
        NoteListFragment list = (NoteListFragment) AppHost.shown(act);
        // Position 1 skips the header row. The image loader fills the view asynchronously, hence
        // the wait.
        ImageView shown = (ImageView) list.noteLv.getAdapter().getView(1, null, list.noteLv).findViewById(R.id.item_note_image);
        AppHost.waitUntil(() -> shown.getDrawable() != null);
    }

    @Test
    public void aCameraPictureIsWrittenToAFileAndUploaded() throws Exception {
        // A mounted state lets the camera picture be written under /sdcard/DCIM.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity act = AppHost.startWithNotes("camera@example.com");
        NoteDetailsFragment d = open(act, -1);
        d.camera.performClick();
        Intent capture = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera result carries a bitmap in the "data" extra, which the editor writes to a
        // file before uploading.
        Intent result = new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        shadowOf(act).receiveResult(capture, Activity.RESULT_OK, result);

        File written = new File(d.noteDetails.get(1).getContent().substring("file://".length()));
        assertTrue(written.getPath().startsWith("/sdcard/DCIM/"));
        written.deleteOnExit();
        assertTrue(written.length() > 0);
        AppHost.waitUntil(() -> d.noteDetails.get(1).getContent().startsWith("images/"));
    }

    @Test
    public void aFailedUploadIsTriedAgainForTheSameImage() throws Exception {
        MainActivity act = AppHost.startWithNotes("retry@example.com");
        NoteDetailsFragment d = open(act, -1);
        d.album.performClick();
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        int closedPort;
        // Binding port 0 and closing the socket gives a port nobody listens on, so every proxied
        // connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        AppHost.useServer(closedPort);
        try {
            shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(pickedPicture()));
            long end = System.currentTimeMillis() + 20000;
            while (d.executor.getCount() > 0 && System.currentTimeMillis() < end) Thread.sleep(20);
        } finally {
            // Restored in finally so later steps and tests reach the server again.
            AppHost.useServer(AppHost.server().port());
        }
        // The images/ name arriving after the failure shows the same image was uploaded on a later
        // attempt.
        AppHost.waitUntil(() -> d.noteDetails.get(1).getContent().startsWith("images/"));
        assertEquals(act.getString(R.string.response_timeout), ShadowToast.getTextOfLatestToast());
        // The empty text item after the image is left as it was.
        assertEquals("", d.noteDetails.get(2).getContent());
    }

    @Test
    public void deletingAnImageMergesTheTextsBesideIt() throws Exception {
        MainActivity act = AppHost.startWithNotes("merge@example.com",
                "[{\"type\":0,\"content\":\"ab\"},{\"type\":1,\"content\":\"images/a.jpg\"},{\"type\":0,\"content\":\"cd\"}]");
        NoteDetailsFragment d = open(act, 0);
        // Deleting the image between "ab" and "cd" joins its two text neighbours with a newline.
        item(d, 1).findViewById(R.id.item_note_details_delete_iv).performClick();
        assertEquals(1, d.noteDetails.size());
        assertEquals("ab\ncd", d.noteDetails.get(0).getContent());

        // Each case is {before, after, expected}. An empty side adds no newline: "" and "cd" give
        // "cd", "ab" and "" give "ab", and two empties give "".
        String[][] cases = {{"", "cd", "cd"}, {"ab", "", "ab"}, {"", "", ""}};
        for (String[] c : cases) {
            d.noteDetails.clear();
            d.noteDetails.add(new GlobeData.NoteDetail(0, c[0]));
            d.noteDetails.add(new GlobeData.NoteDetail(1, "images/a.jpg"));
            d.noteDetails.add(new GlobeData.NoteDetail(0, c[1]));
            // Calls the delete handler directly for position 1, without building a row.
            d.itemUpdate.setPosition(1);
            d.itemUpdate.delete();
            assertEquals(1, d.noteDetails.size());
            assertEquals(c[2], d.noteDetails.get(0).getContent());
        }
    }

    @Test
    public void tappingAnImageShowsAllTheNotesPicturesFromThatOne() throws Exception {
        MainActivity act = AppHost.startWithNotes("pictures@example.com",
                "[{\"type\":0,\"content\":\"\"},{\"type\":1,\"content\":\"images/a.jpg\"},{\"type\":0,\"content\":\"\"},"
                        + "{\"type\":1,\"content\":\"images/b.jpg\"},{\"type\":0,\"content\":\"\"}]");
        NoteDetailsFragment d = open(act, 0);
        // Row 3 is the second image, b.jpg.
        item(d, 3).findViewById(R.id.item_note_details_iv).performClick();
        Intent show = shadowOf(act).getNextStartedActivity();
        assertEquals(CustomShowPicturesViewPagerActivity.class.getName(), show.getComponent().getClassName());
        // Paths are full URLs made from a base, Upload/, and the stored name. Index 1 is b.jpg,
        // the tapped picture.
        assertEquals("http://noteapi.example/Upload/images/b.jpg", show.getStringArrayListExtra("imagePaths").get(1));

        CustomShowPicturesViewPagerActivity viewer = Robolectric.buildActivity(CustomShowPicturesViewPagerActivity.class, show).setup().get();
        // The 2/2 counter shows the viewer opened on the second of the two pictures.
        assertEquals("所有照片(2/2)", viewer.titleOnBar.getText().toString());
        viewer.leftTopImageOnBar.performClick();
        assertTrue(viewer.isFinishing());
    }
}
