/*
 * Holds the content shared by every message panel (header, body, image URL, two call-to-action
 * buttons and a close button id), read with optString so that absent keys become empty strings.
 * Panel.create picks the subclass for a message kind. Subclasses read their own colors through
 * parseColor and override the color and image URL getters, which here default to 0 and a single
 * URL. The only mutable state is the load state, which the InAppMessage queries read through
 * synchronized accessors.
 */
package io.repro.android.message.panel;

import io.repro.android.ErrorReporter;
import io.repro.android.Logger;
import io.repro.android.Utils;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Panel implements Serializable {

    public enum LoadState {
        NOT_LOADED,
        LOADED_OK,
        LOADED_FAILED
    }

    private final String header;
    private final String body;
    private final String imageUrl;

    private final String ctaPrimary;
    private final String ctaPrimaryUrl;
    private final String ctaPrimaryEvent;
    private final String ctaPrimaryButtonId;

    private final String ctaSecondary;
    private final String ctaSecondaryUrl;
    private final String ctaSecondaryEvent;
    private final String ctaSecondaryButtonId;

    private final String closeButtonId;

    /**
     * Passed down from InAppMessage; subclasses use it to decide whether to also request the
     * -large image variant.
     */
    protected final boolean hasLargeImage;

    /**
     * Starts as NOT_LOADED. setState moves it to LOADED_OK or LOADED_FAILED, and
     * InAppMessage.hasLoadedPanel and allPanelsFailed read it.
     */
    private LoadState state = LoadState.NOT_LOADED;

    protected Panel(JSONObject jsonObject, boolean hasLargeImage) {
        header = jsonObject.optString("header");
        body = jsonObject.optString("body");
        imageUrl = jsonObject.optString("image_url");

        ctaPrimary = jsonObject.optString("cta_primary");
        ctaPrimaryUrl = jsonObject.optString("cta_primary_url");
        ctaPrimaryEvent = jsonObject.optString("cta_primary_event");
        ctaPrimaryButtonId = jsonObject.optString("cta_primary_button_id", "");

        ctaSecondary = jsonObject.optString("cta_secondary");
        ctaSecondaryUrl = jsonObject.optString("cta_secondary_url");
        ctaSecondaryEvent = jsonObject.optString("cta_secondary_event");
        ctaSecondaryButtonId = jsonObject.optString("cta_secondary_button_id", "");

        closeButtonId = jsonObject.optString("close_button_id", "");

        this.hasLargeImage = hasLargeImage;
    }

    /**
     * Returns the parsed color. It returns defaultColor when the key is missing, because getString
     * throws JSONException, which is sent to ErrorReporter. It also returns defaultColor when
     * Utils.parseColor throws NumberFormatException, which is only logged at debug level. An
     * absent optional color key therefore still goes through ErrorReporter.
     */
    static int parseColor(JSONObject jsonObject, String name, int defaultColor) {
        boolean useDefaultColor = false;
        int result = 0;

        try {
            String str = jsonObject.getString(name);
            if (str == null) {
                throw new JSONException("The color specifying string is null.");
            }
            result = Utils.parseColor(str);
        } catch (JSONException e) {
            useDefaultColor = true;
            ErrorReporter.report(
                    "Use default color for because color format of "
                    + "'" + name + "' key was something wrong." + e.getMessage());
        } catch (NumberFormatException e) {
            useDefaultColor = true;
            Logger.debug(
                    "Use default color for because color format of "
                    + "'" + name + "' key was something wrong. " + e.getMessage());
        }
        return (useDefaultColor ? defaultColor : result);
    }

    static Panel create(JSONObject panelJson, InAppMessage.MessageKind kind, boolean hasLargeImage) {
        // Every current MessageKind has a case, so the default branch is reached only if a
        // constant is added without one here. HTML gets a plain Panel, whose color getters all
        // return 0.
        switch (kind) {
            case BANNER:
                return new BannerPanel(panelJson, hasLargeImage);
            case OVERLAY:
                return new OverlayPanel(panelJson, hasLargeImage);
            case DIALOG:
                return new DialogPanel(panelJson, hasLargeImage);
            case DIALOG_IMAGE_ONLY:
                return new DialogImageOnlyPanel(panelJson, hasLargeImage);
            case CONTROL_GROUP:
                return new ControlGroupPanel(panelJson, hasLargeImage);
            case HTML:
                return new Panel(panelJson, hasLargeImage);
            default:
                throw new IllegalArgumentException("message: kind value should be in "
                        + "banner, overlay, dialog, dialog_image_only");
        }
    }

    private static final Pattern EXTENSION_PATTERN = Pattern.compile("(\\.[^./]+$)");
    private static String insertBeforeExtension(String url, String toInsert) {
        final Matcher m = EXTENSION_PATTERN.matcher(url);
        // The captured extension is put back after toInsert; with no match, the URL is returned
        // unchanged, as happens for an empty string.
        return m.find() ? m.replaceFirst(toInsert + "$1") : url;
    }

    /**
     * The base color getters return 0, which Android reads as fully transparent; each subclass
     * overrides only the colors it parses.
     */
    public int getWindowBgColor() {
        return 0;
    }

    public int getBodyTextColor() {
        return 0;
    }

    /**
     * @return the image URLs shown by this panel.
     */
    public String[] getImageUrls() {
        // Returns only the plain image_url, even when it is empty; DialogPanel, OverlayPanel and
        // DialogImageOnlyPanel override this with lists of variants.
        return new String[]{getImageUrl()};
    }

    public int getDialogBgColor() {
        return 0;
    }

    public int getHeaderTextColor() {
        return 0;
    }

    public int getCtaPrimaryTextColor() {
        return 0;
    }

    public int getCtaPrimaryBgColor() {
        return 0;
    }

    public int getCtaSecondaryTextColor() {
        return 0;
    }

    public int getCtaSecondaryBgColor() {
        return 0;
    }

    public String getHeader() {
        return header;
    }

    public String getBody() {
        return body;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * image_url's -large counter part,
     * like: "http://host.example/a.png" to "http://host.example/a-large.png"
     */
    String getLargeImageUrl() {
        return insertBeforeExtension(getImageUrl(), "-large");
    }

    /**
     * image_url's -original counter part, which is used for the first button in the
     * image-only dialog panel,
     * like: "http://host.example/a.png" to "http://host.example/a-original.png"
     */
    String getOriginalImageUrl() {
        return insertBeforeExtension(getImageUrl(), "-original");
    }

    /**
     * Synchronized on the panel, so a state written on one thread is seen by readers on another.
     */
    public synchronized LoadState getState() {
        return state;
    }

    public synchronized void setState(LoadState state) {
        this.state = state;
    }

    public String getCtaPrimary() {
        return ctaPrimary;
    }

    public String getCtaPrimaryUrl() {
        return ctaPrimaryUrl;
    }

    public String getCtaPrimaryEvent() {
        return ctaPrimaryEvent;
    }

    public String getCtaPrimaryButtonId() {
        return ctaPrimaryButtonId;
    }

    public String getCtaSecondary() {
        return ctaSecondary;
    }

    public String getCtaSecondaryUrl() {
        return ctaSecondaryUrl;
    }

    public String getCtaSecondaryEvent() {
        return ctaSecondaryEvent;
    }

    public String getCtaSecondaryButtonId() {
        return ctaSecondaryButtonId;
    }

    public String getCloseButtonId() {
        return closeButtonId;
    }

    public boolean hasImage() {
        // This is the same non-null and non-empty test that InAppMessage.hasAnyImage applies to
        // each panel.
        return getImageUrl() != null && getImageUrl().length() != 0;
    }

}
