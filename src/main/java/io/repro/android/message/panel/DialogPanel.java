/*
 * Dialog panel that resolves eight colors from the panel JSON once, in the constructor, each
 * through Panel.parseColor with its own default, and serves them through the base class color
 * getters. It also decides which image URLs need loading, using the hasLargeImage flag passed down
 * from InAppMessage.
 */
package io.repro.android.message.panel;

import android.graphics.Color;

import org.json.JSONObject;

/**
 * A panel of a DIALOG message.
 */
public class DialogPanel extends Panel {

    /**
     * Defaults used when a key is missing or cannot be parsed; the primary and secondary CTA
     * backgrounds share one value.
     */
    private static final int DEFAULT_WINDOW_BG_COLOR = Color.argb(179, 0, 0, 0);
    private static final int DEFAULT_HEADER_TEXT_COLOR = Color.argb(255, 48, 48, 48);
    private static final int DEFAULT_BODY_TEXT_COLOR = Color.argb(255, 48, 48, 48);
    private static final int DEFAULT_CTA_BG_COLOR = Color.argb(255, 48, 48, 48);

    private final int windowBgColor;
    private final int dialogBgColor;
    private final int headerTextColor;
    private final int bodyTextColor;
    private final int ctaPrimaryTextColor;
    private final int ctaPrimaryBgColor;
    private final int ctaSecondaryTextColor;
    private final int ctaSecondaryBgColor;

    /**
     * Each key is resolved independently: a missing or malformed value replaces only that one
     * color with its default, and the other colors still come from the JSON.
     */
    DialogPanel(JSONObject jsonObject, boolean hasLargeImage) {
        super(jsonObject, hasLargeImage);

        this.windowBgColor = parseColor(jsonObject, "window_bg_color", DEFAULT_WINDOW_BG_COLOR);
        this.dialogBgColor = parseColor(jsonObject, "dialog_bg_color", Color.WHITE);
        this.headerTextColor = parseColor(jsonObject, "header_text_color", DEFAULT_HEADER_TEXT_COLOR);
        this.bodyTextColor = parseColor(jsonObject, "body_text_color", DEFAULT_BODY_TEXT_COLOR);
        this.ctaPrimaryTextColor = parseColor(jsonObject, "cta_primary_text_color", Color.WHITE);
        this.ctaPrimaryBgColor = parseColor(jsonObject, "cta_primary_bg_color", DEFAULT_CTA_BG_COLOR);
        this.ctaSecondaryTextColor = parseColor(jsonObject, "cta_secondary_text_color", Color.WHITE);
        this.ctaSecondaryBgColor = parseColor(jsonObject, "cta_secondary_bg_color", DEFAULT_CTA_BG_COLOR);
    }

    @Override
    public int getWindowBgColor() {
        return windowBgColor;
    }

    @Override
    public int getBodyTextColor() {
        return bodyTextColor;
    }

    @Override
    public String[] getImageUrls() {
        if (getImageUrl().isEmpty()) {
            return new String[0];
        }
        return hasLargeImage ? new String[]{getLargeImageUrl(), getImageUrl()}
                : new String[] { getImageUrl() };
    }

    @Override
    public int getDialogBgColor() {
        return dialogBgColor;
    }

    @Override
    public int getHeaderTextColor() {
        return headerTextColor;
    }

    @Override
    public int getCtaPrimaryTextColor() {
        return ctaPrimaryTextColor;
    }

    @Override
    public int getCtaPrimaryBgColor() {
        return ctaPrimaryBgColor;
    }

    @Override
    public int getCtaSecondaryTextColor() {
        return ctaSecondaryTextColor;
    }

    @Override
    public int getCtaSecondaryBgColor() {
        return ctaSecondaryBgColor;
    }

}
