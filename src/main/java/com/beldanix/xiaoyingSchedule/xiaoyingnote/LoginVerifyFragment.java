/*
 * Second login step: it shows which email the code went to and enables the login button once the
 * code field has text. A tap checks the code length and the network before starting
 * CustomThread.LoginThread. skip is the exit to the note list; it hides the progress bar and swaps
 * the screen on the back stack. The back arrow in the shared top bar is pointed at this fragment
 * and pops the back stack.
 */
package com.beldanix.xiaoyingSchedule.xiaoyingnote;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Screen that takes the emailed code and starts the login. The email and id come through the
 * constructors; a reused screen gets the new email from LoginEmailFragment.skip.
 */
public class LoginVerifyFragment extends Fragment implements View.OnClickListener {
    MainActivity Act;
    CustomProgressBar bar;
    TextView emailHint;
    /**
     * Shown in the hint; LoginEmailFragment.skip may replace it on a reused instance before its
     * view is built again.
     */
    String email;
    FrameLayout fragment;
    /**
     * Set only by the two-argument constructor.
     */
    String id;
    TextView loginTv;
    Toast toast;
    EditText verificationCodeEt;

    class TextChangedWatcher implements TextWatcher {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Any text that isn't only spaces enables the button; the length is checked only on the
         * tap.
         */
        public void afterTextChanged(Editable editable) {
            if (editable.toString().trim().length() > 0) {
                LoginVerifyFragment.this.loginTv.setBackgroundResource(R.drawable.round_rectangle_31c37c_5);
                LoginVerifyFragment.this.changeSubmitButtonStatus(true);
                return;
            }
            LoginVerifyFragment.this.loginTv.setBackgroundResource(R.drawable.round_rectangle_999999_5);
            LoginVerifyFragment.this.changeSubmitButtonStatus(false);
        }
    }

    /**
     * No-argument form; it leaves email and id null.
     */
    public LoginVerifyFragment() {
    }

    public LoginVerifyFragment(String email) {
        this.email = email;
    }

    public LoginVerifyFragment(String id, String email) {
        this.id = id;
        this.email = email;
    }

    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.Act = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_login_verify, container, false);
        initialView(view);
        addAffairs();
        setTop();
        return view;
    }

    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    private void setTop() {
        // Reuses the activity's back icon and makes this fragment its click listener, so taps on
        // it land in onClick below.
        this.Act.leftTopImageOnBar.setImageResource(R.drawable.white_back);
        this.Act.leftTopImageOnBar.setOnClickListener(this);
        this.Act.leftTopImageOnBar.setVisibility(View.VISIBLE);
    }

    private void initialView(View view) {
        this.fragment = (FrameLayout) view.findViewById(R.id.login_verify_fragment);
        this.emailHint = (TextView) view.findViewById(R.id.login_verify_email);
        this.verificationCodeEt = (EditText) view.findViewById(R.id.login_verify_et);
        this.loginTv = (TextView) view.findViewById(R.id.login_verify_login);
        this.bar = (CustomProgressBar) view.findViewById(R.id.login_verify_bar);
    }

    private void addAffairs() {
        // Runs on each onCreateView, so a reused instance shows whatever email was last set on it.
        this.emailHint.setText(getString(R.string.verify_email_hint, this.email));
        this.fragment.setOnClickListener(this);
        this.loginTv.setOnClickListener(this);
        // Starts disabled; the watcher enables it once text is typed.
        this.loginTv.setEnabled(false);
        this.verificationCodeEt.addTextChangedListener(new TextChangedWatcher());
    }

    private void showToast(String text) {
        if (this.toast != null) {
            this.toast.cancel();
        }
        this.toast = Toast.makeText(this.Act, text, GlobeData.TOAST_SHOW_TIME_SHORT);
        this.toast.show();
    }

    public void onClick(View view) {
        // The keyboard is hidden before every click, whatever the view.
        GlobeMethod.hideKeyBoard(this.Act, this.verificationCodeEt);
        switch (view.getId()) {
            case R.id.left_top_image_on_bar:
                // Undoes the transaction that opened this screen, which brings back the email
                // screen.
                getFragmentManager().popBackStack();
                return;
            case R.id.login_verify_login:
                // Only the untrimmed length is checked: "12345" shows the error, and six or more
                // characters go on.
                if (this.verificationCodeEt.getText().toString().length() < 6) {
                    showToast(getString(R.string.verificationCode_error));
                    return;
                } else if (checkNetwork()) {
                    this.bar.setVisibility(View.VISIBLE);
                    login();
                    return;
                } else {
                    GlobeMethod.hideKeyBoard(this.Act, this.verificationCodeEt);
                    return;
                }
            default:
                return;
        }
    }

    private boolean checkNetwork() {
        if (GlobeMethod.isConnected(this.Act)) {
            return true;
        }
        showToast(getString(R.string.no_network));
        return false;
    }

    private void login() {
        // Passes the activity's weak reference, its id field, the email and the code as typed; the
        // progress bar stays visible until skip hides it.
        new CustomThread.LoginThread(this.Act.actWeakReference, this.Act.id, this.email, this.verificationCodeEt.getText().toString()).start();
    }

    /**
     * Opens the note list in place of this screen and reuses a fragment tagged "NoteListFragment"
     * if one is found; Back there is handled by MainActivity.onBackPressed.
     */
    public void skip() {
        this.bar.setVisibility(View.GONE);
        FragmentManager Fm = getFragmentManager();
        Fragment fgRoot = Fm.findFragmentById(R.id.container);
        Fragment fg = Fm.findFragmentByTag("NoteListFragment");
        FragmentTransaction Ft = Fm.beginTransaction();
        Ft.remove(fgRoot);
        Ft.addToBackStack(null);
        if (fg == null) {
            Ft.add(R.id.container, new NoteListFragment(), "NoteListFragment");
        } else {
            Ft.add(R.id.container, fg, "NoteListFragment");
        }
        Ft.commit();
    }

    /**
     * true gives the enabled look and state, false the disabled one.
     */
    private void changeSubmitButtonStatus(boolean hasText) {
        if (hasText) {
            this.loginTv.setBackgroundResource(R.drawable.round_rectangle_31c37c_5);
            this.loginTv.setEnabled(true);
            return;
        }
        this.loginTv.setBackgroundResource(R.drawable.round_rectangle_999999_5);
        this.loginTv.setEnabled(false);
    }
}
