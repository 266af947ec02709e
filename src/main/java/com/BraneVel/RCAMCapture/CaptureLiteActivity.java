/*
 * Onboarding screen that opens a capture session in one of three ways: a pasted link checked by
 * extractCaptureUri, a six-digit code resolved through CaptureCodeResolver, or a tap on a row from
 * RecentSessions. Every route ends in openSession, which starts CaptureHelperActivity with the
 * session Uri as intent data. The language comes from CaptureHelperActivity.helperLang and is
 * applied in attachBaseContext. The toggle stores the other language and calls recreate so the
 * context is wrapped again. codeBusy is shared by the Go button and the auto-trigger so that only
 * one resolve runs at a time.
 */
package com.BraneVel.RCAMCapture;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// Màn onboarding: mở phiên Capture bằng link dán vào hoặc MÃ 6 số.
public class CaptureLiteActivity extends AppCompatActivity {

    private boolean vi;
    /**
     * Set from the start of a resolve until one of its callbacks runs. While it is set, both the
     * auto-trigger and resolveCode refuse to start a second request.
     */
    private boolean codeBusy;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale has to be applied here, before resources are read; setting it in onCreate
        // would leave the inflated layout in the old language.
        super.attachBaseContext(LocaleHelper.wrap(newBase, CaptureHelperActivity.helperLang(newBase)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);          // locale đã bọc qua attachBaseContext
        setContentView(R.layout.activity_capture_lite);
        vi = "vi".equals(CaptureHelperActivity.helperLang(this));

        TextView tvLang = findViewById(R.id.cliteLang);
        tvLang.setText(vi ? "🌐 EN" : "🌐 VI");
        tvLang.setOnClickListener(v -> {
            String next = vi ? LocaleHelper.EN : LocaleHelper.VI;      // đảo nhanh rồi recreate → label đúng
            getSharedPreferences(CaptureHelperActivity.LANG_PREFS, MODE_PRIVATE)
                    .edit().putString(CaptureHelperActivity.KEY_LANG, next).apply();
            // recreate runs attachBaseContext again, which is how the newly stored language takes
            // effect.
            recreate();
        });

        EditText ed = findViewById(R.id.cliteLink);
        findViewById(R.id.clitePaste).setOnClickListener(v -> pasteClipboard(ed));
        findViewById(R.id.cliteOpen).setOnClickListener(v -> openLink(ed));
        wireEntryCode();     // nhập MÃ 6 số → mở Capture
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs in onResume so the list shows sessions saved while away, such as one just opened by
        // code.
        renderRecent();      // phiên đã mở ở đây → mở lại 1 chạm
    }

    // Danh sách phiên gần đây (RecentSessions). Chạm card là mở lại phiên đó.
    private void renderRecent() {
        LinearLayout host = findViewById(R.id.cliteRecent);
        // onResume runs repeatedly, so old rows are cleared first; without this, each return to
        // the screen would append duplicates.
        host.removeAllViews();
        List<RecentSessions.Entry> entries = RecentSessions.list(this);
        findViewById(R.id.cliteRecentTitle).setVisibility(entries.isEmpty() ? View.GONE : View.VISIBLE);
        if (entries.isEmpty()) return;
        float dp = getResources().getDisplayMetrics().density;
        SimpleDateFormat fmt = new SimpleDateFormat("dd/MM HH:mm", Locale.getDefault());
        for (RecentSessions.Entry e : entries) {
            TextView row = new TextView(this);
            // A six-character code is shown split 3+3, so "348125" becomes "348 125"; any other
            // length is shown unchanged.
            String code = e.code.length() == 6
                    ? e.code.substring(0, 3) + " " + e.code.substring(3) : e.code;
            row.setText(code + (e.item.isEmpty() ? "" : " · " + e.item) + "   " + fmt.format(new Date(e.at)));
            row.setTypeface(null, android.graphics.Typeface.BOLD);
            row.setTextSize(15);
            row.setTextColor(0xFF212121);
            row.setBackgroundResource(R.drawable.cl_card);
            // Converts dp to pixels, so at density 2.0 the horizontal padding is 24 px and the
            // vertical padding is 22 px.
            int ph = Math.round(12 * dp), pv = Math.round(11 * dp);
            row.setPadding(ph, pv, ph, pv);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = Math.round(6 * dp);
            row.setLayoutParams(lp);
            row.setOnClickListener(v -> openSession(e.uri()));
            host.addView(row);
        }
    }

