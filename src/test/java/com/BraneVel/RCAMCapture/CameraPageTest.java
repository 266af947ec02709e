/*
 * Drives the capture helper's camera page under Robolectric, with BackCamera installed before each
 * test and the CameraX provider shut down after each, so one test's camera does not carry into the
 * next. A test seeds a session document through Run.session and opens the helper on its link with
 * open. It then taps a checklist card to reach the camera page and checks the screen texts, the
 * session document in Firestore and the files in Firebase Storage. CameraX and the uploads work
 * off the main looper, so results are polled with until instead of a single idle. The last test
 * calls the page's private encodeCapped directly to check the size, turn and byte cap of a shot.
 */
package com.BraneVel.RCAMCapture;

import static com.BraneVel.RCAMCapture.Run.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.camera.core.CameraState;
import androidx.camera.lifecycle.ProcessCameraProvider;

import cameradevice.BackCamera;
import cameradevice.ShadowCaptureSession;
import cameradevice.ShadowJpegImage;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** The camera page, shooting, the strip, deleting and leaving, on the camera device stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {ShadowCaptureSession.class, ShadowJpegImage.class})
public class CameraPageTest {

    // The one application context that permissions, the camera install and the CameraX provider
    // all go through.
    private final Application app = RuntimeEnvironment.getApplication();
    private CaptureHelperActivity a;
    // Kept beside a so a test can push a configuration change through the controller; each call to
    // open replaces both.
    private ActivityController<CaptureHelperActivity> screen;

    @Before
    public void installCamera() {
        // Runs before every test, ahead of any open call, so the camera exists before a card is
        // tapped.
        BackCamera.install(app);
    }

    @After
    public void shutDownCameraX() throws Exception {
        // ProcessCameraProvider is process-wide, so it is shut down and the future awaited to
        // close whatever the test left open.
        ProcessCameraProvider.getInstance(app).get().shutdownAsync().get();
    }

    // Seeds session sid under user UK with one item, Bike, and two entries: front, with a minimum
    // of 2 and a Vietnamese description, and back, with no minimum. Extra pairs are appended after
    // these; map puts keys in order, so a key repeated in extra replaces the default.
    private void open(String sid, boolean grant, Object... extra) {
        // Without this grant, a card tap leads to a permission request, which the
        // refused-permission test relies on.
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        List<Object> fields = new ArrayList<>(asList("items", asList("Bike"), "checklist", asList(
                map("key", "front", "en", "Front", "min", 2, "dvi", "Mặt trước"), map("key", "back", "en", "Back"))));
        fields.addAll(asList(extra));
        screen = helper(session("UK", sid, fields.toArray()));
        a = screen.get();
    }

    // entry is the child index in chListRow, one card per checklist entry, so with the default
    // fields 0 is front and 1 is back.
    private void tapCard(int entry) {
        ((ViewGroup) a.findViewById(R.id.chListRow)).getChildAt(entry).performClick();
    }

    // Tests that shoot or read the camera state use this instead of tapCard alone, since the
    // preview only fills after the tap.
    private void camPage(int entry) throws InterruptedException {
        tapCard(entry);
        ViewGroup preview = a.findViewById(R.id.chPreview);
        // The preview view is added asynchronously after the tap, so this polls instead of idling
        // once.
        until(() -> preview.getChildCount() > 0);
        // The filled preview container is handed to BackCamera before any shutter or state check.
        BackCamera.showSurfaces(preview);
    }

    // Reads the state type of the first available camera; checked exceptions from the future
    // become an AssertionError so the call fits inside until's lambda.
    private CameraState.Type cameraState() {
        try {
            return ProcessCameraProvider.getInstance(app).get().getAvailableCameraInfos().get(0)
                    .getCameraState().getValue().getType();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // The rows are compared to strings such as "Front  (0/2)", so each row holds the entry name,
    // its count and, where set, its minimum.
    private Object spinnerRow(int i) {
        return ((Spinner) a.findViewById(R.id.chSpin)).getAdapter().getItem(i);
    }

    // Reads users/UK/captureSessions/sid, the same path Run.session writes, so tests can see what
    // the page recorded.
    private static DocumentSnapshot doc(String sid) {
        return FirebaseFirestore.getInstance().collection("users").document("UK")
                .collection("captureSessions").document(sid).get().getResult();
    }

    /** The owner deletes the session while the helper works. */
    private static void dropSession(String sid) {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FirebaseFirestore.class, "DOCS")).remove("users/UK/captureSessions/" + sid);
    }

