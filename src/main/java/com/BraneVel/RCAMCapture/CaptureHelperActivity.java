/*
 * Runs a helper screen that opens a capture session from a link carrying a user id and a session
 * id. When no user is signed in, it signs in anonymously with Firebase Auth, then loads the
 * session document from Firestore and lets the helper photograph each checklist entry. Control
 * moves between a portrait list page and a landscape camera page, and the shared counts map, keyed
 * through ck, feeds the list cards, the spinner and the status line. A shot travels from CameraX
 * on camExec, through re-encoding and a Storage upload on procExec, to recordPhoto, which adds it
 * to the photos array and raises the sent counter in one update. The thumbnail strip rereads the
 * document, merges photos and received entries by path, and offers deletion only for unreceived
 * shots when allowManage is set.
 */
package com.BraneVel.RCAMCapture;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

/**
 * Người hỗ trợ chụp ảnh cho một phiên chụp, mở qua link có tham số u (uid) và s (sid).
 * – Chưa đăng nhập → tự đăng nhập ẩn danh Firebase rồi tải doc phiên.
 * – 2 mode: trang DANH SÁCH (checklist dọc) ↔ trang CHỤP (camera + spinner + dải ảnh).
 * – Chụp → scale/xoay/nén → Storage → ghi vào doc phiên (photos + sent).
 * – Dải ảnh theo mục; xoá CHỈ ở ảnh “chưa nhận” + cờ allowManage; “đã nhận” luôn khoá.
 */
public class CaptureHelperActivity extends AppCompatActivity {

    /**
     * MAX_DIM caps the longer side of an uploaded image in pixels and MAX_BYTES caps its JPEG
     * size. encodeCapped lowers quality and then dimensions until the output fits under MAX_BYTES.
     */
    private static final int MAX_DIM = 1440, MAX_BYTES = 350 * 1024;
    /**
     * Byte limit passed to getBytes when a stored image is downloaded for the strip or the
     * enlarged view. Downloads over this size fail and the image is left blank.
     */
    private static final long DL_LIMIT = 4L * 1024 * 1024;
    /**
     * Target long side for the enlarged view and for strip thumbnails, both passed to
     * decodeScaled, and the most thumbnails fillStrip adds to the strip.
     */
    private static final int BIG_PX = 1280, STRIP_PX = 320, STRIP_MAX = 30;

    /**
     * Shared preferences file and key that hold the helper's UI language; both are
     * package-visible.
     */
    static final String LANG_PREFS = "capture_helper";
    static final String KEY_LANG = "lang";
    /**
     * Holds the last session id whose document language was applied, so applyOwnerLang overrides
     * the stored language only once per new session.
     */
    private static final String KEY_SID = "sid";

    /**
     * Points at users/{uid}/captureSessions/{sid}. Every read and update of the session goes
     * through it, and it is built only after parseLink succeeds.
     */
    private DocumentReference sessDoc;
    private String uid, sid;

    /**
     * True when the helper language is vi. desc uses it to choose between the dvi and den
     * description fields.
     */
    private boolean vi;

    /**
     * Raw checklist maps from the session document, each read for key, en, vi, dvi, den and min.
     * Positions in this list are the indices shared by the spinner rows, the list cards and the
     * strip.
     */
    private List<Map<String, Object>> checklist = new ArrayList<>();
    private List<String> items = new ArrayList<>();          // tên hàng – hỗ trợ nhiều hàng
    /**
     * Index into items that selects which item's cells ck addresses. Every capture and every count
     * shown on screen uses this index.
     */
    private int curItem = 0;                                  // hàng đang chụp
    private String note = "";

    /**
     * Checklist index chosen in the spinner or tapped on the list, or -1 for none. selectedCl
     * returns null for any out-of-range value, which makes shoot return without capturing.
     */
    private int selectedIdx = -1;
    private boolean allowManage = false;
    /**
     * bindSession seeds each cell with the larger of the stored sent counter and the number of
     * photos entries. After that, onRecorded raises it by one and doDelete lowers it by one,
     * locally.
     */
    private final Map<String, Integer> counts = new HashMap<>();   // ck(key,item) → số ảnh (đã gửi + đang tải)

    /**
     * shoot raises pendingUp; onRecorded or markUploadFailed lowers it, and only the failure path
     * raises failUp. Both values drive the status line, and pendingUp also drives the exit prompt.
     */
    private int pendingUp = 0, failUp = 0;

    /**
     * Single-thread executors: camExec receives capture callbacks, procExec re-encodes and
     * uploads, thumbExec decodes downloaded thumbnails. After onDestroy shuts them down,
     * submissions throw RejectedExecutionException, which the callers swallow.
     */
    private ExecutorService camExec, procExec, thumbExec;
    /**
     * Supplies the four-digit suffix that processAndUpload puts in each Storage file name.
     */
    private final Random rand = new Random();

    private ActivityResultLauncher<String> camPermLauncher;
    /**
     * Set asynchronously when startCamera's future completes. It is kept so openListPage can
     * unbind the camera.
     */
    private ProcessCameraProvider camProvider;
    /**
     * Non-null only while the camera is bound on the camera page. openListPage clears it, which
     * turns shoot into a no-op.
     */
    private ImageCapture imageCapture;

    // hai mode
    private boolean camPage = false;
    /**
     * Set at the end of bindSession. renderListCards and openCamPage return early until it is
     * true.
     */
    private boolean sessionReady = false;

    // spinner (trang chụp)
    private ArrayAdapter<String> spinnerAdapter;
    /**
     * Row labels and done flags at matching positions. The adapter keeps a reference to
     * spinnerRows, so fillSpinner refills both lists in place instead of replacing them.
     */
    private final List<String> spinnerRows = new ArrayList<>();
    private final List<Boolean> spinnerDone = new ArrayList<>();

    // cache thumbnail toàn cục (key = đường dẫn ảnh trên Storage)
    private final Map<String, Bitmap> thumbCache = new HashMap<>();

    // dải ảnh chỉ tự mở khi chọn mục spinner sau khi người dùng đã chạm vào spinner
    private boolean spinnerTouched = false;

    // dải thả (trên trang chụp)
    private boolean stripOpen = false;
    /**
     * stripClIdx is the checklist entry the strip shows. stripSeq is a generation number: each
     * open or close raises it, and any async load carrying an older number drops its result.
     */
    private int stripClIdx = -1, stripSeq = 0;