    // Entry MÃ 6 SỐ: gõ/dán 6 số → resolve qua function captureCodeResolve → {u,s}
    // → build link /capture → mở CaptureHelperActivity.
    private void wireEntryCode() {
        EditText edCode = findViewById(R.id.cliteCode);
        findViewById(R.id.cliteCodeGo).setOnClickListener(v -> resolveCode(edCode));
        edCode.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // Clears the status on every edit, so an old "wrong code" message disappears as
                // soon as the user types.
                codeMsg("");                                          // đang gõ → bỏ thông báo cũ
                // đủ 6 số → tự tìm, không cần bấm nút.
                if (s.toString().replaceAll("\\D", "").length() == 6 && !codeBusy) resolveCode(edCode);
            }
        });
    }

    private void codeMsg(String msg) {
        ((TextView) findViewById(R.id.cliteCodeMsg)).setText(msg == null ? "" : msg);
    }

    private void resolveCode(EditText edCode) {
        if (codeBusy) return;
        // Non-digits are stripped, so "12 34 56" is sent as "123456".
        String digits = edCode.getText().toString().replaceAll("\\D", "");
        if (digits.length() != 6) {
            codeMsg(getString(R.string.lite_code_short));
            return;
        }
        // Busy is set and both inputs are disabled before the async call, so edits or taps cannot
        // start an overlapping request.
        codeBusy = true;
        Button go = findViewById(R.id.cliteCodeGo);
        go.setEnabled(false);
        edCode.setEnabled(false);
        codeMsg(getString(R.string.lite_code_checking));
        CaptureCodeResolver.resolve(digits, new CaptureCodeResolver.Cb() {
            @Override public void onSuccess(Uri uri) {
                // A callback can arrive after the screen is closing; it then returns without
                // touching views, leaving codeBusy set on the dying instance.
                if (isFinishing() || isDestroyed()) return;
                codeBusy = false;
                go.setEnabled(true); edCode.setEnabled(true); codeMsg("");
                // Only the code path records a recent session here; the pasted-link path opens
                // without saving.
                RecentSessions.save(CaptureLiteActivity.this, digits, uri);
                openSession(uri);
            }
            @Override public void onFail(String err) {
                if (isFinishing() || isDestroyed()) return;
                codeBusy = false;
                go.setEnabled(true); edCode.setEnabled(true);
                // Any failure other than ERR_TOO_MANY, including sign-in or network errors, shows
                // the wrong-code message.
                codeMsg(getString(CaptureCodeResolver.ERR_TOO_MANY.equals(err)
                        ? R.string.lite_code_many : R.string.lite_code_wrong));
            }
        });
    }

    private void pasteClipboard(EditText ed) {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm == null || !cm.hasPrimaryClip()) return;
        ClipData clip = cm.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) return;
        // coerceToText also turns URI or intent clips into text; the result is trimmed and the
        // cursor is placed at the end.
        CharSequence t = clip.getItemAt(0).coerceToText(this);
        if (t != null) { ed.setText(t.toString().trim()); ed.setSelection(ed.length()); }
    }

    private void openLink(EditText ed) {
        Uri u = extractCaptureUri(ed.getText().toString());
        if (u == null) { ed.setError(getString(R.string.caphelp_bad_link)); return; }
        openSession(u);
    }

    // Mở một link phiên Capture (link mới, hoặc dòng gần đây) trong helper app.
    private void openSession(Uri u) {
        startActivity(new Intent(this, CaptureHelperActivity.class).setData(u));
    }

    // Chịu đựng dán: kéo u/s ra từ chuỗi thô (cắt "Chữ ký: ..., Link: https://...", bỏ đuôi "mã 3481").
    static Uri extractCaptureUri(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        int at = s.indexOf("https://");
        if (at < 0) at = s.indexOf("rcamcap://");
        if (at > 0) s = s.substring(at);
        for (int i = 0; i < s.length(); i++) {                       // cắt tại khoảng trắng đầu tiên
            if (Character.isWhitespace(s.charAt(i))) { s = s.substring(0, i); break; }
        }
        if (s.isEmpty()) return null;
        try {
            Uri u = Uri.parse(s);
            String uid = u.getQueryParameter("u");
            String sid = u.getQueryParameter("s");
            // Both u and s must be present and non-empty. Text that does not parse into a usable
            // URI, such as one whose getQueryParameter throws on a non-hierarchical form, falls to
            // the catch and yields null.
            return (uid != null && !uid.isEmpty() && sid != null && !sid.isEmpty()) ? u : null;
        } catch (Exception e) {
            return null;
        }
    }
}