    // The dialog most recently shown, used below for the shot preview, the delete confirmation and
    // the leave prompt.
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    // Returns child child of strip row shot; the tests use 0 for the image, 1 for the status mark
    // and 2 for the delete button, which received shots lack.
    private static View stripShot(CaptureHelperActivity a, int shot, int child) {
        return ((ViewGroup) ((ViewGroup) a.findViewById(R.id.chStripRow)).getChildAt(shot)).getChildAt(child);
    }

    /** A plain JPEG of that size. */
    private static byte[] jpeg(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A flat gray fill at quality 95 is enough, since only the decoded size matters: decoding
        // gives back exactly w by h.
        b.eraseColor(Color.GRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    private static void stored(byte[] jpeg, String... paths) {
        // The same bytes go to each path so the strip can load what the session's photo entries
        // point to; no metadata is passed.
        for (String p : paths) FirebaseStorage.getInstance().getReference(p).putBytes(jpeg, null);
    }

    @Test
    public void cardOpensLandscapeCameraPageAndLeavingItReleasesTheCamera() throws Exception {
        open("K3", true);
        camPage(0);
        until(() -> cameraState() == CameraState.Type.OPEN);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        assertEquals(View.GONE, a.findViewById(R.id.chList).getVisibility());
        // front has min 2, so its row shows 0/2; back has no min, so only its count shows.
        assertEquals("Front  (0/2)", spinnerRow(0));
        assertEquals("Back  (0)", spinnerRow(1));
        assertEquals("Đã gửi: 0", text(a, R.id.chStatus));
        assertEquals("Mặt trước", text(a, R.id.chDesc));
        // Turns the screen to landscape: 640 by 360 dp swaps the class's 360 by 640 qualifiers,
        // and the camera container must stay visible afterwards.
        Configuration turned = new Configuration(app.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = 640;
        turned.screenHeightDp = 360;
        screen.configurationChange(turned);
        idle();
        // Read through screen.get() so the check holds whether or not the change made a new
        // activity.
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.chCam).getVisibility());
        a.findViewById(R.id.chBack).performClick();
        // The camera closes on CameraX's own threads, hence the polling.
        until(() -> cameraState() == CameraState.Type.CLOSED);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertEquals(View.VISIBLE, a.findViewById(R.id.chList).getVisibility());
        camPage(1);
        // A full back key press, down then up, on the camera page must return to the list without
        // finishing the activity.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, a.findViewById(R.id.chList).getVisibility());
        assertFalse(a.isFinishing());
    }

    @Test
    public void refusedCameraPermissionToastsAndReturnsToTheList() {
        open("K3b", false);
        tapCard(0);
        // Robolectric records the request instead of showing a prompt, so the test answers it with
        // the same request code and a denial.
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(a.getString(R.string.caphelp_need_cam), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.chList).getVisibility());
    }

