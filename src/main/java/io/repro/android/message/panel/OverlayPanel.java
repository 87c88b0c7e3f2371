/*
 * Overlay panel that parses seven colors from the panel JSON in its constructor, each defaulting
 * on its own through Panel.parseColor, and reports them through the base class getters;
 * getDialogBgColor stays at the base value of 0.
 */
package io.repro.android.message.panel;

import android.graphics.Color;

import org.json.JSONObject;

/**
 * A panel of an OVERLAY message.
 */
public class OverlayPanel extends Panel {

    /**
     * Defaults for keys that are absent or fail to parse; the header and CTA text colors fall back
     * to Color.WHITE instead.
     */
    private static final int DEFAULT_WINDOW_BG_COLOR = Color.argb(224, 0, 0, 0);
    private static final int DEFAULT_BODY_TEXT_COLOR = Color.argb(255, 224, 224, 224);
    private static final int DEFAULT_CTA_BG_COLOR = Color.argb(255, 48, 48, 48);
    private final int windowBgColor;
    private final int headerTextColor;
    private final int bodyTextColor;
    private final int ctaPrimaryTextColor;
    private final int ctaPrimaryBgColor;
    private final int ctaSecondaryTextColor;
    private final int ctaSecondaryBgColor;

    /**
     * Color keys are resolved independently, so one malformed value does not affect the others.
     */
    OverlayPanel(JSONObject jsonObject, boolean hasLargeImage) {
        super(jsonObject, hasLargeImage);

        this.windowBgColor = parseColor(jsonObject, "window_bg_color", DEFAULT_WINDOW_BG_COLOR);
        this.headerTextColor = parseColor(jsonObject, "header_text_color", Color.WHITE);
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
        return hasLargeImage ? new String[]{getLargeImageUrl(), getImageUrl()}
                : new String[] { getImageUrl() };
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
