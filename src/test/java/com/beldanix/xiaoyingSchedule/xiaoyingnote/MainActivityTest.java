/*
 * Checks which first screen MainActivity settles on after its one-second splash. With no saved
 * token it shows the email login, and with one it shows the note list. After a stop or a recreate
 * during the splash, it still ends with exactly one screen and the top bar shown.
 */
package com.beldanix.xiaoyingSchedule.xiaoyingnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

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
    public void leavingOrRotatingDuringTheSplashEndsWithOneFirstScreen() throws Exception {
        // Reset here because this test builds the activity itself instead of calling
        // AppHost.launch.
        GlobeData.countdown = 0;
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Saving state and stopping before the splash ends means the splash's delay passes while
        // the activity is stopped.
        c.pause().saveInstanceState(new Bundle()).stop();
        AppHost.idle(Duration.ofMillis(1100));
        c.restart().resume();
        AppHost.idle(Duration.ofMillis(1100));
        assertTrue(AppHost.shown(c.get()) instanceof LoginEmailFragment);

        c.recreate();
        AppHost.idle(Duration.ofMillis(1100));
        // One child in the container means the restored state and the splash did not both add a
        // screen.
        assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.container)).getChildCount());
        assertEquals(View.VISIBLE, c.get().topBar.getVisibility());
    }

    @Test
    public void withSavedTokenTheNoteListIsShown() throws Exception {
        MainActivity act = AppHost.startSignedIn("main@example.com");
        assertTrue(AppHost.shown(act) instanceof NoteListFragment);
        assertEquals(act.getString(R.string.title_note), act.titleOnBar.getText().toString());
    }
}
