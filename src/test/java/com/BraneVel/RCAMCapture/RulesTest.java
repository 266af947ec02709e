/*
 * Checks, under Robolectric, the helpers the onboarding and list screens rest on: cutting a
 * capture link out of pasted text, the recent sessions store, resolving a code through the server,
 * LocaleHelper's configuration and Notify's repeat filter. Each test calls the helper directly and
 * reads its result, idling the main looper where the work finishes later.
 */
package com.BraneVel.RCAMCapture;

import static com.BraneVel.RCAMCapture.Run.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The rules the onboarding and list jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void extractCaptureUriCutsTheLinkOutOfPastedText() {
        // Only the capture link is kept from the surrounding words, for both https and rcamcap
        // links.
        assertEquals("https://h.example/c?u=a&s=b",
                CaptureLiteActivity.extractCaptureUri("Chữ ký: An,\nLink: https://h.example/c?u=a&s=b mã 3481").toString());
        assertEquals("rcamcap://c?u=a&s=b", CaptureLiteActivity.extractCaptureUri(" mở rcamcap://c?u=a&s=b\n").toString());
        // A link lacking s, or with an empty u, is refused, as are other schemes, blank text and
        // null.
        assertNull(CaptureLiteActivity.extractCaptureUri("https://h.example/c?u=a"));
        assertNull(CaptureLiteActivity.extractCaptureUri("https://h.example/c?u=&s=b"));
        assertNull(CaptureLiteActivity.extractCaptureUri("mailto:a@b.example"));
        assertNull(CaptureLiteActivity.extractCaptureUri("   "));
        assertNull(CaptureLiteActivity.extractCaptureUri(null));
    }

    @Test
    public void recentSessionsDedupeCapTouchAndRemove() {
        // Eleven saves leave ten, newest first: c10 at index 0, c1 at index 9, and c0 dropped.
        for (int i = 0; i < 11; i++) RecentSessions.save(app, "c" + i, Uri.parse("https://h/c?u=u" + i + "&s=s" + i));
        assertEquals(10, RecentSessions.list(app).size());
        assertEquals("c10", RecentSessions.list(app).get(0).code);
        assertEquals("c1", RecentSessions.list(app).get(9).code);
        // Saving u5/s5 again under a new code moves it to the front and replaces c5, so the size
        // stays 10.
        RecentSessions.save(app, "again", Uri.parse("https://h/c?u=u5&s=s5"));
        List<String> codes = new ArrayList<>();
        for (RecentSessions.Entry e : RecentSessions.list(app)) codes.add(e.code);
        assertEquals("again", codes.get(0));
        assertFalse(codes.contains("c5"));
        assertEquals(10, codes.size());
        // The order is now again, c10, c9, c8, c7, ..., so index 4 is c7, and touchItem gives it
        // the item Bike.
        RecentSessions.touchItem(app, "u7", "s7", "Bike");
        assertEquals("Bike", RecentSessions.list(app).get(4).item);
        // Removing u7/s7 leaves 9, and c6 moves up to index 4.
        RecentSessions.remove(app, "u7", "s7");
        assertEquals(9, RecentSessions.list(app).size());
        assertEquals("c6", RecentSessions.list(app).get(4).code);
    }

    @Test
    public void codeResolverEncodesTheAnswerAndRejectsAnEmptyUid() {
        // Characters such as & and = in the user and session ids must come back intact from
        // getQueryParameter, so the resolver's link encodes them.
        session("a&b", "S=1", "code", "700001");
        // An empty uid is answered with ERR_WRONG instead of a link.
        session("", "S2", "code", "700002");
        List<Object> got = new ArrayList<>();
        CaptureCodeResolver.Cb cb = new CaptureCodeResolver.Cb() {
            @Override public void onSuccess(Uri uri) { got.add(uri); }
            @Override public void onFail(String err) { got.add(err); }
        };
        CaptureCodeResolver.resolve("700001", cb);
        idle();
        CaptureCodeResolver.resolve("700002", cb);
        idle();
        assertEquals("a&b", ((Uri) got.get(0)).getQueryParameter("u"));
        assertEquals("S=1", ((Uri) got.get(0)).getQueryParameter("s"));
        assertEquals(CaptureCodeResolver.ERR_WRONG, got.get(1));
    }

    @Test
    public void localeHelperCapsFontScaleAndScalesTabletsOnly() {
        RuntimeEnvironment.setQualifiers("sw800dp-w1280dp-h800dp-xhdpi");
        RuntimeEnvironment.setFontScale(1.3f);
        // On a tablet, font scale 1.3 is capped to 1.1 and density 320 becomes 465, so sizes
        // shrink by 320/465: 800 dp gives 550 and 1280 dp gives 880.
        Configuration tablet = LocaleHelper.wrap(app, "en").getResources().getConfiguration();
        assertEquals(1.1f, tablet.fontScale, 0.001f);
        assertEquals(465, tablet.densityDpi);
        assertEquals(550, tablet.smallestScreenWidthDp);
        assertEquals(880, tablet.screenWidthDp);
        assertEquals("en", tablet.getLocales().get(0).getLanguage());
        RuntimeEnvironment.setQualifiers("sw360dp-w360dp-h640dp-xhdpi");
        RuntimeEnvironment.setFontScale(1.0f);
        // On a phone the font scale, density and widths stay as they are; only the locale changes.
        Configuration phone = LocaleHelper.wrap(app, "vi").getResources().getConfiguration();
        assertEquals(1.0f, phone.fontScale, 0.001f);
        assertEquals(320, phone.densityDpi);
        assertEquals(360, phone.smallestScreenWidthDp);
        assertEquals("vi", phone.getLocales().get(0).getLanguage());
    }

    @Test
    public void notifyDropsTheSameTextWithinThreeSeconds() {
        // The same text within 3 s is dropped even when it goes to toastLong instead of toast.
        Notify.toast(app, "first");
        Notify.toastLong(app, "first");
        assertEquals(1, ShadowToast.shownToastCount());
        Notify.toast(app, "second");
        assertEquals(2, ShadowToast.shownToastCount());
        // Once 3 s pass on the main looper clock, the same text shows again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Notify.toast(app, "second");
        assertEquals(3, ShadowToast.shownToastCount());
    }
}
