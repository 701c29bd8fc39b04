/*
 * A content with its language versions, owner, loyalty and event links, and trigger details, plus
 * a callback-driven chain that downloads its assets. contentLang picks the language version for
 * the device locale, and most methods here re-run it on every access. loadAssets fetches, in
 * order, the content image, the push image, the header image and the user's splash image. It then
 * loads each data-array item, then each CTA, and finally calls the delegate's LoadAssets_end with
 * the content ID. The delegate and the two step counters are shared state across these callbacks,
 * and a new loadAssets call resets them.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import com.jalmetix.jalmetixSDK.BSKCTACall;
import com.jalmetix.jalmetixSDK.BSKContent;
import com.jalmetix.jalmetixSDK.BSKContentsDataArrayItem;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.delegates.LoadAssetsDelegate;
import com.jalmetix.jalmetixSDK.sdk.delegates.StaggedFileDelegate;
import com.jalmetix.jalmetixSDK.sdk.logic.APILogic;
import com.jalmetix.jalmetixSDK.sdk.logic.ContentLogic;
import com.google.gson.annotations.SerializedName;
import com.mustafaferhan.debuglog.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ContentModel implements StaggedFileDelegate, LoadAssetsDelegate {

    @SerializedName("id")
    public long ID;
    @SerializedName("user_id")
    public long userID;
    public String name;
    @SerializedName("theme_id")
    public String themeID;
    @SerializedName("campaign_id")
    public long campaignID;
    public Date updated;
    public List<ContentLangModel> langs;
    public Boolean themeHasImg;

    /**
     * Read from the JSON key "category".
     */
    @SerializedName("category")
    public Integer categoryIdx;
    public UserModel user;
    @SerializedName("loyalty_id")
    public long loyaltyID;
    @SerializedName("parent_spot_id")
    public long parentSpotID;
    public int parentSpotType;
    @SerializedName("event_id")
    public long eventID;
    public long notification_block_time;
    public int themeColor;
    public Boolean isLoyalty = false;
    public Boolean isEvent = false;

    /**
     * Fallback used by contentLang when no language entry matches the device. If it is null too,
     * contentLang returns null.
     */
    public ContentLangModel defaultLang;

    private transient LoadAssetsDelegate __delegate;

    /**
     * Transient runtime details about what triggered the content. They are not part of the JSON.
     */
    public transient Boolean isGeofenceTriggered = false;
    public transient Boolean isBeaconTriggered = false;
    public transient double triggerTCPPV;
    public transient int triggerProximity;
    public String label;

    /**
     * Index of the next CTA or data item to load. Both are reset by loadAssets and advanced in
     * LoadAssets_end.
     */
    private transient int __loadAssets_currentCTAStep = 0;
    private transient int __loadAssets_currentDataArrayStep = 0;

    /**
     * Lowercases the device language and returns the first entry whose lang equals it ignoring
     * case, otherwise defaultLang. For example, with a locale of "de" and langs ["default","de"],
     * the "de" entry is returned; with "it", defaultLang is returned. As a side effect, each call
     * re-personalizes pushText from pushText_raw on the returned entry.
     */
    public ContentLangModel contentLang() {
        ContentLangModel _tmp = null;
        String _lang = Locale.getDefault().getLanguage();
        _lang = _lang.toLowerCase();

        if (this.langs != null && this.langs.size() > 0) {

            for (ContentLangModel _cl: this.langs) {
                if (_cl.lang.equalsIgnoreCase(_lang)) {
                    _tmp = _cl;
                    break;
                }
            }

        }

        if (_tmp == null)
            _tmp = this.defaultLang;

        if (_tmp != null) {

            _tmp.pushText = ContentLogic.personalizePushText(_tmp.pushText_raw);

        }

        return _tmp;
    }

    /**
     * Same as the two-argument form with fastMode false.
     */
    public void loadAssets(LoadAssetsDelegate __delegate) {
        this.loadAssets(__delegate, false);
    }

    public void loadAssets(LoadAssetsDelegate __delegate, Boolean fastMode) {
        this.__delegate = __delegate;
        // Resetting the counters makes a repeated load start again at the first data item and the
        // first CTA.
        this.__loadAssets_currentCTAStep = 0;
        this.__loadAssets_currentDataArrayStep = 0;

        // Without an image path, the content_image handler runs with a null file. This clears
        // imgFile and continues the chain at the push image, so the delegate is still reached.
        if (this.contentLang().imgPath != null && !this.contentLang().imgPath.isEmpty())
            APILogic.shared().staggedFile("content_image", this.contentLang().imgPath, this.contentLang().lqImgPath, this);
        else
            this.StaggedFile_hqSuccess("content_image", null);
    }

    public static void loadAssets_processQueue() {

        if (Main.shared().loadAssetsContentsQueue == null)
            return;

    }

    /**
     * Loads the current CTA with this object as its delegate, and its completion returns to
     * LoadAssets_end. Once no CTAs remain, the content ID is reported. Nothing is reported if no
     * delegate is set.
     */
    private void loadAssetsForCTAStep() {

        if (this.contentLang().CTAs != null && this.__loadAssets_currentCTAStep < this.contentLang().CTAs.size()) {

            this.contentLang().CTAs.get(this.__loadAssets_currentCTAStep).loadAssets(this);

        } else if (this.__delegate != null) {
            DebugLog.d("file success loadAssetsForCTAStep end");
            ContentModel.loadAssets_processQueue();
            this.__delegate.LoadAssets_end(this.ID);
            return;
        }
    }

    /**
     * Loads the current data item with this object as its delegate, and LoadAssets_end treats type
     * 1 as that item finishing. With no items left, the "next" tag moves the chain to the CTA
     * phase.
     */
    private void loadAssetsForDataArrayStep() {

        if (this.contentLang().dataArray != null && this.__loadAssets_currentDataArrayStep < this.contentLang().dataArray.size()) {

            this.contentLang().dataArray.get(this.__loadAssets_currentDataArrayStep).loadAssets(this);

        } else {
            this.StaggedFile_hqSuccess("next", null);
        }
    }

    /**
     * Type 1 advances the data-array step, and any other type advances the CTA step. For example,
     * with two data items: after the first reports 1, the counter becomes 1 and item 1 loads.
     * After the second reports 1, the counter becomes 2 and "next" starts the CTAs.
     */
    @Override
    public void LoadAssets_end(long _type) {

        if (_type == 1) {
            this.__loadAssets_currentDataArrayStep++;

            // When the last data item is finished and a delegate exists, control moves on to the
            // CTA phase.
            if ((this.contentLang().dataArray == null || this.__loadAssets_currentDataArrayStep >= this.contentLang().dataArray.size()) && this.__delegate != null) {
                this.StaggedFile_hqSuccess("next", null);
                return;
            }

            if (this.__loadAssets_currentDataArrayStep < this.contentLang().dataArray.size())
                this.loadAssetsForDataArrayStep();
        } else {
            this.__loadAssets_currentCTAStep++;

            // When the last CTA has finished, the caller receives this content's ID.
            if ((this.contentLang().CTAs == null || this.__loadAssets_currentCTAStep >= this.contentLang().CTAs.size()) && this.__delegate != null) {
                this.__delegate.LoadAssets_end(this.ID);
            } else if (this.__loadAssets_currentCTAStep < this.contentLang().CTAs.size()) {
                this.loadAssetsForCTAStep();
            }

            ContentModel.loadAssets_processQueue();
        }
    }

    /**
     * Low-quality results follow a parallel route. content_image stores lqImgFile and then
     * requests the push image. push_image and header_image each request the next asset without
     * storing a file. A missing header or splash path jumps to "next", which goes directly to the
     * CTA phase and skips the data items.
     */
    @Override
    public void StaggedFile_lqSuccess(String _tag, File _fileObj) {

        if (_tag != null && !_tag.isEmpty() && _tag.equalsIgnoreCase("content_image")) {
            this.contentLang().lqImgFile = _fileObj;

            if (this.contentLang().pushImgPath != null && !this.contentLang().pushImgPath.isEmpty()) {
                APILogic.shared().staggedFile("push_image", this.contentLang().pushImgPath, "", this);
            } else {
                this.StaggedFile_hqSuccess("push_image", null);
            }

        } else if (_tag != null && !_tag.isEmpty() && _tag.equalsIgnoreCase("push_image")) {

            if (this.contentLang().headerImgPath != null && !this.contentLang().headerImgPath.isEmpty()) {
                APILogic.shared().staggedFile("header_image", this.contentLang().headerImgPath, "", this);
            } else {
                this.StaggedFile_hqSuccess("next", null);
            }

        } else if (_tag != null && !_tag.isEmpty() && _tag.equalsIgnoreCase("header_image")) {

            if (this.user != null && this.user.splashLQImgPath != null && !this.user.splashLQImgPath.isEmpty()) {
                APILogic.shared().staggedFile("user_splash_image", this.user.splashLQImgPath, "", this);
            } else {
                this.StaggedFile_hqSuccess("next", null);
            }

        } else if (_tag != null && !_tag.isEmpty() && _tag.equalsIgnoreCase("user_splash_image")) {
            // user is non-null here, because this tag is requested only when user and its LQ
            // splash path exist.
            this.user.splashLQImgFile = _fileObj;
            this.StaggedFile_hqSuccess("next", null);
        }
        else if (_tag != null && !_tag.isEmpty() && _tag.equalsIgnoreCase("next")) {
            this.loadAssetsForCTAStep();
        }
    }

    /**
     * Each tag stores its file and then either requests the next asset or calls this method again
     * with the following tag and a null file. The order is content_image, push_image,
     * header_image, user_splash_image, data_array, and then "next" for the CTAs. Any missing path
     * therefore still advances the chain.
     */
    @Override
    public void StaggedFile_hqSuccess(String _tag, File _fileObj) {

        if (_tag != null && !_tag.isEmpty() && _tag.equalsIgnoreCase("content_image")) {
            this.contentLang().imgFile = _fileObj;

            if (this.contentLang().pushImgPath != null && !this.contentLang().pushImgPath.isEmpty()) {
                APILogic.shared().staggedFile("push_image", this.contentLang().pushImgPath, "", this);
            } else {
                this.StaggedFile_hqSuccess("push_image", null);
            }

        } else if (_tag != null && !_tag.isEmpty() && _tag.equalsIgnoreCase("push_image")) {
            this.contentLang().pushImg = _fileObj;

            if (this.contentLang().headerImgPath != null && !this.contentLang().headerImgPath.isEmpty()) {
                APILogic.shared().staggedFile("header_image", this.contentLang().headerImgPath, "", this);
            } else {
                this.StaggedFile_hqSuccess("header_image", null);
            }

        } else if (_tag != null && !_tag.isEmpty() && _tag.equalsIgnoreCase("header_image")) {
            this.contentLang().headerImg = _fileObj;

            if (this.user != null && this.user.splashImgPath != null && !this.user.splashImgPath.isEmpty()) {
                APILogic.shared().staggedFile("user_splash_image", this.user.splashImgPath, "", this);
            } else {
                // With no user or no splash path, the chain skips straight to the data items.
                this.StaggedFile_hqSuccess("data_array", null);
            }

        } else if (_tag != null && !_tag.isEmpty() && _tag.equalsIgnoreCase("user_splash_image")) {
            this.user.splashImgFile = _fileObj;
            this.StaggedFile_hqSuccess("data_array", null);

        } else if (_tag != null && !_tag.isEmpty() && _tag.equalsIgnoreCase("data_array")) {
            this.loadAssetsForDataArrayStep();
        } else if (_tag != null && !_tag.isEmpty() && _tag.equalsIgnoreCase("next")) {
            this.loadAssetsForCTAStep();
        }
    }

    /**
     * Converts using contentLang at the time of the call, so language-dependent fields and the
     * personalized push text follow the current locale. user must be non-null, because it is
     * converted with objBSKVenue.
     */
    public BSKContent objBSKContent() {
        BSKContent _tmp = new BSKContent();

        _tmp.ID = this.ID;
        _tmp.userID = this.userID;
        _tmp.name = this.name;
        _tmp.themeID = this.themeID;
        _tmp.themeHasImg = this.themeHasImg;
        _tmp.updated = this.updated;

        _tmp.langID = this.contentLang().lang;
        _tmp.imgPath = this.contentLang().imgPath;
        _tmp.lqImgPath = this.contentLang().lqImgPath;
        _tmp.imgFile = this.contentLang().imgFile;
        _tmp.lqImgFile = this.contentLang().lqImgFile;
        _tmp.youtubeVideoID = this.contentLang().youtubeVideoID;
        _tmp.title = this.contentLang().title;
        _tmp.subtitle = this.contentLang().subtitle;
        _tmp.text = this.contentLang().text;
        _tmp.pushText = this.contentLang().pushText;
        _tmp.pushText_raw = this.contentLang().pushText_raw;
        _tmp.headerTitle = this.contentLang().headerTitle;
        _tmp.headerImgPath = this.contentLang().headerImgPath;
        _tmp.headerImg = this.contentLang().headerImg;
        _tmp.categoryIdx = this.categoryIdx;

        ArrayList<BSKCTACall> ctas = new ArrayList<>();
        // The result always gets a list, which is empty when this language version has no CTAs.
        if (this.contentLang().CTAs != null && !this.contentLang().CTAs.isEmpty()) {
            for (CTACallModel cta: this.contentLang().CTAs) {
                ctas.add(cta.objBSKCTACall());
            }
        }
        _tmp.CTAs = ctas;

        ArrayList<BSKContentsDataArrayItem> dataArray = new ArrayList<>();
        // Data items are converted one by one, and the result gets an empty list when there are
        // none.
        if (this.contentLang().dataArray != null && !this.contentLang().dataArray.isEmpty()) {
            for (ContentsDataArrayItem dai: this.contentLang().dataArray) {
                dataArray.add(dai.objBSKContentsDataArrayItem());
            }
        }
        _tmp.dataArray = dataArray;

        _tmp.termsLink = this.contentLang().termsLink;
        _tmp.customURL = this.contentLang().customURL;

        _tmp.themeColor = this.themeColor;

        _tmp.isLoyalty = this.isLoyalty;
        _tmp.loyaltyID = this.loyaltyID;

        _tmp.parentSpotID = this.parentSpotID;
        _tmp.parentSpotType = this.parentSpotType;

        _tmp.user = this.user.objBSKVenue();

        return _tmp;
    }
}