    @Test
    public void shutterUploadsALandscapeJpegAndRecordsItInTheSession() throws Exception {
        open("K4", true);
        camPage(0);
        a.findViewById(R.id.chShut).performClick();
        // Just after the tap the status shows 0 sent and 1 pending (⏳1); it changes to 1 sent once
        // the upload and the document write finish.
        assertEquals("Đã gửi: 0  ⏳1", text(a, R.id.chStatus));
        until(() -> text(a, R.id.chStatus).equals("Đã gửi: 1"));
        assertEquals("Front  (1/2)", spinnerRow(0));
        assertNotNull(((ImageView) a.findViewById(R.id.chThumb)).getDrawable());
        Map<?, ?> photo = (Map<?, ?>) ((List<?>) doc("K4").get("photos")).get(0);
        // The file path is captures/<user>/<session>/, then digits, an underscore, four digits and
        // .jpg.
        assertTrue(((String) photo.get("p")).matches("captures/UK/K4/\\d+_\\d{4}\\.jpg"));
        // n holds the entry's name, k its key and i the item.
        assertEquals(asList("Front", "front", "Bike"), asList(photo.get("n"), photo.get("k"), photo.get("i")));
        assertEquals(1L, ((Map<?, ?>) doc("K4").get("sent")).get("front"));
        // 1 << 22 is the most bytes getBytes may return, 4 MiB, well above one shot.
        byte[] up = FirebaseStorage.getInstance().getReference((String) photo.get("p")).getBytes(1 << 22).getResult();
        Bitmap shot = BitmapFactory.decodeByteArray(up, 0, up.length);
        // The stored shot must be landscape, 1280 by 960.
        assertEquals(asList(1280, 960), asList(shot.getWidth(), shot.getHeight()));
        // With the session document removed, the next shot is not counted as sent; the status
        // keeps 1 and adds a warning count of 1.
        dropSession("K4");
        a.findViewById(R.id.chShut).performClick();
        until(() -> text(a, R.id.chStatus).equals("Đã gửi: 1  ⚠1"));
    }

