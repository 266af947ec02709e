/*
 * Checks the helper's list page as opened from a capture link: the item and note headings, one
 * card per checklist entry with its name, count and description, and the done card style. It also
 * covers which language the descriptions use, links or sessions that close the screen with a
 * toast, and switching cards between several items. Each test seeds a session document with
 * Run.session and opens its link with Run.helper, which sets the activity up and idles once.
 */
package com.BraneVel.RCAMCapture;

import static com.BraneVel.RCAMCapture.Run.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CaptureHelperListTest {

    private static View card(CaptureHelperActivity a, int i) {
        return ((ViewGroup) a.findViewById(R.id.chListRow)).getChildAt(i);
    }

    /**
     * Reads the text of view id inside card i.
     */
    private static String cardText(CaptureHelperActivity a, int i, int id) {
        return ((android.widget.TextView) card(a, i).findViewById(id)).getText().toString();
    }

    @Test
    public void sessionListShowsItemNoteAndOneCardPerEntry() {
        // front has min 2 and is expected at 2/2, so its name gets ✓ and its card the done
        // background; back has only a Vietnamese name and min 3, with nothing counted.
        CaptureHelperActivity a = helper(session("UH1", "SH1", "items", asList("Bike"), "note", "Mind the scratch",
                "checklist", asList(map("key", "front", "en", "Front", "min", 2, "dvi", "Mặt trước", "den", "Front side"),
                        map("key", "back", "vi", "Sau", "min", 3)),
                "sent", map("front", 1),
                "photos", asList(map("p", "a.jpg", "k", "front", "i", "Bike"), map("p", "b.jpg", "k", "front")))).get();
        assertEquals("Bike", text(a, R.id.chListItem));
        assertEquals("Mind the scratch", text(a, R.id.chListNote));
        assertEquals("✓ Front", cardText(a, 0, R.id.clName));
        assertEquals("2/2 📸", cardText(a, 0, R.id.clCount));
        assertEquals("Mặt trước", cardText(a, 0, R.id.clDesc));
        assertEquals(R.drawable.cl_card_done, shadowOf(card(a, 0).getBackground()).getCreatedFromResId());
        assertEquals("Sau", cardText(a, 1, R.id.clName));
        assertEquals("0/3 📸", cardText(a, 1, R.id.clCount));
        // back has no description fields, so its description view is hidden instead of left empty.
        assertEquals(View.GONE, card(a, 1).findViewById(R.id.clDesc).getVisibility());
        assertEquals(R.drawable.cl_card, shadowOf(card(a, 1).getBackground()).getCreatedFromResId());
    }

    @Test
    public void ownerLanguageAppliesOncePerNewSession() {
        // The session sets lang en, so the first open shows the en description, den.
        Uri link = session("UH2", "SH2", "lang", "en",
                "checklist", asList(map("key", "k", "en", "Wheel", "dvi", "Bánh xe", "den", "Wheel rim")));
        assertEquals("Wheel rim", cardText(helper(link).get(), 0, R.id.clDesc));
        // After a stored choice of vi, the same link shows dvi: the owner's en is not applied
        // again to a session already opened.
        RuntimeEnvironment.getApplication().getSharedPreferences("capture_helper", Context.MODE_PRIVATE)
                .edit().putString("lang", "vi").commit();
        assertEquals("Bánh xe", cardText(helper(link).get(), 0, R.id.clDesc));
    }

    /** Opens the link and checks that the screen closes with the toast of the given text. */
    private static void closesWithToast(Uri link, int message) {
        CaptureHelperActivity a = helper(link).get();
        assertTrue(a.isFinishing());
        assertEquals(a.getString(message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unusableLinksAndSessionsToastAndClose() {
        Context app = RuntimeEnvironment.getApplication();
        // The link has no s parameter, so it is rejected before any lookup.
        closesWithToast(Uri.parse("rcamcap://capture?u=X"), R.string.caphelp_bad_link);
        Uri missing = Uri.parse("rcamcap://capture?u=UH3&s=none");
        // A recent entry for a missing session is saved first; opening the link must also drop it
        // from the list.
        RecentSessions.save(app, "123123", missing);
        closesWithToast(missing, R.string.caphelp_gone);
        assertTrue(RecentSessions.list(app).isEmpty());
        // A session marked closed shows its own message even with a valid checklist.
        closesWithToast(session("UH3", "closed", "closed", true, "checklist", asList(map("key", "k"))), R.string.caphelp_closed);
        // Moves the main looper clock 4 s and clears recorded toasts before caphelp_gone is
        // expected a second time below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        ShadowToast.reset();
        // An empty checklist is treated like a missing session.
        closesWithToast(session("UH3", "empty", "checklist", asList()), R.string.caphelp_gone);
    }

    @Test
    public void severalItemsPickerSwitchesCardsToThatItem() {
        // With several items, sent keys carry the item index and two underscores, so Bike reads
        // 0__front = 0 and Car reads 1__front = 2.
        CaptureHelperActivity a = helper(session("UH4", "SH4", "items", asList("Bike", "Car"),
                "checklist", asList(map("key", "front", "en", "Front", "min", 1)),
                "sent", map("0__front", 0, "1__front", 2))).get();
        // Several items add the ▾ mark to the heading, which opens the picker.
        assertEquals("Bike  ▾", text(a, R.id.chListItem));
        assertEquals("0/1 📸", cardText(a, 0, R.id.clCount));
        a.findViewById(R.id.chListItem).performClick();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picking index 1, Car, updates both headings and recounts: 2 of min 1, so ✓ and 2/1.
        shadowOf(choices).performItemClick(1);
        idle();
        assertEquals("Car  ▾", text(a, R.id.chListItem));
        assertEquals("Car  ▾", text(a, R.id.chItem));
        assertEquals("✓ Front", cardText(a, 0, R.id.clName));
        assertEquals("2/1 📸", cardText(a, 0, R.id.clCount));
    }
}
