/*
 * Banner panel that reads its window background and body text colors from the panel JSON at
 * construction, falling back to fixed defaults when a key is absent or unparsable; every other
 * color getter keeps the base class value of 0.
 */
package io.repro.android.message.panel;

import android.graphics.Color;

import org.json.JSONObject;

/**
 * A panel of a BANNER message.
 */
public class BannerPanel extends Panel {

    private static final int DEFAULT_WINDOW_BG_COLOR = Color.argb(242, 28, 28, 28);
    private final int windowBgColor;
    private final int bodyTextColor;

    BannerPanel(JSONObject jsonObject, boolean hasLargeImage) {
        super(jsonObject, hasLargeImage);

        this.windowBgColor = parseColor(jsonObject, "window_bg_color", DEFAULT_WINDOW_BG_COLOR);
        this.bodyTextColor = parseColor(jsonObject, "body_text_color", Color.WHITE);
    }

    @Override
    public int getWindowBgColor() {
        return windowBgColor;
    }

    @Override
    public int getBodyTextColor() {
        return bodyTextColor;
    }

}
