package com.jalmetix.jalmetixSDK.sdk.core;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.jalmetix.jalmetixSDK.R;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.models.ContentLangModel;

/**
 * Theme palette and the common header of the theme layouts.
 */
public class Styling {

    // A content's theme_color is an index into this palette (and into the buttons_/star_/radio_/stamp_ drawables)
    public static String[] THEME_COLORS = {"#1565C0", "#C62828", "#2E7D32", "#E65100", "#6A1B9A",
            "#00838F", "#AD1457", "#5D4037", "#37474F", "#283593", "#33691E"};

    /**
     * An index outside the palette gets the first colour.
     */
    public static int getThemeColor(int themeColorIdx) {
        if (themeColorIdx < 0 || themeColorIdx >= THEME_COLORS.length) {
            themeColorIdx = 0;
        }
        return Color.parseColor(THEME_COLORS[themeColorIdx]);
    }

    public static boolean isLoyaltyTheme() {
        if (Main.shared().currentProcess == null) {
            return false;
        }
        return FlowLogic.isLoyaltyContent(Main.shared().currentProcess.content);
    }

    /**
     * Shows the current content's header title in the layout's headerTitle, when both exist. A theme
     * that sets its own header (profile, url) does so after this.
     */
    public static void setupHeader(View fragmentRoot) {
        TextView headerTitle = fragmentRoot.findViewById(R.id.headerTitle);
        if (headerTitle == null) {
            return;
        }
        headerTitle.setTypeface(Main.font_Semibold);

        if (Main.shared().currentProcess == null || Main.shared().currentProcess.content == null) {
            return;
        }
        ContentLangModel cl = Main.shared().currentProcess.content.contentLang();
        if (cl != null && cl.headerTitle != null && !cl.headerTitle.isEmpty()) {
            headerTitle.setText(cl.headerTitle);
            headerTitle.setVisibility(View.VISIBLE);
        }
    }
}
