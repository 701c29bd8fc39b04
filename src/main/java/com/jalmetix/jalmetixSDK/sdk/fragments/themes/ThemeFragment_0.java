/*
 * Shows the current content's image, or a bundled placeholder with a visible notice when there is
 * no image file or it fails to load, and stretches the content container to the screen height
 * minus the navigation bar. Nothing is set up unless a current process with content exists.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments.themes;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalmetix.jalmetixSDK.R;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.fragments.ThemeFragmentBase;

import java.io.File;

public class ThemeFragment_0 extends ThemeFragmentBase {

  private View _container;

  @Override public String layoutThemeID() {
    return "0";
  }

  @Override public void onResume() {
    super.onResume();
  }

  @Override public void setupThemeUI(View container) {

    if (Main.shared().currentProcess == null || Main.shared().currentProcess.content == null) {
      return;
    }

    _container = container;
    File img = Main.getCurrentContentImgFile();
    // The placeholder path covers both a missing file and setImageFileForID returning false.
    if (img == null || !Base.setImageFileForID(container, R.id.contentIV, img)) {
      Base.setImageDrawableForID(container, R.id.contentIV, R.drawable.theme_0_no_img);
      ((TextView) container.findViewById(R.id.noImgInfo)).setVisibility(View.VISIBLE);
    }

    ((LinearLayout) container.findViewById(R.id.content_container)).setMinimumHeight(
        Base.displayMetrics(getActivity()).heightPixels - Base.navigationBarHeight(getActivity()));
  }

  @Override public void refreshContent() {
  }
}
