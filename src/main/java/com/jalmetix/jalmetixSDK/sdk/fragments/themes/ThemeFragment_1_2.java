/*
 * Shows the localized title, a subtitle in the theme color and the current content image.
 * setupThemeUI stops before touching any view when the process, content or localized content is
 * missing. refreshContent does nothing, so only a new setup call updates the screen.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments.themes;

import android.view.View;
import android.widget.TextView;

import com.jalmetix.jalmetixSDK.R;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.Styling;
import com.jalmetix.jalmetixSDK.sdk.fragments.ThemeFragmentBase;
import com.jalmetix.jalmetixSDK.sdk.models.ContentLangModel;

import java.io.File;

public class ThemeFragment_1_2 extends ThemeFragmentBase {
    public ThemeFragment_1_2() {}

    public String layoutThemeID() { return "1_2"; }

    public void refreshContent() { }

    public void setupThemeUI(View rootView) {
        Main bskapplication = Main.shared();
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
        subtitleTV.setTextColor(Styling.getThemeColor(Main.shared().currentProcess.content.themeColor));

        File file = Main.getCurrentContentImgFile();
        // Without an image file, contentIV keeps the layout's own image, and the result of
        // setImageFileForID is ignored. Unlike the 10_1 theme, this screen has no placeholder
        // fallback.
        if (file != null) Base.setImageFileForID(rootView, R.id.contentIV, file);

        // Only the typefaces are set here, so the text sizes come from the layout.
        titleTV.setTypeface(Main.font_Black);
        subtitleTV.setTypeface(Main.font_Black);
    }
}
