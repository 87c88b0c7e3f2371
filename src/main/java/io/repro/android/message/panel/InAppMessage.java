/*
 * Builds one in-app message from its server JSON. The constructor reads the identifiers and kind,
 * then turns each entry of the panels array into the Panel subclass that Panel.create picks for
 * that kind. The query methods summarize the panels' load states and images for callers that
 * decide whether the message can be shown.
 */
package io.repro.android.message.panel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Message instance represents a Message that has been sent from the server.
 */
public class InAppMessage implements Serializable {

    public enum MessageKind {
        BANNER,
        OVERLAY,
        DIALOG,
        DIALOG_IMAGE_ONLY,
        CONTROL_GROUP,
        HTML
    }

    private final String id;
    private final String variantGroupId;
    private final String trigger;
    private final MessageKind kind;
    private final List<Panel> panels = new ArrayList<>();

    public InAppMessage(JSONObject jsonObject, boolean hasLargeImage) throws JSONException {
        id = jsonObject.getString("id");
        variantGroupId = jsonObject.getString("variant_group_id");
        trigger = jsonObject.optString("trigger");
        // The kind is upper-cased with Locale.ROOT, so "dialog_image_only" maps to
        // DIALOG_IMAGE_ONLY under any device locale. An unknown name makes valueOf throw
        // IllegalArgumentException, and a missing id, variant_group_id or kind throws
        // JSONException.
        String kindString = jsonObject.getString("kind").toUpperCase(Locale.ROOT);
        kind = MessageKind.valueOf(kindString);
        // An absent panels array leaves the list empty rather than failing construction.
        JSONArray panelsJson = jsonObject.optJSONArray("panels");
        if (panelsJson != null) {
            for (int i = 0; i < panelsJson.length(); i++) {
                JSONObject panelJson = panelsJson.getJSONObject(i);
                panels.add(Panel.create(panelJson, kind, hasLargeImage));
            }
        }
    }

    public String getId() {
        return id;
    }

    public String getVariantGroupId() {
        return variantGroupId;
    }

    public MessageKind getKind() {
        return kind;
    }

    public String getTrigger() {
        return trigger;
    }

    /**
     * Returns the live list held by this message, not a copy.
     */
    public List<Panel> getPanels() {
        return panels;
    }

    public boolean hasAnyImage() {
        for (Panel panel : panels) {
            if (panel.getImageUrl() != null && panel.getImageUrl().length() > 0) {
                return true;
            }
        }
        return false;
    }

    public boolean hasLoadedPanel() {
        for (Panel p : getPanels()) {
            if (p.getState() == Panel.LoadState.LOADED_OK) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for a message with no panels, because the loop then never finds a panel in any other
     * state.
     */
    public boolean allPanelsFailed() {
        for (Panel p : getPanels()) {
            if (p.getState() != Panel.LoadState.LOADED_FAILED) {
                return false;
            }
        }
        return true;
    }

    public boolean hasNoPanels() {
        return getPanels() == null || getPanels().isEmpty();
    }

}