    @Test
    public void stripShowsTheEntrysShotsNewestFirstAndOpensThem() throws Exception {
        // Trace for front: a (100) and b (300) are in photos and a (100) and c (200) in received,
        // so a is counted once, as received. That gives 3 shots, 2 received and 1 pending (b),
        // shown newest first as b ⏳, c ✓, a ✓. x belongs to back.
        stored(jpeg(64, 48), "s/a.jpg", "s/b.jpg", "s/c.jpg");
        open("K5", true,
                "photos", asList(map("p", "s/a.jpg", "k", "front", "i", "Bike", "at", 100L),
                        map("p", "s/b.jpg", "k", "front", "i", "Bike", "at", 300L), map("p", "s/x.jpg", "k", "back", "at", 400L)),
                "received", asList(map("p", "s/a.jpg", "k", "front", "i", "Bike", "at", 100L),
                        map("p", "s/c.jpg", "k", "front", "at", 200L)));
        tapCard(0);
        a.findViewById(R.id.chThumb).performClick();
        idle();
        assertEquals(a.getString(R.string.caphelp_shots_count, 3, 2, 1), text(a, R.id.chStripTitle));
        assertEquals(asList("⏳", "✓", "✓"), asList(((TextView) stripShot(a, 0, 1)).getText().toString(),
                ((TextView) stripShot(a, 1, 1)).getText().toString(), ((TextView) stripShot(a, 2, 1)).getText().toString()));
        // Thumbnails load from storage asynchronously; waiting for the last one means all three
        // paths were read.
        until(() -> ((ImageView) stripShot(a, 2, 0)).getDrawable() != null);
        stripShot(a, 0, 0).performClick();
        assertTrue(dialog().isShowing());
        dialog().dismiss();
        // Tapping the mark of a received shot (c) only shows the locked toast.
        stripShot(a, 1, 1).performClick();
        assertEquals(a.getString(R.string.caphelp_shots_locked), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.chStripClose).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.chStrip).getVisibility());
        Spinner spin = a.findViewById(R.id.chSpin);
        // A touch-down comes before setSelection, as with a finger pick; moving to row 1 switches
        // the strip to back: one shot, x, with 0 received and 1 pending.
        spin.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        spin.setSelection(1);
        idle();
        assertEquals(a.getString(R.string.caphelp_shots_count, 1, 0, 1), text(a, R.id.chStripTitle));
    }

    @Test
    public void deletingAPendingShotRemovesItsFileEntryAndCount() throws Exception {
        stored(jpeg(64, 48), "s/d.jpg", "s/e.jpg", "s/r.jpg");
        // Kept as a variable so the test can check that this exact entry leaves the photos list.
        Map<String, Object> pending = map("p", "s/d.jpg", "k", "front", "i", "Bike", "at", 300L);
        // allowManage is set so pending shots get a delete button. Strip order, newest first: d
        // (300, pending), e (200, pending), r (100, received).
        open("K6", true, "allowManage", true, "sent", map("front", 3L),
                "photos", asList(pending, map("p", "s/e.jpg", "k", "front", "i", "Bike", "at", 200L)),
                "received", asList(map("p", "s/r.jpg", "k", "front", "i", "Bike", "at", 100L)));
        tapCard(0);
        a.findViewById(R.id.chThumb).performClick();
        idle();
        assertNull("received shots have no 🗑", stripShot(a, 2, 2));
        // Deletes d: its file goes, its entry leaves photos and sent front drops from 3 to 2,
        // which still meets min 2, so the row gains ✓. The title becomes 2 shots, 1 received, 1
        // pending.
        stripShot(a, 0, 2).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(FirebaseStorage.getInstance().getReference("s/d.jpg").getBytes(1 << 22).isSuccessful());
        assertFalse(((List<?>) doc("K6").get("photos")).contains(pending));
        assertEquals(2L, ((Map<?, ?>) doc("K6").get("sent")).get("front"));
        assertEquals("✓ Front  (2/2)", spinnerRow(0));
        assertEquals(a.getString(R.string.caphelp_shots_count, 2, 1, 1), text(a, R.id.chStripTitle));
        // With the document gone, deleting e fails and shows the delete-error toast.
        dropSession("K6");
        stripShot(a, 0, 2).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(a.getString(R.string.caphelp_shots_del_err), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingAsksOnlyWhileShotsAreUploading() throws Exception {
        // With nothing pending, the close button finishes the screen at once.
        open("K7", true);
        a.findViewById(R.id.chClose).performClick();
        assertTrue(a.isFinishing());
        // open builds a fresh activity; the session document is written again first.
        open("K7", true);
        camPage(0);
        a.findViewById(R.id.chShut).performClick();
        a.findViewById(R.id.chClose).performClick();
        // One shot is still uploading, so closing asks first, with 1 as the count.
        assertEquals(a.getString(R.string.caphelp_pending_exit, 1),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // The negative button keeps the screen open, and that upload still completes.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        until(() -> text(a, R.id.chStatus).equals("Đã gửi: 1"));
        assertFalse(a.isFinishing());
        a.findViewById(R.id.chShut).performClick();
        a.findViewById(R.id.chClose).performClick();
        // The positive button leaves even with a shot pending.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    private static void assertLandscape(int w, int h, byte[] jpeg) {
        Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(asList(w, h), asList(b.getWidth(), b.getHeight()));
    }

    // encodeCapped is private, so it is reached by reflection with the exact parameter types
    // byte[] and int.
    private static byte[] encode(CaptureHelperActivity h, byte[] jpeg, int rotation) {
        return ReflectionHelpers.callInstanceMethod(h, "encodeCapped",
                ClassParameter.from(byte[].class, jpeg), ClassParameter.from(int.class, rotation));
    }

    @Test
    public void encodeCappedCapsTheLongSideTurnsEveryShotLandscapeAndCapsBytes() {
        // Only built, never set up: encodeCapped is called without the page's lifecycle running.
        CaptureHelperActivity h = Robolectric.buildActivity(CaptureHelperActivity.class).get();
        // 3000 by 2000 has its long side capped to 1440, so the short side becomes 960.
        assertLandscape(1440, 960, encode(h, jpeg(3000, 2000), 0));
        // A 480 by 640 portrait shot comes out 640 by 480 for rotations 0, 90 and -270 alike.
        for (int rotation : new int[] {0, 90, -270}) assertLandscape(640, 480, encode(h, jpeg(480, 640), rotation));
        Bitmap noise = Bitmap.createBitmap(1440, 1080, Bitmap.Config.ARGB_8888);
        // A fixed seed keeps the noise, and so the encoded size, the same on every run; OR-ing
        // 0xFF000000 makes each pixel opaque.
        Random rnd = new Random(1);
        for (int y = 0; y < 1080; y++) for (int x = 0; x < 1440; x++) noise.setPixel(x, y, rnd.nextInt() | 0xFF000000);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        noise.compress(Bitmap.CompressFormat.PNG, 100, raw);
        // Random noise compresses poorly, yet the output must still be at most 350 × 1024 bytes.
        assertTrue(encode(h, raw.toByteArray(), 0).length <= 350 * 1024);
    }
}
