/*
 * Tests the onboarding screen that the manifest's launcher entry opens, started through
 * AppStart.launch before each test as a launcher would. It covers the language toggle, clipboard
 * paste, link parsing, the six-digit code and the recent sessions list. Results are read from view
 * texts, from the stored preferences and from the next activity Robolectric recorded as started,
 * which started() requires to be CaptureHelperActivity.
 */
package com.BraneVel.RCAMCapture;

import static com.BraneVel.RCAMCapture.Run.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CaptureLiteActivityTest {

    private ActivityController<? extends Activity> c;

    @Before
    public void start() throws Exception {
        c = AppStart.launch();
    }

    /**
     * Asks the controller each time instead of caching the activity.
     */
    private Activity a() {
        return c.get();
    }

    private Intent started() {
        // Pops the next started intent; a second call sees the one after, or null.
        Intent i = shadowOf(a()).getNextStartedActivity();
        assertEquals(CaptureHelperActivity.class.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void launcherFromManifestShowsOnboardingInVietnamese() {
        assertTrue(a() instanceof CaptureLiteActivity);
        // With no stored choice the screen starts in Vietnamese.
        assertTrue(AppStart.texts(a().getWindow().getDecorView()).contains("Chụp ảnh cho một phiên"));
    }

    @Test
    public void languageTapStoresChoiceAndRecreatesInOtherLanguage() {
        // The button names the language it switches to, so it reads EN while the screen is
        // Vietnamese.
        assertEquals("🌐 EN", text(a(), R.id.cliteLang));
        a().findViewById(R.id.cliteLang).performClick();
        idle();
        assertEquals("en", a().getSharedPreferences("capture_helper", Context.MODE_PRIVATE).getString("lang", null));
        assertEquals("🌐 VI", text(a(), R.id.cliteLang));
        assertTrue(AppStart.texts(a().getWindow().getDecorView()).contains("Capture photos for a session"));
    }

    @Test
    public void pastePutsTrimmedClipboardIntoLinkAndIgnoresEmptyClipboard() {
        EditText link = a().findViewById(R.id.cliteLink);
        link.setText("kept");
        // With an empty clipboard the field keeps its text.
        a().findViewById(R.id.clitePaste).performClick();
        assertEquals("kept", link.getText().toString());
        ((ClipboardManager) a().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("m", "  Link: https://h.example/capture?u=A&s=B \n"));
        a().findViewById(R.id.clitePaste).performClick();
        // Paste only trims surrounding spaces and the newline; it keeps the "Link: " prefix, since
        // cutting out the link is left to the open button.
        assertEquals("Link: https://h.example/capture?u=A&s=B", link.getText().toString());
    }

    @Test
    public void openLinkStartsHelperWithPastedLinkOrMarksTheField() {
        EditText link = a().findViewById(R.id.cliteLink);
        link.setText("no link in here");
        a().findViewById(R.id.cliteOpen).performClick();
        // Text with no capture link marks the field with the bad-link error instead of starting
        // anything.
        assertEquals(a().getString(R.string.caphelp_bad_link), link.getError().toString());
        link.setText("Chữ ký: An, Link: https://h.example/capture?u=U9&s=S9 mã 3481");
        a().findViewById(R.id.cliteOpen).performClick();
        // The link is cut out of the surrounding words and the trailing code, as extractCaptureUri
        // does in RulesTest.
        assertEquals("https://h.example/capture?u=U9&s=S9", started().getData().toString());
    }

    @Test
    public void sixDigitCodeResolvesThroughTheServerAndIsRemembered() {
        // Seeds a session holding the code 482913 for the server lookup to find.
        session("UC", "SC", "code", "482913");
        EditText code = a().findViewById(R.id.cliteCode);
        code.setText("48");
        a().findViewById(R.id.cliteCodeGo).performClick();
        // Two digits are rejected locally with the too-short message.
        assertEquals(a().getString(R.string.lite_code_short), text(a(), R.id.cliteCodeMsg));
        for (int i = 0; i < 5; i++) {
            // Six digits start the lookup on their own; the field and the button stay disabled
            // until it answers.
            code.setText("00000" + i);
            assertFalse(code.isEnabled() || a().findViewById(R.id.cliteCodeGo).isEnabled());
            idle();
            assertEquals(a().getString(R.string.lite_code_wrong), text(a(), R.id.cliteCodeMsg));
        }
        // The spaced form still counts as six digits; this sixth wrong code gives the too-many
        // message.
        code.setText("000 009");
        idle();
        assertEquals(a().getString(R.string.lite_code_many), text(a(), R.id.cliteCodeMsg));
        // The dashed form of the right code still resolves, opens the helper on u=UC and s=SC and
        // saves the code as the newest recent entry.
        code.setText("482-913");
        idle();
        Uri opened = started().getData();
        assertEquals("UC", opened.getQueryParameter("u"));
        assertEquals("SC", opened.getQueryParameter("s"));
        assertEquals("482913", RecentSessions.list(a()).get(0).code);
        // Switching language afterwards must not start the helper a second time.
        a().findViewById(R.id.cliteLang).performClick();
        idle();
        assertNull(shadowOf(a()).getNextStartedActivity());
    }

    @Test
    public void recentSessionsListNewestFirstAndReopenOnTap() {
        // With no recent sessions the list title is hidden.
        assertEquals(View.GONE, a().findViewById(R.id.cliteRecentTitle).getVisibility());
        RecentSessions.save(a(), "111222", Uri.parse("https://h.example/capture?u=A&s=1"));
        RecentSessions.save(a(), "333444", Uri.parse("https://h.example/capture?u=B&s=2"));
        // Attaches the item text "Bike, Car" to the session B/2 saved just before.
        RecentSessions.touchItem(a(), "B", "2", "Bike, Car");
        // Pausing and resuming makes the screen rebuild its list.
        c.pause().resume();
        LinearLayout rows = a().findViewById(R.id.cliteRecent);
        assertEquals(View.VISIBLE, a().findViewById(R.id.cliteRecentTitle).getVisibility());
        assertEquals(2, rows.getChildCount());
        // Newest first; the code is split 3 + 3 with a space, then the item after " · " and a time
        // as dd/dd dd:dd.
        assertTrue(((TextView) rows.getChildAt(0)).getText().toString()
                .matches("333 444 · Bike, Car   \\d\\d/\\d\\d \\d\\d:\\d\\d"));
        assertTrue(((TextView) rows.getChildAt(1)).getText().toString().startsWith("111 222   "));
        // Tapping the older row reopens its link, with u=A.
        rows.getChildAt(1).performClick();
        assertEquals("A", started().getData().getQueryParameter("u"));
    }
}
