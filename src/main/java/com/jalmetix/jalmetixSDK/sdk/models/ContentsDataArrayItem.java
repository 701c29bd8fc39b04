/*
 * Holds one content data entry (event, image path, answer and target spot) and fetches its image
 * through APILogic's staggered file download, reporting completion to a LoadAssetsDelegate.
 * loadAssets stores the delegate first and then does one of two things. It either starts the
 * download, whose high-quality callback sets imgFile and signals the delegate, or it signals the
 * delegate at once when there is no image path. objBSKContentsDataArrayItem copies the fields into
 * the public BSK type.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import com.jalmetix.jalmetixSDK.BSKContentsDataArrayItem;
import com.jalmetix.jalmetixSDK.sdk.delegates.LoadAssetsDelegate;
import com.jalmetix.jalmetixSDK.sdk.delegates.StaggedFileDelegate;
import com.jalmetix.jalmetixSDK.sdk.logic.APILogic;

import java.io.File;

public class ContentsDataArrayItem implements StaggedFileDelegate {

    public EventModel event;

    public String imgPath;
    public File imgFile;

    public String answer;

    public SpotModel targetCampaignSpot;

    /**
     * Marked transient, so Java serialization and Gson by default leave it out.
     */
    private transient LoadAssetsDelegate __delegate;

    // ----------------------------------------------------------------------------

    public void loadAssets(LoadAssetsDelegate delegate) {

        __delegate = delegate;
        boolean delegateExpected = false;
        if(this.imgPath != null && !this.imgPath.isEmpty()) {
            APILogic.shared().staggedFile("", this.imgPath, "", this);
            delegateExpected = true;
        }
        // With no download started, no callback will come, so completion is signalled here with
        // the same value as StaggedFile_hqSuccess.
        if(!delegateExpected && this.__delegate != null) {
            this.__delegate.LoadAssets_end(1);
        }

    }

    // ----------------------------------------------------------------------------

    @Override
    public void StaggedFile_lqSuccess(String fileTag, File imgFile) {

    }

    @Override
    public void StaggedFile_hqSuccess(String fileTag, File imgFile) {

        // The file tag is not checked here, because loadAssets passes an empty tag.
        this.imgFile = imgFile;
        if(this.__delegate != null) {
            this.__delegate.LoadAssets_end(1);
        }
    }

    // ------------------------------------------------------------------------------------------------

    public BSKContentsDataArrayItem objBSKContentsDataArrayItem() {

        BSKContentsDataArrayItem item = new BSKContentsDataArrayItem();

        // Requires event to be set, since it is dereferenced, unlike the other copied fields.
        item.event = this.event.objBSKEvent();

        item.imgPath = this.imgPath;
        item.imgFile = this.imgFile;

        item.answer = this.answer;

        return item;
    }

    // ------------------------------------------------------------------------------------------------

}
