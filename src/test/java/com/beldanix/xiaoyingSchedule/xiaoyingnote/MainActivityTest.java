package com.beldanix.xiaoyingSchedule.xiaoyingnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void withoutTokenTheSplashGivesWayToTheEmailLogin() throws Exception {
        MainActivity act = AppHost.start();
        assertTrue(AppHost.shown(act) instanceof LoginEmailFragment);
        assertEquals(View.VISIBLE, act.topBar.getVisibility());
        assertEquals(View.GONE, act.initialIv.getVisibility());
        assertEquals(act.getString(R.string.title_login), act.titleOnBar.getText().toString());
    }

    @Test
    public void withSavedTokenTheNoteListIsShown() throws Exception {
        MainActivity act = AppHost.startSignedIn("main@example.com");
        assertTrue(AppHost.shown(act) instanceof NoteListFragment);
        assertEquals(act.getString(R.string.title_note), act.titleOnBar.getText().toString());
    }
}
