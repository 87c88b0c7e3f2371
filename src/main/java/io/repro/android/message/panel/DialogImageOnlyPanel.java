/*
 * Image-only dialog panel that parses just the window background color and asks the image loader
 * for two variants derived from image_url.
 */
package io.repro.android.message.panel;

import android.graphics.Color;

import org.json.JSONObject;

/**
 * A panel of a DIALOG_IMAGE_ONLY message.
 */
public class DialogImageOnlyPanel extends Panel {

    private static final int DEFAULT_WINDOW_BG_COLOR = Color.argb(179, 0, 0, 0);
    private final int windowBgColor;

    DialogImageOnlyPanel(JSONObject jsonObject, boolean hasLargeImage) {
        super(jsonObject, hasLargeImage);

        this.windowBgColor = parseColor(jsonObject, "window_bg_color", DEFAULT_WINDOW_BG_COLOR);
    }

    @Override
    public int getWindowBgColor() {
        return windowBgColor;
    }

    @Override
    public String[] getImageUrls() {
        return new String[]{getOriginalImageUrl(), getImageUrl()};
    }
}
