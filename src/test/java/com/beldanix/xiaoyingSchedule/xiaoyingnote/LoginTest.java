/*
 * Drives the email and code login screens of MainActivity against the in-process server. It checks
 * local validation, the send button's state as the terms box and clear icon change, the resend
 * countdown kept in GlobeData.countdown, and the token and email saved after a good login.
 */
package com.beldanix.xiaoyingSchedule.xiaoyingnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static String toast() {
        // Only the latest toast is read, so each assertion checks the message left by the action
        // just before it.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void emptyOrMalformedEmailIsRefusedBeforeSending() throws Exception {
        MainActivity act = AppHost.start();
        LoginEmailFragment f = (LoginEmailFragment) AppHost.shown(act);
        // Whitespace-only input is treated as empty, not as malformed.
        f.emailEt.setText("  ");
        f.sendTv.performClick();
        assertEquals(act.getString(R.string.email_empty), toast());

        f.emailEt.setText("not-an-email");
        f.sendTv.performClick();
        assertEquals(act.getString(R.string.email_error), toast());
        // Neither refusal leaves the email screen.
        assertTrue(AppHost.shown(act) instanceof LoginEmailFragment);
    }

    @Test
    public void untickedTermsGreyTheSendButtonAndTheClearIconEmptiesTheField() throws Exception {
        MainActivity act = AppHost.start();
        LoginEmailFragment f = (LoginEmailFragment) AppHost.shown(act);
        f.emailEt.setText("a@example.com");
        assertTrue(f.sendTv.isEnabled());
        assertEquals(View.VISIBLE, f.clearIv.getVisibility());

        f.readed.performClick();
        assertFalse(f.sendTv.isEnabled());
        // getCreatedFromResId shows which resource the terms icon was last set from.
        assertEquals(R.drawable.green_frame, shadowOf(f.readedIv.getDrawable()).getCreatedFromResId());
        f.readed.performClick();
        assertTrue(f.sendTv.isEnabled());
        assertEquals(R.drawable.green_tick, shadowOf(f.readedIv.getDrawable()).getCreatedFromResId());

        f.clearIv.performClick();
        assertEquals("", f.emailEt.getText().toString());
        // Clearing the field leaves an empty email, so send turns disabled again.
        assertFalse(f.sendTv.isEnabled());
    }

    @Test
    public void aGoodEmailSendsTheCodeOpensTheVerifyScreenAndCountsDown() throws Exception {
        MainActivity act = AppHost.start();
        LoginEmailFragment f = (LoginEmailFragment) AppHost.shown(act);
        LoginVerifyFragment v = AppHost.verifyScreen(act, "send@example.com");
        assertTrue(v.emailHint.getText().toString().contains("send@example.com"));
        assertEquals(act.getString(R.string.send_successfully), toast());
        assertNotNull(AppHost.server().outbox.get("send@example.com"));

        AppHost.idle(Duration.ofMillis(1000));
        act.leftTopImageOnBar.performClick();
        AppHost.idle(Duration.ofMillis(1000));
        assertTrue(AppHost.shown(act) == f);
        // About two simulated seconds after sending, the label shows the remaining count in
        // brackets and the button stays disabled.
        assertTrue(f.sendTv.getText().toString().contains("(5"));
        assertFalse(f.sendTv.isEnabled());
        // A further 60 simulated seconds ends the countdown, restoring the label and resetting
        // GlobeData.countdown to 0.
        AppHost.idle(Duration.ofSeconds(60));
        assertEquals(act.getString(R.string.send_verification_code), f.sendTv.getText().toString());
        assertTrue(f.sendTv.isEnabled());
        assertEquals(0, GlobeData.countdown);

        // A countdown that runs out while the verify screen shows leaves the button usable on return.
        AppHost.verifyScreen(act, "send@example.com");
        // 61 s lets the whole countdown end while the verify screen is showing.
        AppHost.idle(Duration.ofSeconds(61));
        act.leftTopImageOnBar.performClick();
        AppHost.idle(Duration.ofMillis(1000));
        assertTrue(f.sendTv.isEnabled());
    }

    @Test
    public void theCodeFromTheOutboxLogsInAndSavesTokenAndEmail() throws Exception {
        MainActivity act = AppHost.start();
        AppHost.signIn(act, "login@example.com");

        SharedPreferences sp = act.getSharedPreferences(act.getString(R.string.shared_preferences_save), 0);
        // The email and token are stored under the literal keys "email" and "token".
        assertEquals("login@example.com", sp.getString("email", ""));
        assertEquals(act.token, sp.getString("token", ""));
        assertFalse(act.token.isEmpty());
    }

    @Test
    public void aShortOrWrongCodeIsRefused() throws Exception {
        MainActivity act = AppHost.start();
        LoginVerifyFragment v = AppHost.verifyScreen(act, "wrong@example.com");
        // Three digits fail the local length check, so this is refused before any request.
        v.verificationCodeEt.setText("123");
        v.loginTv.performClick();
        assertEquals(act.getString(R.string.verificationCode_error), toast());

        String code = AppHost.server().outbox.get("wrong@example.com");
        // Picks a six-digit code sure to differ from the real one: if the real code is 000000, it
        // sends 111111.
        v.verificationCodeEt.setText(code.equals("000000") ? "111111" : "000000");
        v.loginTv.performClick();
        // The visible bar shows the login request is in flight. The toast that follows carries the
        // server's refusal message.
        assertEquals(View.VISIBLE, v.bar.getVisibility());
        AppHost.waitUntil(() -> v.bar.getVisibility() == View.GONE);
        assertEquals("验证码错误", toast());
        assertTrue(AppHost.shown(act) instanceof LoginVerifyFragment);
    }

    @Test
    public void thePolicyLinkShowsThePolicyAndTheBackArrowReturns() throws Exception {
        MainActivity act = AppHost.start();
        LoginEmailFragment f = (LoginEmailFragment) AppHost.shown(act);
        f.provision.performClick();
        // Duration.ZERO runs only tasks already due, which is enough for the fragment transaction
        // to commit.
        AppHost.idle(Duration.ZERO);
        ProvisionFragment p = (ProvisionFragment) AppHost.shown(act);
        // The policy is loaded as inline HTML through loadDataWithBaseURL.
        assertTrue(shadowOf(p.wv).getLastLoadDataWithBaseURL().data.contains("隐私权保护"));
        assertEquals(act.getString(R.string.provision), act.titleOnBar.getText().toString());

        act.leftTopImageOnBar.performClick();
        AppHost.idle(Duration.ZERO);
        assertTrue(AppHost.shown(act) instanceof LoginEmailFragment);
    }

    @Test
    public void backOnTheEmailScreenClosesTheApp() throws Exception {
        MainActivity act = AppHost.start();
        // The email screen is the bottom screen, so back finishes the activity.
        act.onBackPressed();
        assertTrue(act.isFinishing());
    }
}