    /**
     * Normalises the stored value to exactly en or vi. Any other value, including a missing one,
     * gives vi.
     */
    static String helperLang(Context ctx) {
        String l = ctx.getSharedPreferences(LANG_PREFS, MODE_PRIVATE).getString(KEY_LANG, "vi");
        return "en".equals(l) ? "en" : "vi";
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Applies the stored language to the base context before any resource is resolved. Because
        // of this, a language change made in applyOwnerLang only takes effect after recreate.
        super.attachBaseContext(LocaleHelper.wrap(base, helperLang(base)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_helper);
        // Keeps the display awake while this activity is in front, so the screen stays on during a
        // capture session.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Created before the link check so onDestroy always has executors to shut down, even when
        // the activity finishes at once.
        camExec = Executors.newSingleThreadExecutor();
        procExec = Executors.newSingleThreadExecutor();
        thumbExec = Executors.newSingleThreadExecutor();

        vi = "vi".equals(helperLang(this));

        // A bad link finishes immediately, before sessDoc would be built from null ids.
        if (!parseLink(getIntent())) {
            Notify.toastLong(this, R.string.caphelp_bad_link);
            finish();
            return;
        }
        sessDoc = FirebaseFirestore.getInstance()
                .collection("users").document(uid)
                .collection("captureSessions").document(sid);

        // The launcher is registered during onCreate. A denied camera permission sends the helper
        // back to the list page instead of leaving an empty camera page.
        camPermLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), granted -> {
                    if (granted) startCamera();
                    else {
                        Notify.toastLong(this, R.string.caphelp_need_cam);
                        openListPage();
                    }
                });

        ((TextView) findViewById(R.id.chListItem)).setText(R.string.caphelp_loading);
        findViewById(R.id.chBack).setOnClickListener(v -> openListPage());
        findViewById(R.id.chShut).setOnClickListener(v -> shoot());
        findViewById(R.id.chClose).setOnClickListener(v -> confirmClose());
        findViewById(R.id.chStripClose).setOnClickListener(v -> closeStrip());
        // Tapping the last-shot thumbnail opens the strip for the current spinner entry. openStrip
        // ignores -1.
        findViewById(R.id.chThumb).setOnClickListener(v -> openStrip(selectedIdx));

