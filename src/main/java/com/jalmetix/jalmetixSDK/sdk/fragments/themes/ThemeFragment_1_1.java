/*
 * Fills a text-only theme screen with the localized title and a subtitle in the theme color, taken
 * from the current process content. setupThemeUI does all the work and refreshContent does
 * nothing, so the screen changes only when setup runs again.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments.themes;

import android.view.View;
import android.widget.TextView;

import com.jalmetix.jalmetixSDK.R;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.Styling;
import com.jalmetix.jalmetixSDK.sdk.fragments.ThemeFragmentBase;
import com.jalmetix.jalmetixSDK.sdk.models.ContentLangModel;

public class ThemeFragment_1_1 extends ThemeFragmentBase {
    public ThemeFragment_1_1() {}

    public String layoutThemeID() { return "1_1"; }

    public void refreshContent() { }

    public void setupThemeUI(View rootView) {
        Main bskapplication = Main.shared();
        // If there is no process, no content or no localized content, the layout's default texts
        // stay as they are.
        if (bskapplication.currentProcess == null || bskapplication.currentProcess.content == null) {
            return;
        }
        // localized content
        final ContentLangModel content = bskapplication.currentProcess.content.contentLang();

        if (content == null) {
            return;
        }

        TextView titleTV = (TextView) rootView.findViewById(R.id.titleTV);
        titleTV.setText(content.title);

        TextView subtitleTV = (TextView) rootView.findViewById(R.id.subtitleTV);
        subtitleTV.setText(content.subtitle);
        // The subtitle color comes from the content's themeColor through Styling.getThemeColor,
        // the same lookup the other themes here use.
        subtitleTV.setTextColor(Styling.getThemeColor(Main.shared().currentProcess.content.themeColor));

        // The subtitle is set larger than the title, 36 against 26, both in the black typeface.
        titleTV.setTypeface(Main.font_Black);
        titleTV.setTextSize(26);
        subtitleTV.setTypeface(Main.font_Black);
        subtitleTV.setTextSize(36);
    }
}
