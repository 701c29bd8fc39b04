/*
 * Category with a default label, per-language labels and an optional image. loadAssets requests
 * the image under the tag "image", and the high-quality callback stores the returned file.
 * langLabel picks the label matching the device language.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import com.jalmetix.jalmetixSDK.sdk.delegates.StaggedFileDelegate;
import com.jalmetix.jalmetixSDK.sdk.logic.APILogic;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CategoryModel implements  StaggedFileDelegate {

    public String defaultLabel;
    public List<HashMap<String, String>> labels;

    public String imgPath;
    public File imgFile;

    /**
     * Nothing is requested when imgPath is null or empty, so imgFile then stays null.
     */
    public void loadAssets() {
        if (this.imgPath != null && !this.imgPath.isEmpty()) {
            APILogic.shared().staggedFile("image", this.imgPath, "", this);
        }
    }

    @Override
    public void StaggedFile_lqSuccess(String _tag, File _fileObj) {

    }

    /**
     * Only results tagged "image" are kept. Any other tag is ignored.
     */
    @Override
    public void StaggedFile_hqSuccess(String _tag, File _fileObj) {
        if (_tag != null && !_tag.isEmpty() && _tag.equalsIgnoreCase("image")) {
            this.imgFile = _fileObj;


        }
    }

    /**
     * Compares each entry's "lang" value with the device language, ignoring case, and the first
     * match wins. For example, with a device language of "fr" and labels [{lang:"en"}, {lang:"FR",
     * label:"Cuisine"}], the result is "Cuisine". defaultLabel is returned when labels is null or
     * empty, when nothing matches, or when the matching entry has no "label".
     */
    public String langLabel() {
        String _lang = Locale.getDefault().getLanguage();
        _lang = _lang.toLowerCase();

        String tmp = null;
        if (this.labels != null && this.labels.size() > 0) {
            for (HashMap<String, String> oLabel: this.labels) {
                if (oLabel.get("lang") != null && oLabel.get("lang").equalsIgnoreCase(_lang)) {
                    tmp = oLabel.get("label");
                    if (tmp == null)
                        tmp = this.defaultLabel;

                    break;
                }
            }
        }

        if (tmp == null)
            tmp = this.defaultLabel;

        return tmp;
    }
}
