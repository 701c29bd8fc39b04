/*
 * Binds the current content to a theme "3_1" layout: the content image when a file is available,
 * the title, subtitle and body text, then heavy faces at size 21 for title and subtitle and a
 * light face at size 16 for the text. Unlike the 2_x themes, no theme color is applied.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments.themes;

import android.view.View;
import android.widget.TextView;

import com.jalmetix.jalmetixSDK.R;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.fragments.ThemeFragmentBase;
import com.jalmetix.jalmetixSDK.sdk.models.ContentLangModel;

import java.io.File;

public class ThemeFragment_3_1 extends ThemeFragmentBase {


    @Override
    public String layoutThemeID() {
        return "3_1";
    }

    @Override
    public void setupThemeUI(View v) {
        // Returns early when the process, content or content model is missing, leaving the views
        // unfilled.
        if (Main.shared().currentProcess == null ||
            Main.shared().currentProcess.content == null)
        {
            return;
        }
        ContentLangModel cl = Main.shared().currentProcess.content.contentLang();
        if ( cl == null) return;

        // A null file leaves contentIV as it is.
        File f = Main.getCurrentContentImgFile();
        if (f != null)
        {
            Base.setImageFileForID(v, R.id.contentIV,f);
        }

        TextView t;
        t = (TextView)v.findViewById(R.id.titleTV);
        t.setText(cl.title);

        t = (TextView)v.findViewById(R.id.subtitleTV);
        t.setText(cl.subtitle);

        t = (TextView)v.findViewById(R.id.textTV);
        t.setText(cl.text);


        // type face

        t = (TextView)v.findViewById(R.id.titleTV);
        t.setTypeface( Main.font_Black);
        t.setTextSize(21);


        t = (TextView)v.findViewById(R.id.subtitleTV);
        t.setTypeface(Main.font_Black);
        t.setTextSize(21);


        t = (TextView)v.findViewById(R.id.textTV);
        t.setTypeface(Main.font_Light);
        t.setTextSize(16);
    }


    /**
     * Does nothing; views are only filled in setupThemeUI.
     */
    @Override
    public void refreshContent() {

    }
}
