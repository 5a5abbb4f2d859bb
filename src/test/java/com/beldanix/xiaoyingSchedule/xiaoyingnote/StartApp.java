package com.beldanix.xiaoyingSchedule.xiaoyingnote;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app with Robolectric as its host, against the notes server on this machine (port from
 * -Dnotes.port, 8080 if unset), lets the splash pass and prints the screen then shown. Surefire
 * skips it unless asked: mvn -B -q test -Dtest=StartApp -Dnotes.port=8080
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        AppHost.useServer(Integer.parseInt(System.getProperty("notes.port", "8080")));
        MainActivity act = AppHost.launch();
        System.out.println("== " + act.titleOnBar.getText() + " ==");
        print(act.findViewById(R.id.container));
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            String text = tv.getText().length() > 0 ? tv.getText().toString() : tv.getHint() == null ? "" : "(" + tv.getHint() + ")";
            if (!text.isEmpty()) System.out.println(text);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
