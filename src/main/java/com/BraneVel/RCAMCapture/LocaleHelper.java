package com.BraneVel.RCAMCapture;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class LocaleHelper {

    public static final String EN = "en";
    public static final String VI = "vi";

    // Trần font khi người dùng phóng chữ hệ thống, tránh vỡ layout.
    private static final float MAX_FONT_SCALE = 1.1f;
    // Tablet (smallestWidth ≥ 600dp) được giả lập thành màn rộng cỡ này → layout phóng to ra vừa màn
    // (không đụng fontScale).
    private static final int TABLET_TARGET_SW_DP = 550;

    private static Locale localeFor(String lang) {
        // Any value other than "vi", including null, gives English.
        return VI.equals(lang) ? new Locale("vi", "VN") : new Locale("en");
    }

    // Bọc baseContext để mọi res trong Activity lấy đúng ngôn ngữ.
    public static Context wrap(Context ctx, String lang) {
        Locale locale = localeFor(lang);
        // This changes the process-wide default locale, which also affects Locale.getDefault()
        // users such as date formats.
        Locale.setDefault(locale);
        // The configuration is copied so the source context's configuration is left untouched.
        Configuration config = new Configuration(ctx.getResources().getConfiguration());
        config.setLocale(locale);
        applyTabletScale(config);
        applyFontScaleCap(config);
        return ctx.createConfigurationContext(config);
    }

    // Ghi đè fontScale trên config TRƯỚC khi tạo context → mọi TextView đổ về size ≤ trần.
    // Người dùng set font "lớn/rất lớn" sẽ bị kẹp lại.
    private static void applyFontScaleCap(Configuration config) {
        if (config.fontScale > MAX_FONT_SCALE) config.fontScale = MAX_FONT_SCALE;
    }

    // Tablet: giả lập một màn hẹp (~550dp) để CẢ layout được phóng to ra vừa màn.
    //  - densityDpi * k            : mọi kích thước dp to ra k lần.
    //  - screenWidthDp/HeightDp / k : kích thước màn theo dp mới.
    //  - smallestScreenWidthDp = 550.
    // Điện thoại (smallestWidth < 600dp) hoặc config không có densityDpi → giữ NGUYÊN.
    private static void applyTabletScale(Configuration config) {
        int sw = config.smallestScreenWidthDp;
        // Phones, and configurations with an undefined density, are left unchanged.
        if (sw < 600 || config.densityDpi <= 0) return;
        // Example: sw 800 gives k ≈ 1.455. Then 320 dpi becomes 465, and a 1280 dp width becomes
        // 880 dp.
        float k = sw / (float) TABLET_TARGET_SW_DP;
        config.densityDpi = Math.round(config.densityDpi * k);
        config.smallestScreenWidthDp = TABLET_TARGET_SW_DP;
        config.screenWidthDp = Math.round(config.screenWidthDp / k);
        config.screenHeightDp = Math.round(config.screenHeightDp / k);
    }
}
