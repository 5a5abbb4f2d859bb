package com.beldanix.xiaoyingSchedule.xiaoyingnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class NoteListTest {

    /** Signs email in with count notes, "note 1" the oldest, and opens the loaded list. */
    private static MainActivity listOf(String email, int count) throws Exception {
        String[] notes = new String[count];
        for (int i = 1; i <= count; i++) {
            String image = i == 11 ? ",{\"type\":1,\"content\":\"images/n11.jpg\"}" : "";
            notes[i - 1] = "[{\"type\":0,\"content\":\"note " + i + "\"}" + image + "]";
        }
        return AppHost.startWithNotes(email, notes);
    }

    private static NoteListFragment list(MainActivity act) {
        return (NoteListFragment) AppHost.shown(act);
    }

    /** The row view the list shows for note index i (the header is position 0). */
    private static View row(NoteListFragment f, int i) {
        ListAdapter a = f.noteLv.getAdapter();
        return a.getView(i + 1, null, f.noteLv);
    }

    private static void loadMore(NoteListFragment f) throws Exception {
        int before = f.Act.notes.size();
        View footer = f.noteLv.getAdapter().getView(f.noteLv.getAdapter().getCount() - 1, null, f.noteLv);
        footer.performClick();
        AppHost.waitUntil(() -> f.Act.notes.size() > before && f.bar.getVisibility() == View.GONE);
    }

    @Test
    public void theListShowsTheNewestTenWithTimeTextAndImage() throws Exception {
        MainActivity act = listOf("list@example.com", 12);
        NoteListFragment f = list(act);
        assertEquals(10, act.notes.size());
        assertEquals("note 12", act.notes.get(0).getContent());
        View newest = row(f, 0);
        assertTrue(((TextView) newest.findViewById(R.id.item_note_time)).getText().toString()
                .matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        assertEquals("note 12", ((TextView) newest.findViewById(R.id.item_note_content)).getText().toString());
        assertEquals(View.GONE, newest.findViewById(R.id.item_note_image).getVisibility());
        assertEquals("images/n11.jpg", act.notes.get(1).getImageUrl());
        assertEquals(View.VISIBLE, row(f, 1).findViewById(R.id.item_note_image).getVisibility());
    }

    @Test
    public void theFooterLoadsTheNextPageAndThePullReloadsTheFirst() throws Exception {
        MainActivity act = listOf("more@example.com", 12);
        NoteListFragment f = list(act);
        loadMore(f);
        assertEquals(12, act.notes.size());

        AppHost.createNote(act.token, "[{\"type\":0,\"content\":\"note 13\"}]");
        long t = SystemClock.uptimeMillis();
        f.noteLv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        f.noteLv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 200, 0));
        f.noteLv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 400, 0));
        f.noteLv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
        assertEquals(f.noteLv.getAdapter().getCount(), f.noteLv.getCount());
        AppHost.waitUntil(() -> act.notes.size() == 10);
        assertEquals("note 13", act.notes.get(0).getContent());
    }

    @Test
    public void withoutNetworkTheHintShowsAndPagingToasts() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity act = AppHost.startSignedIn("offline@example.com");
        NoteListFragment f = list(act);
        assertEquals(View.GONE, f.noteLv.getVisibility());
        assertEquals(View.VISIBLE, f.noNetworkHint.getVisibility());
        ((XListView.IXListViewListener) f.loadListener).onRefresh();
        assertEquals(act.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        ((XListView.IXListViewListener) f.loadListener).onLoadMore();
        assertEquals(act.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingARowOpensThatNote() throws Exception {
        MainActivity act = listOf("open@example.com", 3);
        NoteListFragment f = list(act);
        f.noteLv.performItemClick(row(f, 1), 2, 0);
        AppHost.idle(Duration.ZERO);
        NoteDetailsFragment d = (NoteDetailsFragment) AppHost.shown(act);
        assertEquals(1, d.index);
        assertEquals("note 2", d.noteDetails.get(0).getContent());
    }

    @Test
    public void deleteAsksFirstThenRemovesTheNoteAndPagingStaysInStep() throws Exception {
        MainActivity act = listOf("delete@example.com", 12);
        NoteListFragment f = list(act);
        row(f, 0).findViewById(R.id.item_note_delete_space).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.dialog_delete_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(10, act.notes.size());

        row(f, 0).findViewById(R.id.item_note_delete_space).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete_confirm).performClick();
        AppHost.waitUntil(() -> act.notes.size() == 9);
        assertEquals(act.getString(R.string.delete_successfully), ShadowToast.getTextOfLatestToast());
        assertFalse(AppHost.call("GET", "http://api.example/api/note/get?Token=" + act.token + "&key=&start=0&limit=20", null)
                .contains("note 12"));

        loadMore(f);
        assertEquals(11, act.notes.size());
        Set<Integer> ids = new HashSet<>();
        for (GlobeData.Note n : act.notes) ids.add(n.getId());
        assertEquals(11, ids.size());
    }

    @Test
    public void logOutBlanksTheAccountAndTheNextSignInShowsOnlyThatAccountsNotes() throws Exception {
        AppHost.createNote(AppHost.token("logout@example.com"), "[{\"type\":0,\"content\":\"logout's note\"}]");
        AppHost.createNote(AppHost.token("next@example.com"), "[{\"type\":0,\"content\":\"next's note\"}]");
        MainActivity act = AppHost.start();
        AppHost.signIn(act, "logout@example.com");
        act.leftTopImageOnBar.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        popup.getContentView().findViewById(R.id.left_top_exit_tv).performClick();
        AppHost.idle(Duration.ZERO);
        assertTrue(AppHost.shown(act) instanceof LoginEmailFragment);
        assertEquals(View.GONE, act.rightTopImageOnBar.getVisibility());
        assertEquals("", act.getSharedPreferences(act.getString(R.string.shared_preferences_save), 0).getString("token", "x"));
        assertEquals("", act.getSharedPreferences(act.getString(R.string.shared_preferences_save), 0).getString("notes", "x"));
        assertTrue(AppHost.shown(AppHost.start()) instanceof LoginEmailFragment);

        AppHost.idle(Duration.ofSeconds(60)); // the send button's countdown
        AppHost.signIn(act, "next@example.com");
        assertEquals(1, act.notes.size());
        assertEquals("next's note", act.notes.get(0).getContent());
    }

    @Test
    public void backOnTheListClosesTheApp() throws Exception {
        MainActivity act = listOf("back@example.com", 0);
        act.onBackPressed();
        assertTrue(act.isFinishing());
    }
}
