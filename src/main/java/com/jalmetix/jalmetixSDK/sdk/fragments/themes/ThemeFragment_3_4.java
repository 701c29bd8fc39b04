/*
 * Binds the current content to a theme "3_4" layout: the content image when a file is available,
 * the title, subtitle and body text. It then applies a heavy face at size 21 to title and subtitle
 * and a light face at size 16 to the text. No theme color is used, and no later call rebinds the
 * views.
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

// same setup as ThemeFragment_3_3 with its own layout

public class ThemeFragment_3_4 extends ThemeFragmentBase {

    private View _container;
    @Override
    public String layoutThemeID() {
        return "3_4";
    }

    @Override
    public void setupThemeUI(View v) {
        // Returns early when there is no process, content or content model, leaving the views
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
        // Plain-number sizes are scaled pixels and follow the user's font scale.
        t.setTextSize(21);


        t = (TextView)v.findViewById(R.id.subtitleTV);
        t.setTypeface(Main.font_Black);
        t.setTextSize(21);


        t = (TextView)v.findViewById(R.id.textTV);
        t.setTypeface(Main.font_Light);
        t.setTextSize(16);
    }

    /**
     * Only defers to the base class.
     */
    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Does nothing; content is only bound in setupThemeUI.
     */
    @Override
    public void refreshContent() {

    }
}