        Spinner sp = findViewById(R.id.chSpin);
        // Chỉ sau khi người dùng chạm spinner, việc chọn mục mới mở dải ảnh.
        sp.setOnTouchListener((v, ev) -> { spinnerTouched = true; return false; });
        // Programmatic selections from fillSpinner and openCamPage also land here. They update
        // selectedIdx and the description, but they open the strip only once the user has touched
        // the spinner.
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                selectedIdx = pos;
                renderStatus();
                if (spinnerTouched) openStrip(pos);
            }

            // With nothing selected, selectedCl returns null, so the shutter does nothing.
            @Override public void onNothingSelected(AdapterView<?> p) { selectedIdx = -1; }
        });

        // Sign-in and the session load are asynchronous. Until bindSession runs, the list shows
        // the loading text and cards cannot be opened.
        signInThenLoad();
    }

    /**
     * Reads u and s from the intent's data URI. For example, ?u=abc&s=xyz sets uid to abc and sid
     * to xyz. Returns false when the intent, its data, or either parameter is missing or empty.
     */
    private boolean parseLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null) return false;
        uid = data.getQueryParameter("u");
        sid = data.getQueryParameter("s");
        return uid != null && !uid.isEmpty() && sid != null && !sid.isEmpty();
    }

    /**
     * Any signed-in user, anonymous or not, is reused as is. Only when there is none does it sign
     * in anonymously, and a failed sign-in shows the error and finishes.
     */
    private void signInThenLoad() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() != null) {
            loadSession();
            return;
        }
        auth.signInAnonymously()
                .addOnSuccessListener(x -> loadSession())
                .addOnFailureListener(e -> failAndFinish(getString(R.string.caphelp_err_auth, e.getMessage())));
    }

    /**
     * A single read, not a listener. Later changes to the document reach this screen only when the
     * strip rereads it.
     */
    private void loadSession() {
        sessDoc.get().addOnSuccessListener(this::bindSession)
                .addOnFailureListener(e -> failAndFinish(getString(R.string.caphelp_gone)));
    }

    @SuppressWarnings("unchecked")
    private void bindSession(DocumentSnapshot snap) {
        // A missing document is also dropped from the recent-sessions list, so it is not offered
        // again.
        if (!snap.exists()) {
            RecentSessions.remove(this, uid, sid);
            failAndFinish(getString(R.string.caphelp_gone));
            return;
        }
        if (Boolean.TRUE.equals(snap.getBoolean("closed"))) {
            RecentSessions.remove(this, uid, sid);
            failAndFinish(getString(R.string.caphelp_closed));
            return;
        }
        // Ngôn ngữ theo doc phiên (áp dụng một lần cho mỗi sid mới); đổi ngôn ngữ
        // → recreate, chưa bind.
        if (applyOwnerLang(str(snap.get("lang")))) { recreate(); return; }
        // Only the value true enables deletion. A missing or false flag leaves the 🗑 badge off
        // every thumbnail.
        allowManage = Boolean.TRUE.equals(snap.getBoolean("allowManage"));

        // Blank or null entries in the items array are skipped, so indices in items refer only to
        // non-empty names.
        items.clear();
        if (snap.get("items") instanceof List) {
            for (Object o : (List<?>) snap.get("items")) {
                String s = str(o);
                if (!s.isEmpty()) items.add(s);
            }
        }
        // When the items array yields no names, a single item string is used instead. If both are
        // empty, items stays empty and the item bar shows the generic title.
        if (items.isEmpty() && !str(snap.get("item")).isEmpty()) items.add(str(snap.get("item")));
        // A rebind always starts on the first item. Without this reset, curItem could point past a
        // shorter items list.
        curItem = 0;
        note = str(snap.get("note"));

        Object cl = snap.get("checklist");
        checklist = (cl instanceof List) ? (List<Map<String, Object>>) cl : new ArrayList<>();
        // A session with no checklist entries is treated like a missing one: it is removed from
        // recent sessions and the activity finishes.
        if (checklist.isEmpty()) {
            RecentSessions.remove(this, uid, sid);
            failAndFinish(getString(R.string.caphelp_gone));
            return;
        }

        // The sent map holds stored per-cell counters keyed by the same ck format. A missing map
        // is treated as empty.
        Map<String, Object> sent = (snap.get("sent") instanceof Map)
                ? (Map<String, Object>) snap.get("sent") : new HashMap<>();
        // Counts photos entries per cell. An entry whose item name is unknown or absent is counted
        // under item 0 through idxOfItem.
        Map<String, Integer> pend = new HashMap<>();
        if (snap.get("photos") instanceof List) {
            for (Object o : (List<?>) snap.get("photos")) {
                if (!(o instanceof Map)) continue;
                Map<String, Object> m = (Map<String, Object>) o;
                String kk = ck(str(m.get("k")), idxOfItem(str(m.get("i"))));
                pend.put(kk, pend.getOrDefault(kk, 0) + 1);
            }
        }
        counts.clear();
        // Non-numeric sent values are ignored.
        for (Map.Entry<String, Object> e : sent.entrySet())
            if (e.getValue() instanceof Number)
                counts.put(e.getKey(), ((Number) e.getValue()).intValue());
        // Each cell takes the larger of the two sources. For example, sent 2 with 3 photos entries
        // shows 3, and sent 5 with 3 entries shows 5.
        for (Map.Entry<String, Integer> e : pend.entrySet())
            counts.put(e.getKey(), Math.max(counts.getOrDefault(e.getKey(), 0), e.getValue()));

        // The note is shown on both pages and hidden when empty.
        TextView tvNote = findViewById(R.id.chNote);
        tvNote.setText(note);
        tvNote.setVisibility(note.isEmpty() ? View.GONE : View.VISIBLE);

        TextView tvListNote = findViewById(R.id.chListNote);
        tvListNote.setText(note);
        tvListNote.setVisibility(note.isEmpty() ? View.GONE : View.VISIBLE);

        // Set before the render calls below, because renderListCards returns early while it is
        // false.
        sessionReady = true;
        // Ghi tên hàng vào danh sách phiên gần đây.
        RecentSessions.touchItem(this, uid, sid, String.join(", ", items));
        // renderItemBar needs items already filled. fillSpinner creates the adapter on this first
        // bind and clamps the initial selection of -1 to row 0.
        renderItemBar();
        fillSpinner();    // dựng spinner + counts + status (giữ nguyên đối tượng spinner)
        openListPage();   // sau khi bind xong mới vào trang danh sách
    }

    /**
     * Áp ngôn ngữ của doc phiên khi gặp sid mới (sid đã gặp → giữ nguyên).
     * true = đã đổi ngôn ngữ → cần recreate trước khi bind.
     */
    private boolean applyOwnerLang(String docLang) {
        // Returning true means the caller must recreate before binding.
        SharedPreferences sp = getSharedPreferences(LANG_PREFS, MODE_PRIVATE);
        // A session id already recorded keeps the stored language, even when the document's lang
        // now differs.
        if (sid.equals(sp.getString(KEY_SID, ""))) return false;
        // Only en, in any letter case, selects English. Any other value, including an empty one,
        // selects vi.
        String want = "en".equalsIgnoreCase(docLang) ? "en" : "vi";
        boolean changed = !want.equals(helperLang(this));
        // Saving the sid before returning means the recreated activity hits the early return above
        // and binds normally instead of recreating again.
        sp.edit().putString(KEY_SID, sid).putString(KEY_LANG, want).apply();
        return changed;
    }

    /* ===== 2 mode: trang DANH SÁCH <-> trang CHỤP ===== */

    private void openListPage() {
        // Cleared first so that a camera provider future completing later unbinds instead of
        // binding.
        camPage = false;
        closeStrip();
        // Unbinding releases the camera. Clearing imageCapture then makes shoot a no-op until
        // startCamera binds again.
        if (camProvider != null) camProvider.unbindAll();   // nhả camera
        imageCapture = null;
        // The list page is held in portrait and the camera page in landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        findViewById(R.id.chCam).setVisibility(View.GONE);
        findViewById(R.id.chList).setVisibility(View.VISIBLE);
        // Redraws the cards so counts changed on the camera page show up.
        renderListCards();
    }

    private void openCamPage(int idx) {
        // Ignores taps before the session is bound and indices outside the checklist.
        if (!sessionReady || idx < 0 || idx >= checklist.size()) return;
        camPage = true;
        selectedIdx = idx;
        // chụp theo chiều ngang
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        findViewById(R.id.chList).setVisibility(View.GONE);
        findViewById(R.id.chCam).setVisibility(View.VISIBLE);
        Spinner sp = findViewById(R.id.chSpin);
        // Selecting the row can fire onItemSelected, which opens the strip only if the spinner has
        // been touched before.
        if (spinnerAdapter != null && idx < spinnerRows.size()) sp.setSelection(idx);
        renderStatus();
        // Binds at once when camera permission is already held. Otherwise the launcher's callback
        // calls startCamera or returns to the list.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) startCamera();
        else camPermLauncher.launch(android.Manifest.permission.CAMERA);
    }

    /** Vẽ thẻ dọc (xanh lá đã đạt) + cho bấm mục → vào trang chụp. */
    private void renderListCards() {
        // Cards are rebuilt from scratch on every call, so removeAllViews must come first.
        if (!sessionReady) return;
        LinearLayout host = findViewById(R.id.chListRow);
        host.removeAllViews();
        LayoutInflater inf = LayoutInflater.from(this);
        float dp = getResources().getDisplayMetrics().density;
        for (int i = 0; i < checklist.size(); i++) {
            Map<String, Object> c = checklist.get(i);
            View card = inf.inflate(R.layout.item_capture_checklist, host, false);
            // Counts are read for the current item only, so switching items changes every card.
            int n = counts.getOrDefault(ck(str(c.get("key")), curItem), 0);
            int min = minOf(c);
            // An entry is done only when it has a positive min and at least that many shots. With
            // min 3, n 3 is done and n 2 shows 2/3. Entries with min 0 show a bare count and are
            // never done.
            boolean done = min > 0 && n >= min;

            ((TextView) card.findViewById(R.id.clName))
                    .setText((done ? "✓ " : "") + lbl(c));
            ((TextView) card.findViewById(R.id.clCount))
                    .setText(n + (min > 0 ? "/" + min : "") + " 📸");
            TextView tvDesc = card.findViewById(R.id.clDesc);
            tvDesc.setText(desc(c));
            tvDesc.setVisibility(tvDesc.getText().length() == 0 ? View.GONE : View.VISIBLE);
            card.setBackgroundResource(done ? R.drawable.cl_card_done : R.drawable.cl_card);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins are given in dp and converted to pixels with the screen density, for example
            // 8 dp at density 2.0 gives 16 px.
            lp.bottomMargin = Math.round(8 * dp);
            card.setLayoutParams(lp);

            // Copied into a final local so each card's listener opens its own index.
            final int idx = i;
            card.setOnClickListener(v -> openCamPage(idx));
            host.addView(card);
        }
    }

    /* ===== chỉ số ô đếm: 1 hàng = key ; nhiều hàng = i + "__" + key ===== */

    private String ck(String key, int idx) {
        // Builds the key used in counts and in the stored sent map. With one item or none it is
        // the bare checklist key; with more it is the item index plus __ plus the key, so item 1
        // and key door give 1__door. Changing the format would break matching against counters
        // already stored.
        return items.size() > 1 ? (idx + "__" + key) : key;
    }

    /**
     * Unknown or empty item names map to item 0 instead of -1, so their shots count toward the
     * first item.
     */
    private int idxOfItem(String name) {
        int i = items.indexOf(name);
        return i < 0 ? 0 : i;
    }

    /** Thanh hàng mục: 1 hàng = nhãn thường; nhiều hàng = nút chọn “tên ▾” mở hộp chọn. */
    private void renderItemBar() {
        TextView tvItem = findViewById(R.id.chItem);
        TextView tvList = findViewById(R.id.chListItem);
        // With no items, both title views show the generic title and have no click handler.
        if (items.isEmpty()) {
            tvItem.setText(getString(R.string.caphelp_title));
            tvList.setText(getString(R.string.caphelp_title));
            tvItem.setOnClickListener(null);
            tvList.setOnClickListener(null);
            return;
        }
        // The ▾ marker and the picker appear only when there is more than one item.
        String label = items.size() > 1 ? items.get(curItem) + "  ▾" : items.get(curItem);
        tvItem.setText(label);
        tvList.setText(label);
        if (items.size() > 1) {
            // Choosing an item in the dialog redraws everything that depends on curItem. An open
            // strip is reloaded so it filters by the new item.
            View.OnClickListener pick = v ->
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.caphelp_pick_item)
                            .setSingleChoiceItems(items.toArray(new String[0]), curItem, (d, which) -> {
                                curItem = which;
                                renderItemBar();
                                fillSpinner();
                                renderListCards();
                                if (stripOpen) openStrip(stripClIdx);
                                d.dismiss();
                            })
                            .show();
            tvItem.setOnClickListener(pick);
            tvList.setOnClickListener(pick);
        } else {
            tvItem.setOnClickListener(null);
            tvList.setOnClickListener(null);
        }
    }

    /**
     * Display label: the en name first, then the vi name, whatever the helper language is.
     */
    private String lbl(Map<String, Object> c) {
        String s = str(c.get("en"));
        if (s.isEmpty()) s = str(c.get("vi"));
        return s;
    }

    // Tên ghi kèm ảnh: ưu tiên tên vi, rơi về tên en nếu thiếu.
    private String nameOf(Map<String, Object> c) {
        String s = str(c.get("vi"));
        if (s.isEmpty()) s = str(c.get("en"));
        return s;
    }

    // Mô tả mục theo ngôn ngữ người hỗ trợ; rơi về vi nếu bản dịch còn thiếu.
    private String desc(Map<String, Object> c) {
        // Non-vi helpers get den; an empty den falls back to dvi.
        String s = str(vi ? c.get("dvi") : c.get("den"));
        if (s.isEmpty()) s = str(c.get("dvi"));
        return s;
    }

    /**
     * A missing or non-numeric min gives 0, which means the entry is never marked done.
     */
    private int minOf(Map<String, Object> c) {
        return c.get("min") instanceof Number ? ((Number) c.get("min")).intValue() : 0;
    }

    private void fillSpinner() {
        // Rows are refilled in place because the adapter reads these same lists.
        spinnerRows.clear();
        spinnerDone.clear();
        for (Map<String, Object> c : checklist) {
            String k = str(c.get("key"));
            int n = counts.getOrDefault(ck(k, curItem), 0);
            int min = minOf(c);
            boolean ok = min > 0 && n >= min;
            spinnerDone.add(ok);
            // Each row shows the label and count, plus /min when min is positive, for example ✓
            // Door  (3/3).
            spinnerRows.add((ok ? "✓ " : "") + lbl(c) + "  (" + n + (min > 0 ? "/" + min : "") + ")");
        }
        Spinner sp = findViewById(R.id.chSpin);
        // The adapter is created once, keeping the same Spinner and adapter objects. Later calls
        // only refresh the rows.
        if (spinnerAdapter == null) {
            final float dp = getResources().getDisplayMetrics().density;
            spinnerAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, spinnerRows) {
                // Shared styling for the collapsed view on the dark camera page and for the light
                // dropdown. The text colour depends on whether the row is done and which
                // background it sits on.
                private TextView style(View v, int pos, float textSp, int padDp, int minHDp, boolean onDark) {
                    TextView tv = (TextView) v;
                    tv.setTextSize(textSp);
                    tv.setTextColor(spinnerDone.get(pos)
                            ? (onDark ? 0xFF81C784 : 0xFF2E7D32)
                            : (onDark ? 0xFFFFFFFF : 0xFF222222));
                    int ph = Math.round(padDp * dp);
                    tv.setPadding(ph, 0, ph, 0);
                    tv.setMinHeight(Math.round(minHDp * dp));
                    tv.setGravity(Gravity.CENTER_VERTICAL);
                    return tv;
                }

                @Override public View getView(int pos, View cv, ViewGroup parent) {
                    return style(super.getView(pos, cv, parent), pos, 16f, 6, 48, true);
                }

                @Override public View getDropDownView(int pos, View cv, ViewGroup parent) {
                    return style(super.getDropDownView(pos, cv, parent), pos, 17f, 14, 56, false);
                }
            };
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sp.setAdapter(spinnerAdapter);
            // Clamps the saved selection into the row range. -1 becomes 0, and 7 with five rows
            // becomes 4.
            int keep = Math.max(0, Math.min(selectedIdx, spinnerRows.size() - 1));
            sp.setSelection(keep);
            selectedIdx = keep;
        } else {
            // spinnerRows has already been refilled, so a notify is enough to redraw.
            spinnerAdapter.notifyDataSetChanged();
        }
        renderStatus();
        // The list cards are redrawn only when the list page is showing.
        if (!camPage) renderListCards();    // chỉ vẽ lại lưới khi đang ở trang danh sách
    }

    /**
     * The sent total adds up every cell of every item, not just the current one. Pending and
     * failed uploads are appended only when non-zero.
     */
    private void renderStatus() {
        TextView tv = findViewById(R.id.chStatus);
        int total = 0;
        for (int n : counts.values()) total += n;
        StringBuilder sb = new StringBuilder(getString(R.string.caphelp_sent, total));
        if (pendingUp > 0) sb.append("  ⏳").append(pendingUp);
        if (failUp > 0) sb.append("  ⚠").append(failUp);
        tv.setText(sb);
        TextView d = findViewById(R.id.chDesc);
        // The description line follows the selected entry and is hidden when empty.
        Map<String, Object> c = selectedCl();
        d.setText(c == null ? "" : desc(c));
        d.setVisibility(d.getText().length() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns null for -1 or any index past the checklist.
     */
    private Map<String, Object> selectedCl() {
        return (selectedIdx < 0 || selectedIdx >= checklist.size()) ? null : checklist.get(selectedIdx);
    }

    /**
     * null hides the busy label; any other message shows it.
     */
    private void setBusy(String msg) {
        TextView tv = findViewById(R.id.chBusy);
        tv.setVisibility(msg == null ? View.GONE : View.VISIBLE);
        if (msg != null) tv.setText(msg);
    }

    /**
     * Any bind or camera failure ends here: the message is shown as a long toast and the activity
     * finishes.
     */
    private void failAndFinish(String msg) {
        Notify.toastLong(this, msg);
        finish();
    }

    /* ===== dải thả thumbnail (trang chụp) ===== */

    private void openStrip(int clIdx) {
        // Ignores indices outside the checklist.
        if (clIdx < 0 || clIdx >= checklist.size()) return;
        stripOpen = true;
        stripClIdx = clIdx;
        // The new generation number is captured so results from older loads can be recognised and
        // dropped.
        int seq = ++stripSeq;
        findViewById(R.id.chStrip).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.chStripRow)).removeAllViews();
        stripTitle(getString(R.string.caphelp_shots_loading));
        // The key and item are fixed now, so a later item switch cannot change what this load
        // filters on.
        String key = str(checklist.get(clIdx).get("key"));
        int idx = curItem;
        // Rereads the document so the strip reflects received and photos entries written
        // elsewhere.
        sessDoc.get()
                .addOnSuccessListener(snap -> fillStrip(snap, key, idx, seq))
                .addOnFailureListener(e -> {
                    // A failure from a stale load or a finished activity is ignored.
                    if (seq != stripSeq || isFinishing() || isDestroyed()) return;
                    stripTitle(getString(R.string.caphelp_shots_err));
                });
    }

    private void closeStrip() {
        stripOpen = false;
        // Raising the generation makes every in-flight strip load drop its result.
        stripSeq++;     // vô hiệu mọi load đang chạy
        findViewById(R.id.chStrip).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.chStripRow)).removeAllViews();
    }

    private void stripTitle(String s) {
        ((TextView) findViewById(R.id.chStripTitle)).setText(s);
    }

    /** Lấy union {received ∪ photos} lọc theo (k,i); trùng p → lấy bản “đã nhận”. */
    @SuppressWarnings("unchecked")
    private void fillStrip(DocumentSnapshot snap, String key, int idx, int seq) {
        // Results from a superseded load, or one arriving after the activity ends, are discarded.
        if (seq != stripSeq || isFinishing() || isDestroyed()) return;
        LinkedHashMap<String, Shot> byPath = new LinkedHashMap<>();
        // Pass 0 reads photos and pass 1 reads received. Because received comes second, it
        // replaces a photos entry with the same path, so a shot in both lists counts as received.
        for (int pass = 0; pass < 2; pass++) {
            boolean isRecv = pass == 1;
            Object arr = snap == null ? null : snap.get(isRecv ? "received" : "photos");
            if (!(arr instanceof List)) continue;
            for (Object o : (List<?>) arr) {
                if (!(o instanceof Map)) continue;
                Map<String, Object> m = (Map<String, Object>) o;
                // Keeps only entries for this checklist key and item. Entries without a path are
                // skipped.
                if (!key.equals(str(m.get("k")))) continue;
                if (idxOfItem(str(m.get("i"))) != idx) continue;
                String p = str(m.get("p"));
                if (p.isEmpty()) continue;
                // Within photos, the first entry for a path wins.
                if (!isRecv && byPath.containsKey(p)) continue;
                // A received entry with the same path replaces the photos one; the LinkedHashMap
                // keeps the original insertion slot.
                byPath.put(p, new Shot(m, p, key, isRecv));
            }
        }
        List<Shot> shots = new ArrayList<>(byPath.values());
        int pending = 0, recv = 0;
        for (Shot s : shots) if (s.received) recv++; else pending++;
        // Newest first by the at field. Entries without a numeric at count as 0 and sort last.
        Collections.sort(shots, (a, b) -> Long.compare(atOf(b.raw), atOf(a.raw))); // mới nhất trước
        stripTitle(shots.isEmpty() ? getString(R.string.caphelp_shots_empty)
                : getString(R.string.caphelp_shots_count, shots.size(), recv, pending));
        LinearLayout row = findViewById(R.id.chStripRow);
        row.removeAllViews();
        // The title counts every matching shot, but at most STRIP_MAX thumbnails are added.
        for (int i = 0; i < shots.size() && i < STRIP_MAX; i++) {
            row.addView(thumbView(shots.get(i)));
        }
    }

    /**
     * Reads the capture time in milliseconds, or 0 when at is missing or not a number.
     */
    private static long atOf(Map<String, Object> m) {
        Object o = m.get("at");
        return o instanceof Number ? ((Number) o).longValue() : 0L;
    }

    /** Khuôn trên 1 thumbnail: badge gửi; nút 🗑 CHỈ ở hàng “chưa nhận” + cờ allowManage. */
    private View thumbView(Shot s) {
        // The thumbnail box is 120 by 90 dp, converted to pixels with the screen density.
        float dp = getResources().getDisplayMetrics().density;
        FrameLayout box = new FrameLayout(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                Math.round(120 * dp), Math.round(90 * dp));
        lp.bottomMargin = Math.round(4 * dp);
        box.setLayoutParams(lp);

        ImageView iv = new ImageView(this);
        iv.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setBackgroundColor(0x33FFFFFF);
        iv.setContentDescription(getString(R.string.caphelp_shots_open));
        // Tapping the image opens the enlarged view of the same Storage path.
        iv.setOnClickListener(v -> showBig(s.path));
        box.addView(iv);

        // Only the received badge is clickable, and it explains that the shot is locked. The
        // pending badge has no handler.
        View.OnClickListener why = s.received
                ? v -> Notify.toastLong(this, R.string.caphelp_shots_locked) : null;
        box.addView(badge(s.received ? "✓" : "⏳",
                s.received ? 0xFF81C784 : 0xFFFFCC80, Gravity.END | Gravity.TOP, dp, why));

        // The delete badge appears only on unreceived shots, and only when the session allows
        // managing.
        if (!s.received && allowManage) {
            box.addView(badge("🗑", 0xFFFF8A80, Gravity.END | Gravity.BOTTOM, dp, v -> askDelete(s)));
        }

        // Thumbnails are cached by Storage path for the life of the activity, so reopening the
        // strip skips the download.
        Bitmap cached = thumbCache.get(s.path);
        if (cached != null) {
            iv.setImageBitmap(cached);
        } else {
            // The download and decode are asynchronous. The callback caches the bitmap and sets it
            // on this image view even if the strip has been rebuilt since.
            loadInto(s.path, STRIP_PX, bm -> {
                thumbCache.put(s.path, bm);
                iv.setImageBitmap(bm);
            });
        }
        return box;
    }

    /**
     * Small label placed in a corner of the thumbnail box by gravity. A null listener leaves it
     * unclickable.
     */
    private TextView badge(String txt, int color, int gravity, float dp, View.OnClickListener onClick) {
        TextView tv = new TextView(this);
        tv.setText(txt);
        tv.setTextSize(12f);
        tv.setTextColor(color);
        tv.setBackgroundColor(0xAA000000);
        int p = Math.round(4 * dp);
        tv.setPadding(p, p / 2, p, p / 2);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = gravity;
        tv.setLayoutParams(lp);
        if (onClick != null) tv.setOnClickListener(onClick);
        return tv;
    }

    /**
     * Guards a direct call with a received shot, since the badge itself is never shown for one.
     */
    private void askDelete(Shot s) {
        if (s.received) {       // phòng hờ — ảnh “đã nhận” không có nút 🗑
            Notify.toastLong(this, R.string.caphelp_shots_locked);
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(R.string.caphelp_shots_del_confirm)
                .setPositiveButton(R.string.caphelp_shots_del, (d, w) -> doDelete(s))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Xoá file Storage (best-effort) rồi gỡ khỏi photos (arrayRemove) + giảm ô đếm sent. */
    private void doDelete(Shot s) {
        setBusy(getString(R.string.caphelp_shots_deleting));
        // The cell comes from the shot's own stored item name, not from curItem.
        String ckKey = ck(s.key, idxOfItem(str(s.raw.get("i"))));
        // The complete listener runs the document update whether the file delete succeeded or
        // failed, so a missing file does not block removing the entry.
        FirebaseStorage.getInstance().getReference(s.path).delete()
                .addOnCompleteListener(x -> {
                    Map<String, Object> up = new HashMap<>();
                    // arrayRemove drops array elements equal to the map exactly as it was read, so
                    // raw must be passed unchanged.
                    up.put("photos", FieldValue.arrayRemove(s.raw));
                    // Lowers the stored counter for the same cell that recordPhoto raised.
                    up.put("sent." + ckKey, FieldValue.increment(-1L));
                    up.put("updatedAt", FieldValue.serverTimestamp());
                    sessDoc.update(up)
                            .addOnSuccessListener(y -> {
                                if (isFinishing() || isDestroyed()) return;
                                setBusy(null);
                                thumbCache.remove(s.path);
                                // The local count is clamped at 0 and may disagree with the stored
                                // counter.
                                counts.put(ckKey, Math.max(0,
                                        counts.getOrDefault(ckKey, 0) - 1));
                                fillSpinner();
                                // Reloads the strip so the deleted thumbnail disappears.
                                if (stripOpen) openStrip(stripClIdx);
                            })
                            .addOnFailureListener(e -> {
                                if (isFinishing() || isDestroyed()) return;
                                setBusy(null);
                                Notify.toastLong(this, R.string.caphelp_shots_del_err);
                            });
                });
    }

    /**
     * Shows the cached strip thumbnail at once, then swaps in a sharper BIG_PX decode if the
     * dialog is still open when it arrives. Tapping the image closes the dialog.
     */
    private void showBig(String path) {
        ImageView big = new ImageView(this);
        big.setBackgroundColor(0xFF000000);
        big.setAdjustViewBounds(true);
        Bitmap cached = thumbCache.get(path);
        if (cached != null) big.setImageBitmap(cached);
        AlertDialog dlg = new AlertDialog.Builder(this).setView(big).create();
        big.setOnClickListener(v -> dlg.dismiss());
        dlg.show();
        loadInto(path, BIG_PX, bm -> {
            if (dlg.isShowing()) big.setImageBitmap(bm);
        });
    }

    /** Tải 1 ảnh từ Storage + decode SCALE TRONG NỀN (tránh nghẽn UI / OOM). */
    private void loadInto(String path, int maxPx, Consumer<Bitmap> onReady) {
        // Downloads at most DL_LIMIT bytes. Success hands the bytes to thumbExec for decoding, and
        // a failed download is silently ignored.
        FirebaseStorage.getInstance().getReference(path).getBytes(DL_LIMIT)
                .addOnSuccessListener(bytes -> {
                    try {
                        // Decoding runs off the main thread, and the result is delivered back on
                        // the UI thread.
                        thumbExec.execute(() -> {
                            Bitmap b = decodeScaled(bytes, maxPx);
                            runOnUiThread(() -> {
                                // A null decode or a finished activity skips the callback.
                                if (b == null || isFinishing() || isDestroyed()) return;
                                onReady.accept(b);
                            });
                        });
                    } catch (RejectedExecutionException ignored) {
                    }
                })
                .addOnFailureListener(e -> {
                    // lỗi tải từng ảnh: bỏ qua, thumbnail để trống
                });
    }

    /** Decode JPEG chỉ đủ to (≥ maxPx) — cạnh dài lớn hơn maxPx thì hạ mẫu luỹ thừa 2. */
    private static Bitmap decodeScaled(byte[] jpeg, int maxPx) {
        // Picks the largest power-of-two sample size that keeps the long side at or above maxPx.
        // For a 4000-pixel side and maxPx 320, 2000, 1000 and 500 all stay at or above 320, and
        // 250 does not, so the sample size is 8 and the decode is about 500 pixels.
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = 1;
            int longSide = Math.max(bounds.outWidth, bounds.outHeight);
            while (longSide / (opt.inSampleSize * 2) >= maxPx) opt.inSampleSize *= 2;
            return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, opt);
        } catch (Exception | OutOfMemoryError e) {
            // Any decode error, including running out of memory, yields null, which loadInto
            // treats as no image.
            return null;
        }
    }

    /* ===== Camera ===== */

    private void startCamera() {
        // The provider arrives asynchronously, and its listener runs on the main thread.
        ListenableFuture<ProcessCameraProvider> fut =
                ProcessCameraProvider.getInstance(this);
        fut.addListener(() -> {
            try {
                ProcessCameraProvider provider = fut.get();
                camProvider = provider;
                if (!camPage) {     // đã rời trang chụp trước khi provider sẵn sàng
                    provider.unbindAll();
                    return;
                }
                PreviewView pv = findViewById(R.id.chPreview);
                // Preview and capture both use 4:3 so the frame matches what is saved.
                Preview preview = new Preview.Builder()
                        .setTargetAspectRatio(AspectRatio.RATIO_4_3).build();
                preview.setSurfaceProvider(pv.getSurfaceProvider());

                // Latency mode favours a quick shutter response over image quality.
                imageCapture = new ImageCapture.Builder()
                        .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                        .build();

                // Clears previous bindings before binding the back camera to this activity's
                // lifecycle.
                provider.unbindAll();
                provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA,
                        preview, imageCapture);
            } catch (Exception e) {
                // Any failure getting or binding the camera shows the error and finishes the
                // activity.
                failAndFinish(getString(R.string.caphelp_err_cam, e.getMessage()));
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * Requires a selected entry and a bound capture use case. A 25 ms vibration confirms the
     * press, and any vibrator error is ignored.
     */
    private void shoot() {
        Map<String, Object> c = selectedCl();
        if (c == null || imageCapture == null) return;
        try {   // rung nhẹ báo đã bấm chụp
            Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vib != null) vib.vibrate(25);
        } catch (Exception ignored) {
        }
        // The key, name and item are fixed at press time, so changing the selection or item during
        // upload does not move the shot.
        final String key = str(c.get("key"));
        final String name = nameOf(c);
        final int idx = curItem;     // chụp LUÔN gán vào hàng đang mở
        // Counted as pending before the capture starts, so the status line shows ⏳ at once.
        pendingUp++;
        renderStatus();

        // The callback runs on camExec. The image stays in memory rather than going to a file.
        imageCapture.takePicture(camExec, new ImageCapture.OnImageCapturedCallback() {
            @Override
            public void onCaptureSuccess(ImageProxy image) {
                int rot = image.getImageInfo().getRotationDegrees();
                byte[] jpeg;
                try {
                    // Copies the captured JPEG bytes out of the first plane's buffer.
                    ByteBuffer buf = image.getPlanes()[0].getBuffer();
                    jpeg = new byte[buf.remaining()];
                    buf.get(jpeg);
                } finally {
                    // The image is closed in finally so the camera can deliver further frames even
                    // if copying fails.
                    image.close();
                }
                try {
                    // Processing moves to procExec so camExec stays free for the next capture. A
                    // rejected task after shutdown is dropped.
                    procExec.execute(() -> processAndUpload(jpeg, rot, key, name, idx));
                } catch (RejectedExecutionException ignored) {
                }
            }

            @Override
            public void onError(ImageCaptureException e) {
                // A capture error counts as a failed upload.
                markUploadFailed();
            }
        });
    }

    /**
     * Called from background callbacks, so the counter updates are posted to the UI thread. After
     * destruction the counters are left as they are.
     */
    private void markUploadFailed() {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;   // activity đã huỷ: khỏi vẽ tiếp
            pendingUp--;
            failUp++;
            renderStatus();
        });
    }

    /**
     * Re-encodes the shot, then uploads it under captures/{uid}/{sid}. Any exception in encoding
     * or starting the upload marks the shot failed.
     */
    private void processAndUpload(byte[] jpeg, int rotation, String key, String name, int idx) {
        try {
            byte[] out = encodeCapped(jpeg, rotation);
            // Names combine the current milliseconds with a random value from 1000 to 9999, for
            // example 1700000000000_4821.jpg.
            String path = "captures/" + uid + "/" + sid + "/"
                    + System.currentTimeMillis() + "_" + (1000 + rand.nextInt(9000)) + ".jpg";
            StorageMetadata meta = new StorageMetadata.Builder()
                    .setContentType("image/jpeg").build();
            // Only after the bytes are stored is the photo recorded in the session document; an
            // upload failure marks the shot failed.
            FirebaseStorage.getInstance().getReference(path).putBytes(out, meta)
                    .addOnSuccessListener(x -> recordPhoto(path, key, name, idx, out))
                    .addOnFailureListener(e -> markUploadFailed());
        } catch (Exception e) {
            markUploadFailed();
        }
    }

    /**
     * Builds the photo entry with path, name, checklist key, capture time and, when items exist,
     * the item name. Only idx is stored as a name, which is how fillStrip and bindSession map the
     * entry back to an item.
     */
    private void recordPhoto(String path, String key, String name, int idx, byte[] out) {
        Map<String, Object> photo = new HashMap<>();
        photo.put("p", path);
        photo.put("n", name);
        photo.put("k", key);
        photo.put("at", System.currentTimeMillis());
        if (!items.isEmpty()) photo.put("i", items.get(idx));   // ghi tên hàng

        // base holds only the array addition and timestamp, and it is reused for the fallback
        // update below.
        Map<String, Object> base = new HashMap<>();
        base.put("photos", FieldValue.arrayUnion(photo));
        base.put("updatedAt", FieldValue.serverTimestamp());

        // 1 update gộp arrayUnion + increment ô đúng (i__k nếu nhiều hàng).
        Map<String, Object> up = new HashMap<>(base);
        // One update adds the entry and raises the cell counter together, so both change or
        // neither does.
        up.put("sent." + ck(key, idx), FieldValue.increment(1));
        sessDoc.update(up)
                .addOnSuccessListener(x -> onRecorded(ck(key, idx), path, out))
                .addOnFailureListener(e -> {
                    // Bị từ chối quyền → thử lại CHỈ arrayUnion (không increment).
                    if (e instanceof FirebaseFirestoreException
                            && ((FirebaseFirestoreException) e).getCode()
                            == FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                        // On this fallback the stored sent counter is not raised, yet onRecorded
                        // still raises the local count. bindSession later takes the larger of sent
                        // and the photos count.
                        sessDoc.update(base)
                                .addOnSuccessListener(x -> onRecorded(ck(key, idx), path, out))
                                .addOnFailureListener(e2 -> markUploadFailed());
                    } else {
                        markUploadFailed();
                    }
                });
    }

    /**
     * Runs on the UI thread. A finished activity skips all screen work, while the stored photo
     * remains.
     */
    private void onRecorded(String ckKey, String path, byte[] out) {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;   // huỷ giữa chừng: tải lên vẫn OK, UI thì bỏ
            // Moves this shot from pending to counted, then redraws the spinner and status.
            pendingUp--;
            counts.put(ckKey, counts.getOrDefault(ckKey, 0) + 1);
            fillSpinner();
            // hiện thumbnail vừa gửi + bỏ vào cache dải
            try {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // Samples at one eighth of each side to get a small preview for the last-shot view
                // and the strip cache.
                opt.inSampleSize = 8;
                Bitmap b = BitmapFactory.decodeByteArray(out, 0, out.length, opt);
                ((ImageView) findViewById(R.id.chThumb)).setImageBitmap(b);
                if (b != null) thumbCache.put(path, b);
            } catch (Exception ignored) {
                // hiện thumbnail chỉ là phụ; lỗi decode KHÔNG xoá "đã gửi"
            }
            // An open strip is reloaded so the new shot appears in it.
            if (stripOpen) openStrip(stripClIdx);   // làm tươi dải
        });
    }

    // Ảnh hạ ≤ MAX_DIM khi decode + xoay đúng + luôn xuất khung ngang + ép ≤ MAX_BYTES.
    private byte[] encodeCapped(byte[] jpeg, int rotation) {
        // Samples at decode time with the same power-of-two rule as decodeScaled. A 4032x3024 shot
        // gets 2016 at sample 2 and 1008 at sample 4, so it stops at 2 and decodes about
        // 2016x1512.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = 1;
        int longSide = Math.max(bounds.outWidth, bounds.outHeight);
        while (longSide / (opt.inSampleSize * 2) >= MAX_DIM) opt.inSampleSize *= 2;
        Bitmap bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, opt);

        // Normalises the rotation into 0 to 359, so -90 becomes 270.
        int deg = ((rotation % 360) + 360) % 360;
        if (deg != 0) {
            Matrix m = new Matrix();
            m.postRotate(deg);
            Bitmap r = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            // The source is recycled only when createBitmap returned a new bitmap, since it can
            // return the same one.
            if (r != bmp) bmp.recycle();
            bmp = r;
        }
        // A portrait result is turned another 90 degrees so every upload is wider than it is tall.
        if (bmp.getHeight() > bmp.getWidth()) {       // xoay về khung ngang
            Matrix m = new Matrix();
            m.postRotate(-90);
            Bitmap r = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            if (r != bmp) bmp.recycle();
            bmp = r;
        }
        // Scales the width down to MAX_DIM while keeping the aspect ratio. 2016x1512 gives a
        // height of round(1512 × 1440 / 2016) = 1080, so the result is 1440x1080.
        if (bmp.getWidth() > MAX_DIM) {
            int h = Math.round(bmp.getHeight() * (MAX_DIM / (float) bmp.getWidth()));
            Bitmap r = Bitmap.createScaledBitmap(bmp, MAX_DIM, h, true);
            if (r != bmp) bmp.recycle();
            bmp = r;
        }
        // Tries the four qualities in falling order and returns the first encoding within
        // MAX_BYTES.
        int[] qualities = {80, 66, 50, 38};
        // When no quality fits, the bitmap shrinks to 85 percent per side, with floors of 320 by
        // 240, and all qualities are tried again. For example, 1440x1080 becomes 1224x918.
        for (;;) {
            for (int q : qualities) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, q, bos);
                if (bos.size() <= MAX_BYTES) {
                    bmp.recycle();
                    return bos.toByteArray();
                }
            }
            Bitmap r = Bitmap.createScaledBitmap(bmp,
                    Math.max(320, Math.round(bmp.getWidth() * 0.85f)),
                    Math.max(240, Math.round(bmp.getHeight() * 0.85f)), true);
            if (r != bmp) bmp.recycle();
            bmp = r;
        }
    }

    /* ===== Thoát ===== */

    private void confirmClose() {
        // With no uploads pending it finishes at once; otherwise the dialog shows the pending
        // count and lets the helper stay or leave.
        if (pendingUp <= 0) {
            finish();
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.caphelp_pending_exit, pendingUp))
                .setPositiveButton(R.string.caphelp_exit_anyway, (d, w) -> finish())
                .setNegativeButton(R.string.caphelp_stay, null)
                .show();
    }

    /**
     * Back on the camera page returns to the list. On the list page, back asks first when uploads
     * are pending.
     */
    @Override
    public void onBackPressed() {
        // Từ trang chụp → quay về trang danh sách.
        if (camPage) {
            openListPage();
            return;
        }
        // Từ trang danh sách mới thật sự thoát (hỏi nếu còn ảnh đang gửi).
        if (pendingUp > 0) confirmClose();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // shutdown lets queued tasks run but rejects new ones, which is why callers catch
        // RejectedExecutionException.
        super.onDestroy();
        if (camExec != null) camExec.shutdown();
        if (procExec != null) procExec.shutdown();
        if (thumbExec != null) thumbExec.shutdown();
        // Drops the cached thumbnail bitmaps.
        thumbCache.clear();
    }

    /**
     * Null becomes an empty string, and any other value is converted with String.valueOf and
     * trimmed, so numbers stored in the document also read as text.
     */
    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o).trim();
    }

    /**
     * One strip entry. raw is the map exactly as read from the document, kept for arrayRemove and
     * for the at and i lookups; received marks entries from the received array.
     */
    private static class Shot {
        final Map<String, Object> raw;
        final String path, key;
        final boolean received;

        Shot(Map<String, Object> raw, String path, String key, boolean received) {
            this.raw = raw;
            this.path = path;
            this.key = key;
            this.received = received;
        }
    }
}
