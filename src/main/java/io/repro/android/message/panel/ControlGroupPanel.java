package io.repro.android.message.panel;

import org.json.JSONObject;

/**
 * A panel of a CONTROL_GROUP message, which shows nothing.
 */
public class ControlGroupPanel extends Panel {

    ControlGroupPanel(JSONObject jsonObject, boolean hasLargeImage) {
        super(jsonObject, hasLargeImage);
    }
}
