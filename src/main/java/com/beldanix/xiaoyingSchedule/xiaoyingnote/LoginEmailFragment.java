/*
 * Drives the first login step: the user types an email, ticks the terms box and asks for a
 * verification code. The send button is enabled by changeSubmitButtonStatus from three flags:
 * hasText, isReaded and isTicking. The text watcher, the terms toggle and the countdown each
 * update one flag and then call it. Sending starts a background thread with the trimmed email,
 * sets the shared GlobeData.countdown to sixty seconds, starts both the local TimeCount and
 * CustomThread.TimeCount, and then moves to the verify screen. onResume rebuilds the local timer
 * from GlobeData.countdown and onPause cancels it, so the lock lasts while the user is away from
 * the screen.
 */
package com.beldanix.xiaoyingSchedule.xiaoyingnote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginEmailFragment extends Fragment implements View.OnClickListener {
    /**
     * The hosting activity, cast in onCreateView; its preferences, title bar views and weak
     * reference are used throughout.
     */
    MainActivity Act;
    CustomProgressBar bar;
    ImageView clearIv;
    EditText emailEt;
    FrameLayout fragment;
    /**
     * True while the trimmed email field is non-empty; set by the watcher and by the prefill in
     * addAffairs.
     */
    boolean hasText;
    /**
     * The terms box starts ticked, so a prefilled email enables the send button at once.
     */
    boolean isReaded = true;
    /**
     * True from a send, or from onResume finding a countdown left, until onFinish; while true the
     * button stays disabled.
     */
    boolean isTicking;
    TextView provision;
    RelativeLayout readed;
    ImageView readedIv;
    TextView sendTv;
    /**
     * Local timer that drives the button label; it is recreated on each send and each resume and
     * cancelled on pause.
     */
    TimeCount time;
    /**
     * The last toast shown, kept so showToast can cancel it before the next one appears.
     */
    Toast toast;

    /**
     * Keeps the clear icon and hasText in step with the field; text of only spaces counts as
     * empty, so "  " hides the icon and disables sending.
     */
    class TextChangedWatcher implements TextWatcher {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable editable) {
            if (editable.toString().trim().length() > 0) {
                LoginEmailFragment.this.clearIv.setVisibility(View.VISIBLE);
                LoginEmailFragment.this.hasText = true;
                LoginEmailFragment.this.changeSubmitButtonStatus();
            } else {
                LoginEmailFragment.this.clearIv.setVisibility(View.GONE);
                LoginEmailFragment.this.hasText = false;
                LoginEmailFragment.this.changeSubmitButtonStatus();
            }
        }
    }

    /**
     * Ticks once a second while the resend lock lasts and writes the remaining seconds on the send
     * button.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public void onTick(long millisUntilFinished) {
            // Seconds are floored: with 59400 ms left the label ends in "(59)".
            LoginEmailFragment.this.sendTv.setText(LoginEmailFragment.this.getString(R.string.resend_verification_code) + "\n(" + (millisUntilFinished / 1000) + ")");
            // Keeps the button disabled on each tick, since isTicking is still true.
            LoginEmailFragment.this.changeSubmitButtonStatus();
        }

        /**
         * Clears the lock and restores the send label; onResume also calls it directly when the
         * shared countdown ran out while the screen was paused.
         */
        public void onFinish() {
            LoginEmailFragment.this.isTicking = false;
            LoginEmailFragment.this.sendTv.setText(LoginEmailFragment.this.getString(R.string.send_verification_code));
            LoginEmailFragment.this.changeSubmitButtonStatus();
        }
    }

    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Set first because addAffairs and setTop read the activity's preferences and bar views.
        this.Act = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_login_email, container, false);
        initialView(view);
        // Runs after initialView, since it wires listeners to the views found there.
        addAffairs();
        setTop();
        // The window pans instead of resizing when the keyboard opens.
        this.Act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return view;
    }

    public void onResume() {
        // Restarts the local timer from whatever GlobeData.countdown holds, so leaving and
        // returning keeps the button locked. A countdown that ran out while away is finished here,
        // so the usual rules apply again.
        if (GlobeData.countdown > 0) {
            this.time = new TimeCount(GlobeData.countdown, 1000);
            this.time.start();
            this.isTicking = true;
        } else if (this.isTicking) {
            this.time.onFinish();
        }
        super.onResume();
    }

    public void onPause() {
        // time stays null until the first send or a resume with a countdown running.
        if (this.time != null) {
            this.time.cancel();
        }
        super.onPause();
    }

    private void initialView(View view) {
        this.fragment = (FrameLayout) view.findViewById(R.id.login_email_fragment);
        this.emailEt = (EditText) view.findViewById(R.id.login_email_et);
        this.clearIv = (ImageView) view.findViewById(R.id.login_email_clear);
        this.sendTv = (TextView) view.findViewById(R.id.login_email_send_verification_code);
        this.bar = (CustomProgressBar) view.findViewById(R.id.login_email_bar);
        this.readed = (RelativeLayout) view.findViewById(R.id.login_email_readed_space);
        this.readedIv = (ImageView) view.findViewById(R.id.login_email_readed_image);
        this.provision = (TextView) view.findViewById(R.id.login_email_provision);
    }

    private void addAffairs() {
        // Prefills the last saved email and puts the cursor at its end.
        SharedPreferences sp = this.Act.getSharedPreferences(this.Act.getString(R.string.shared_preferences_save), Context.MODE_PRIVATE);
        String email = sp.getString(getString(R.string.save_email), "");
        this.emailEt.setText(email);
        // An empty saved value leaves hasText false, so the button starts disabled.
        if (email.length() > 0) {
            this.emailEt.setSelection(email.length());
            this.hasText = true;
        }
        // Applies the starting flags before any listener is attached.
        changeSubmitButtonStatus();
        // A tap on the background hides the keyboard (see onClick).
        this.fragment.setOnClickListener(this);
        this.clearIv.setOnClickListener(this);
        this.sendTv.setOnClickListener(this);
        this.readed.setOnClickListener(this);
        this.provision.setOnClickListener(this);
        // Added after the setText above, so the prefill does not pass through the watcher.
        this.emailEt.addTextChangedListener(new TextChangedWatcher());
    }

    private void setTop() {
        // The bar belongs to MainActivity and is shared, so each screen sets its own title and
        // hides the icons it doesn't use.
        this.Act.titleOnBar.setText(getString(R.string.title_login));
        this.Act.leftTopImageOnBar.setVisibility(View.GONE);
        this.Act.rightTopImageOnBar.setVisibility(View.GONE);
        this.Act.rightTopTextOnBar.setVisibility(View.GONE);
    }

    /**
     * Cancelling the earlier toast first means quick errors replace each other instead of
     * queueing.
     */
    private void showToast(String text) {
        if (this.toast != null) {
            this.toast.cancel();
        }
        this.toast = Toast.makeText(this.Act, text, GlobeData.TOAST_SHOW_TIME_SHORT);
        this.toast.show();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_email_clear:
                // Clearing the text fires the watcher, which hides the icon and disables sending.
                this.emailEt.setText("");
                return;
            case R.id.login_email_fragment:
                GlobeMethod.hideKeyBoard(this.Act, this.emailEt);
                return;
            case R.id.login_email_provision:
                provision();
                return;
            case R.id.login_email_readed_space:
                // Toggles the terms tick; unticking disables sending even when a valid email is
                // typed.
                if (this.isReaded) {
                    this.isReaded = false;
                    this.readedIv.setImageResource(R.drawable.green_frame);
                } else {
                    this.isReaded = true;
                    this.readedIv.setImageResource(R.drawable.green_tick);
                }
                changeSubmitButtonStatus();
                return;
            case R.id.login_email_send_verification_code:
                // Format is checked before network, so an empty or malformed email shows its own
                // toast and the network check is skipped; skip later hides the progress bar.
                if (checkFormat() && checkNetwork()) {
                    this.bar.setVisibility(View.VISIBLE);
                    sendVerificationCode();
                    return;
                }
                // When either check fails, its toast is already shown and only the keyboard is
                // hidden here.
                GlobeMethod.hideKeyBoard(this.Act, this.emailEt);
                return;
            default:
                return;
        }
    }

    private boolean checkFormat() {
        String account = this.emailEt.getText().toString().trim();
        // trim() makes text of only spaces count as empty, and that shows the empty-email toast
        // rather than the format one.
        if (account == null || account.length() == 0) {
            showToast(getString(R.string.email_empty));
            return false;
        }
        Pattern p = Pattern.compile("^[a-zA-Z0-9]+([-_.][a-zA-Z0-9]+)*@([a-zA-Z0-9]+[-.])+[A-Za-zd]{2,5}$");
        Matcher m = p.matcher(account);
        if (m.matches()) {
            return true;
        } else {
            showToast(getString(R.string.email_error));
            return false;
        }
    }

    private boolean checkNetwork() {
        // Delegates to GlobeMethod.isConnected; a false result shows the no-network toast.
        if (GlobeMethod.isConnected(this.Act)) {
            return true;
        }
        showToast(getString(R.string.no_network));
        return false;
    }

    private void sendVerificationCode() {
        // The request runs on its own thread with the trimmed email and the activity's weak
        // reference.
        CustomThread.SendVerificationCodeThread thread = new CustomThread.SendVerificationCodeThread(this.Act.actWeakReference, this.emailEt.getText().toString().trim());
        thread.start();
        // Sixty seconds in milliseconds; onResume reads this shared value to restore the lock.
        GlobeData.countdown = 60000;
        this.time = new TimeCount(GlobeData.countdown, 1000);
        this.time.start();
        // A second timer of the same length is started from CustomThread; the local one drives
        // this screen's label and button.
        new CustomThread.TimeCount(GlobeData.countdown, 1000).start();
        this.isTicking = true;
        // The screen switches right after the request starts, without waiting for its result.
        skip(this.emailEt.getText().toString().trim());
    }

    /**
     * Replaces the current screen with the verify screen. A fragment already tagged
     * "LoginVerifyFragment" is reused and given this email; otherwise a new one is made. The
     * removal goes on the back stack, so Back returns here.
     */
    public void skip(String email) {
        this.bar.setVisibility(View.GONE);
        FragmentManager Fm = getFragmentManager();
        Fragment fgRoot = Fm.findFragmentById(R.id.container);
        Fragment fg = Fm.findFragmentByTag("LoginVerifyFragment");
        FragmentTransaction Ft = Fm.beginTransaction();
        // The current screen is removed, not hidden, so on Back this fragment goes through
        // onCreateView again.
        Ft.remove(fgRoot);
        Ft.addToBackStack(null);
        if (fg == null) {
            Ft.add(R.id.container, new LoginVerifyFragment(email), "LoginVerifyFragment");
        } else {
            ((LoginVerifyFragment) fg).email = email;
            Ft.add(R.id.container, fg, "LoginVerifyFragment");
        }
        Ft.commit();
    }

    /**
     * The id and email reach the verify screen only when a new one is created here.
     */
    public void skip(String id, String email) {
        this.bar.setVisibility(View.GONE);
        FragmentManager Fm = getFragmentManager();
        Fragment fgRoot = Fm.findFragmentById(R.id.container);
        Fragment fg = Fm.findFragmentByTag("LoginVerifyFragment");
        FragmentTransaction Ft = Fm.beginTransaction();
        Ft.remove(fgRoot);
        Ft.addToBackStack(null);
        if (fg == null) {
            Ft.add(R.id.container, new LoginVerifyFragment(id, email), "LoginVerifyFragment");
        } else {
            Ft.add(R.id.container, fg, "LoginVerifyFragment");
        }
        Ft.commit();
    }

    /**
     * Opens the terms screen the same way skip does, reusing a fragment tagged "ProvisionFragment"
     * if one exists.
     */
    private void provision() {
        FragmentManager Fm = getFragmentManager();
        Fragment fgRoot = Fm.findFragmentById(R.id.container);
        Fragment fg = Fm.findFragmentByTag("ProvisionFragment");
        FragmentTransaction Ft = Fm.beginTransaction();
        Ft.remove(fgRoot);
        Ft.addToBackStack(null);
        if (fg == null) {
            Ft.add(R.id.container, new ProvisionFragment(), "ProvisionFragment");
        } else {
            Ft.add(R.id.container, fg, "ProvisionFragment");
        }
        Ft.commit();
    }

    private void changeSubmitButtonStatus() {
        if (this.isReaded && this.hasText && !this.isTicking) {
            this.sendTv.setBackgroundResource(R.drawable.round_rectangle_31c37c_5);
            this.sendTv.setEnabled(true);
            return;
        }
        this.sendTv.setBackgroundResource(R.drawable.round_rectangle_999999_5);
        this.sendTv.setEnabled(false);
    }
}
