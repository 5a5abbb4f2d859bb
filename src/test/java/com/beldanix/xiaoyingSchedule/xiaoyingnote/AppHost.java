/*
 * Starts one NoteServer inside the test JVM on a free port. It then names that server as the JVM's
 * HTTP proxy, so the app's plain-HTTP requests to any host reach it. start and launch build
 * MainActivity and let the splash pass. token and createNote talk to the server directly, and the
 * screen helpers click through login. All of them pump Robolectric's paused main looper until a
 * condition holds.
 */
package com.beldanix.xiaoyingSchedule.xiaoyingnote;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import notesserver.NoteServer;

/** Runs MainActivity under Robolectric against the notes server stand-in, started in-process. */
public class AppHost {
    /**
     * Static and created lazily once, so every test in the JVM shares one server and its outbox.
     */
    static NoteServer server;

    static synchronized NoteServer server() throws Exception {
        if (server == null) {
            // Port 0 lets the system choose a free port, and port() reports the chosen one.
            server = new NoteServer(0);
            server.start();
            useServer(server.port());
        }
        return server;
    }

    static void useServer(int port) {
        // HttpURLConnection sends http URLs to this proxy, so made-up hosts such as api.example go
        // to the server instead of being looked up.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Builds MainActivity and lets the one-second splash pass. */
    static MainActivity start() throws Exception {
        server();
        return launch();
    }

    /** Builds MainActivity against whatever server the proxy setting names and lets the splash pass. */
    static MainActivity launch() {
        GlobeData.countdown = 0; // a new process starts with no countdown running
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 1100 ms is 100 ms past the splash's second, so its delayed step has run.
        idle(Duration.ofMillis(1100));
        return act;
    }

    /** Saves a token for email as the app saves it, then starts the app. */
    static MainActivity startSignedIn(String email) throws Exception {
        String token = token(email);
        Context context = RuntimeEnvironment.getApplication();
        // Mode 0 is MODE_PRIVATE. commit writes synchronously, so the token is stored before
        // MainActivity starts.
        context.getSharedPreferences(context.getString(R.string.shared_preferences_save), 0).edit()
                .putString(context.getString(R.string.save_token), token).commit();
        return start();
    }

    /** Signs email in on the server as the app does: a code from the outbox, then login. */
    static String token(String email) throws Exception {
        String sent = call("POST", "http://api.example/api/account/sendcode?accountName=" + email + "&sleep=1", null);
        // The greedy pattern keeps the last "ID" value in the body. If nothing matches, replaceAll
        // returns the whole body unchanged.
        String id = sent.replaceAll(".*\"ID\":\"([^\"]*)\".*", "$1");
        String login = call("POST", "http://api.example/api/account/login",
                "ID=" + id + "&AccountName=" + email + "&VerificationCode=" + server().outbox.get(email));
        return login.replaceAll(".*\"Data\":\"([^\"]*)\".*", "$1");
    }

    static String call(String method, String url, String body) throws Exception {
        // Starting the server first makes sure the proxy properties are set before connecting.
        server();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // getInputStream throws for an HTTP error status, so a failing request fails the test.
        try (InputStream in = c.getInputStream()) {
            in.transferTo(os);
        }
        return os.toString(StandardCharsets.UTF_8);
    }

    /** Saves a note with the given details for token straight on the server. */
    static void createNote(String token, String details) throws Exception {
        call("POST", "http://api.example/api/note/create?Token=" + token, "&Content=" + details + "&HasImage=false");
    }

    /** Signs email in, saves the notes (their details as JSON) on the server and opens the loaded list. */
    static MainActivity startWithNotes(String email, String... notes) throws Exception {
        String token = token(email);
        for (String note : notes) createNote(token, note);
        MainActivity act = startSignedIn(email);
        NoteListFragment f = (NoteListFragment) shown(act);
        // The bar disappearing marks the first note fetch as answered.
        waitUntil(() -> f.bar.getVisibility() == View.GONE);
        return act;
    }

    /** Types email on the email screen, sends the code and waits for the new ID on the verify screen. */
    static LoginVerifyFragment verifyScreen(MainActivity act, String email) throws Exception {
        LoginEmailFragment f = (LoginEmailFragment) shown(act);
        String before = act.id;
        f.emailEt.setText(email);
        f.sendTv.performClick();
        // This compares references, so any newly assigned ID counts, even one with the same text.
        waitUntil(() -> act.id != before);
        return (LoginVerifyFragment) shown(act);
    }

    /** Signs email in through the screens with the code from the outbox and waits for the loaded list. */
    static NoteListFragment signIn(MainActivity act, String email) throws Exception {
        LoginVerifyFragment v = verifyScreen(act, email);
        v.verificationCodeEt.setText(server().outbox.get(email));
        v.loginTv.performClick();
        // One task at a time, so the new list is seen before its fetch is answered.
        long end = System.currentTimeMillis() + 20000;
        while (!(shown(act) instanceof NoteListFragment) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            // Runs a single due main-thread task per pass, unlike idle, which runs everything due.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // If the list never appeared within 20 s, this cast throws.
        NoteListFragment list = (NoteListFragment) shown(act);
        // ListView.getCount is the count cached at the last data-change notice, so a mismatch
        // means the notes changed without the list being told.
        if (list.noteLv.getAdapter().getCount() != list.noteLv.getCount()) throw new AssertionError("rows out of step with the notes");
        waitUntil(() -> list.bar.getVisibility() == View.GONE);
        return list;
    }

    static Fragment shown(MainActivity act) {
        return act.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static void idle(Duration duration) {
        // Advances Robolectric's clock by duration and runs the main-looper tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Lets worker threads run and the main looper handle what they post, until done holds. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Real sleeps let background threads work, and each idle advances 50 ms of looper time
            // so their posted results and timers run. The 20 s limit is wall-clock time.
            Thread.sleep(20);
            idle(Duration.ofMillis(50));
        }
    }
}
