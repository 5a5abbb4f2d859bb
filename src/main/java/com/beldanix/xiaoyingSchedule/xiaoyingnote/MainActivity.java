/*
 * Hosts every screen in one container and owns the shared top bar that the fragments edit.
 * onCreate builds a weak reference to itself and two handlers held in AtomicReferences, then skip
 * schedules the first screen after a one-second splash. onStop drops that pending post, and
 * onRestart posts it again if the splash is still showing. Back finishes the activity on the email
 * and note-list screens and pops the back stack elsewhere.
 */
package com.beldanix.xiaoyingSchedule.xiaoyingnote;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class MainActivity extends FragmentActivity {
    private FragmentManager Fm;
    /**
     * Handed to worker threads and handlers so they can reach the activity without holding a
     * strong reference to it.
     */
    public WeakReference<Activity> actWeakReference;
    Handler handler;
    String id;
    ImageView initialIv;
    boolean isScroll;
    boolean isUpdate = true;
    public ImageView leftTopImageOnBar;
    /**
     * Wraps a login handler built around the weak reference.
     */
    public AtomicReference<Handler> loginHandler;
    public AtomicReference<Handler> noteHandler;
    /**
     * Starts empty in onCreate.
     */
    public List<GlobeData.Note> notes;
    public ImageView rightTopImageOnBar;
    public TextView rightTopTextOnBar;
    public TextView titleOnBar;
    public FrameLayout topBar;
    String token;

    // Resets the configuration to defaults so system settings such as font scale don't change the layout
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.Fm = getSupportFragmentManager();
        initViews();
        // Created before the handlers below, which take it as an argument.
        this.actWeakReference = new WeakReference<>(this);
        this.loginHandler = new AtomicReference<>(new CustomHandler.LoginThreadHandlerLocal(this.actWeakReference));
        this.noteHandler = new AtomicReference<>(new CustomHandler.NoteThreadHandlerLocal(this.actWeakReference));
        this.notes = new ArrayList<>();
        // Posts only the delayed first screen; onStop clears all of its posts.
        this.handler = new Handler();
        skip();
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onRestart() {
        super.onRestart();
        // The first screen that onStop cancelled during the splash is scheduled again.
        if (this.initialIv.getVisibility() == View.VISIBLE) {
            skip();
        }
    }

    protected void onStop() {
        // A first screen still pending can't be committed once the state is saved.
        this.handler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    public void onBackPressed() {
        Fragment fragment = this.Fm.findFragmentById(R.id.container);
        // On these two screens Back closes the app instead of popping to an empty container.
        if (fragment instanceof LoginEmailFragment) {
            finish();
        } else if (fragment instanceof NoteListFragment) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    private void initViews() {
        this.topBar = (FrameLayout) findViewById(R.id.top_bar);
        this.titleOnBar = (TextView) findViewById(R.id.title_on_bar);
        this.leftTopImageOnBar = (ImageView) findViewById(R.id.left_top_image_on_bar);
        this.rightTopImageOnBar = (ImageView) findViewById(R.id.right_top_image_on_bar);
        this.rightTopTextOnBar = (TextView) findViewById(R.id.right_top_text_on_bar);
        this.initialIv = (ImageView) findViewById(R.id.main_initial);
    }

    // Shows the splash image for a second, then opens the note list if logged in, otherwise the login screen
    private void skip() {
        this.handler.postDelayed(new Runnable() {
            public void run() {
                // A screen restored from the saved state is kept rather than covered by a new one.
                boolean restored = MainActivity.this.Fm.findFragmentById(R.id.container) != null;
                if (MainActivity.this.getToken() && !restored) {
                    MainActivity.this.Fm.beginTransaction().add(R.id.container, new NoteListFragment(), "NoteListFragment").commit();
                } else if (!restored) {
                    MainActivity.this.Fm.beginTransaction().add(R.id.container, new LoginEmailFragment(), "LoginEmailFragment").commit();
                }
                MainActivity.this.topBar.setVisibility(View.VISIBLE);
                MainActivity.this.initialIv.setVisibility(View.GONE);
            }
        }, 1000);
    }

    private boolean getToken() {
        // The same preferences file that LoginEmailFragment reads the saved email from.
        this.token = getSharedPreferences(getString(R.string.shared_preferences_save), MODE_PRIVATE).getString("token", "");
        // Any non-empty token counts as logged in; its content is not checked.
        if (this.token.length() > 0) {
            return true;
        }
        return false;
    }
}
