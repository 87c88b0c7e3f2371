/*
 * Checks how a message's JSON becomes panels: the panel class chosen for each kind, the colour
 * fallbacks, and the image URL variants tried for each kind.
 */
package io.repro.android.message.panel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InAppMessageTest {

    /**
     * Wraps one panel's JSON in a message of the given kind. It checks that the kind maps to the
     * enum constant of its upper-cased name, so "BANNER" and "banner" both work.
     */
    private static Panel panel(String kind, String panelJson, boolean hasLargeImage) throws JSONException {
        JSONObject json = new JSONObject("{\"id\":\"m1\",\"variant_group_id\":\"g1\",\"kind\":\"" + kind
                + "\",\"panels\":[" + panelJson + "]}");
        InAppMessage message = new InAppMessage(json, hasLargeImage);
        assertEquals(InAppMessage.MessageKind.valueOf(kind.toUpperCase()), message.getKind());
        return message.getPanels().get(0);
    }

    @Test
    public void eachKindHasItsPanelWithGivenOrDefaultColours() throws JSONException {
        // "#80102030" keeps its alpha 0x80 and "#102030" becomes opaque 0xFF102030. "red" and the
        // five-digit "#12345" both fall back to the default dark grey (48, 48, 48).
        Panel dialog = panel("dialog", "{\"window_bg_color\":\"#80102030\",\"header_text_color\":\"#102030\","
                + "\"body_text_color\":\"red\",\"cta_primary_bg_color\":\"#12345\"}", false);
        assertEquals(DialogPanel.class, dialog.getClass());
        assertEquals(0x80102030, dialog.getWindowBgColor());
        assertEquals(0xFF102030, dialog.getHeaderTextColor());
        assertEquals(Color.argb(255, 48, 48, 48), dialog.getBodyTextColor());
        assertEquals(Color.argb(255, 48, 48, 48), dialog.getCtaPrimaryBgColor());
        assertEquals(0xFFFFFFFF, dialog.getDialogBgColor());

        Panel banner = panel("BANNER", "{\"body_text_color\":\"#ff000000\"}", false);
        assertEquals(BannerPanel.class, banner.getClass());
        assertEquals(0xFF000000, banner.getBodyTextColor());
        assertEquals(Color.argb(242, 28, 28, 28), banner.getWindowBgColor());

        // A JSON null colour gives the kind's default, which is white for an overlay header.
        Panel overlay = panel("overlay", "{\"header_text_color\":null}", false);
        assertEquals(OverlayPanel.class, overlay.getClass());
        assertEquals(0xFFFFFFFF, overlay.getHeaderTextColor());
        assertEquals(Color.argb(224, 0, 0, 0), overlay.getWindowBgColor());

        assertEquals(DialogImageOnlyPanel.class, panel("dialog_image_only", "{}", false).getClass());
        assertEquals(ControlGroupPanel.class, panel("control_group", "{}", false).getClass());
        // HTML messages get the plain Panel class.
        assertEquals(Panel.class, panel("html", "{}", false).getClass());
    }

    @Test
    public void imageUrlsAreTheImageVariants() throws JSONException {
        String image = "{\"image_url\":\"http://host.example/a.png\"}";
        // With hasLargeImage, "-large" is inserted before the extension and tried first, with the
        // plain URL as fallback. Banners never use it, and dialog_image_only uses "-original"
        // instead.
        String[] large = {"http://host.example/a-large.png", "http://host.example/a.png"};
        String[] plain = {"http://host.example/a.png"};
        assertArrayEquals(large, panel("dialog", image, true).getImageUrls());
        assertArrayEquals(plain, panel("dialog", image, false).getImageUrls());
        // A panel without image_url has no URLs to try.
        assertArrayEquals(new String[0], panel("dialog", "{}", true).getImageUrls());
        assertArrayEquals(large, panel("overlay", image, true).getImageUrls());
        assertArrayEquals(plain, panel("overlay", image, false).getImageUrls());
        assertArrayEquals(plain, panel("banner", image, true).getImageUrls());
        assertArrayEquals(new String[]{"http://host.example/a-original.png", "http://host.example/a.png"},
                panel("dialog_image_only", image, true).getImageUrls());
    }

    @Test
    public void unknownKindIsRefused() {
        // An unknown kind throws IllegalArgumentException, which in Repro ends the whole fetch.
        assertThrows(IllegalArgumentException.class, () -> panel("popup", "{}", false));
    }
}
