/*
 * Binds the current content to a theme "2_2" layout: the content image when a file is available,
 * the title, a subtitle tinted with the content's theme color, and the body text, then applies
 * fonts and sizes. Text is assigned in a first pass and styling in a second; the order between the
 * passes does not matter because they set different properties.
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

// similar to ThemeFragment_2 but without the text lines parser

public class ThemeFragment_2_2 extends ThemeFragmentBase {


    @Override
    public String layoutThemeID() {
        return "2_2";
    }

    @Override
    public void setupThemeUI(View v) {
        // Returns before touching any view when there is no process, content or content model.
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

        TextView t ;
        t = (TextView)v.findViewById(R.id.titleTV);
        t.setText(cl.title);
        t = (TextView)v.findViewById(R.id.subtitleTV);
        // Styling.getThemeColor maps the content's themeColor value to the color int used for the
        // subtitle.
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
     * Does nothing; views are only filled in setupThemeUI.
     */
    @Override
    public void refreshContent() {
    }
}
