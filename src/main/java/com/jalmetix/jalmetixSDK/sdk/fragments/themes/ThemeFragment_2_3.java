/*
 * Binds the current content to a theme "2_3" layout: the content image when a file exists, the
 * title, the subtitle in the content's theme color, and the body text. It then sets a heavy face
 * at size 21 for title and subtitle and a light face at size 16 for the text.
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

public class ThemeFragment_2_3 extends ThemeFragmentBase {


    @Override
    public String layoutThemeID() {
        return "2_3";
    }

    @Override
    public void setupThemeUI(View v) {
        // Without a process, content or content model nothing is bound and the layout stays as
        // created.
        if (Main.shared().currentProcess == null ||
            Main.shared().currentProcess.content == null)
        {
            return;
        }
        ContentLangModel cl = Main.shared().currentProcess.content.contentLang();
        if ( cl == null) return;


        // A null file leaves contentIV untouched.
        File f = Main.getCurrentContentImgFile();
        if (f != null)
        {
            Base.setImageFileForID(v, R.id.contentIV,f);
        }

        TextView t;
        t = (TextView)v.findViewById(R.id.titleTV);
        t.setText(cl.title);
        t = (TextView)v.findViewById(R.id.subtitleTV);

        // The theme color is applied only to the subtitle; title and text keep their layout
        // colors.
        int themeColor = Styling.getThemeColor(Main.shared().currentProcess.content.themeColor);
        t.setTextColor(themeColor);
        t.setText(cl.subtitle);

        t = (TextView)v.findViewById(R.id.textTV);
        t.setText(cl.text);

        t = (TextView)v.findViewById(R.id.titleTV);
        t.setTypeface(Main.font_Black);
        t.setTextSize(21);

        t = (TextView)v.findViewById(R.id.subtitleTV);
        t.setTypeface(Main.font_Black);
        t.setTextSize(21);

        t = (TextView)v.findViewById(R.id.textTV);
        t.setTypeface(Main.font_Light);
        t.setTextSize(16);
    }

    /**
     * Does nothing; all binding happens in setupThemeUI.
     */
    @Override
    public void refreshContent() {
    }
}
