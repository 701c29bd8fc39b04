/*
 * Fills a theme "2" screen from the current process's content: the content image when a file
 * exists, and a title written into both a title view and its shadow view. The content text becomes
 * a two-column list. Each line is split on semicolons into a name and a price, and the two lists
 * are joined back with newlines into side-by-side views, so row i of each column belongs together.
 * If the process, its content or the content model is missing, nothing is bound, and
 * refreshContent leaves the views as they were set up.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments.themes;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.jalmetix.jalmetixSDK.R;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.Styling;
import com.jalmetix.jalmetixSDK.sdk.fragments.ThemeFragmentBase;
import com.jalmetix.jalmetixSDK.sdk.models.ContentLangModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ThemeFragment_2 extends ThemeFragmentBase {


    @Override
    public String layoutThemeID() {
        return "2";
    }

    @Override
    public void setupThemeUI(View v) {
        // Without a current process or its content there is nothing to bind, so every view keeps
        // its initial state.
        if (Main.shared().currentProcess == null ||
            Main.shared().currentProcess.content == null)
        {
            return;
        }
        ContentLangModel cl = Main.shared().currentProcess.content.contentLang();
        if ( cl == null) return;
        // A null file leaves contentIV untouched rather than clearing it.
        File f = Main.getCurrentContentImgFile();
        if (f != null)
        {
            Base.setImageFileForID(v, R.id.contentIV,f);
        }
        TextView t;
        t = (TextView)v.findViewById(R.id.titleTV);
        t.setText(cl.title);

        t.setTypeface(Main.font_Regular);
        // setTextSize with a plain number uses scaled pixels, so 36 follows the user's font scale.
        t.setTextSize(36);


        // The shadow view gets the same text, face and size as the title so the two match.
        t = (TextView)v.findViewById(R.id.titleShadowTV);
        t.setText(cl.title);
        t.setTypeface(Main.font_Regular);
        t.setTextSize(36);

        if(cl.text==null || cl.text.isEmpty()) {
            // no menu lines: hide the names and prices columns
            t = (TextView)v.findViewById(R.id.textNames);
            t.setVisibility(View.INVISIBLE);
            t = (TextView)v.findViewById(R.id.textPrices);
            t.setVisibility(View.INVISIBLE);
        }
        else {
            // each line is "name;price"
            String[] separated = cl.text.split("\n");

            List<String> names = new ArrayList<>();
            List<String> prices = new ArrayList<>();

            // split drops trailing empty strings, so text made only of newlines yields no lines
            // and both columns get empty text.
            if (separated.length > 0) {
                for (String line : separated) {
                    // Example: "Coffee; 2.50" gives name "Coffee" and price "2.50", while "Tea"
                    // gives price "". Fields after the second are dropped. Only the price is
                    // trimmed, so a space before the semicolon stays in the name.
                    String[] separatedLine = line.split(";");
                    if (separatedLine.length > 0)
                    {
                        names.add(separatedLine[0]);

                        if (separatedLine.length > 1)
                        {
                            prices.add(separatedLine[1].trim());
                        }
                        else
                        {
                            prices.add("");
                          }
                    }
                    else{
                        // A line of only semicolons splits to an empty array; empty entries are
                        // still added so both lists keep the same length and rows stay aligned.
                        names.add("");
                        prices.add("");
                    }
                }
            }


            t = (TextView) v.findViewById(R.id.textNames);
            t.setText(TextUtils.join("\n", names));
           t = (TextView) v.findViewById(R.id.textPrices);
            t.setText(TextUtils.join("\n", prices));

            // t still points at textPrices here, so the theme color applies to the prices column
            // only.
            int themeColor = Styling.getThemeColor(Main.shared().currentProcess.content.themeColor);
            t.setTextColor(themeColor);

            t = (TextView) v.findViewById(R.id.textNames);
            t.setTypeface(Main.font_Light);
            t.setTextSize(22);

            t = (TextView) v.findViewById(R.id.textPrices);
            t.setTypeface(Main.font_Semibold);
            t.setTextSize(22);

        }


    }

    /**
     * Does nothing; the views are filled once in setupThemeUI.
     */
    @Override
    public void refreshContent() {
    }
}
