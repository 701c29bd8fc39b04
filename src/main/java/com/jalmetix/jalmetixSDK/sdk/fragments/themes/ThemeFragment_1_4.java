/*
 * Shows the localized title, a subtitle in the theme color and the current content image, with the
 * title at 26 and the subtitle at 36. setupThemeUI does all the work and returns early if the
 * process, content or localized content is missing. refreshContent is empty.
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

public class ThemeFragment_1_4 extends ThemeFragmentBase {
    public ThemeFragment_1_4() {}

    public String layoutThemeID() { return "1_4"; }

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
        // A null file skips the image step and the layout's image stays; the load result is not
        // checked.
        if (file != null) { Base.setImageFileForID(rootView, R.id.contentIV, file); }

        // The sizes and typefaces match theme 1_1, so the two differ only in the image and in what
        // their layouts hold.
        titleTV.setTypeface(Main.font_Black);
        titleTV.setTextSize(26);
        subtitleTV.setTypeface(Main.font_Black);
        subtitleTV.setTextSize(36);
    }
}
