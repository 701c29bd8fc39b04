/*
 * Describes a call-to-action action and fetches any file it needs before reporting that loading
 * has finished. loadAssets stores the caller's delegate. For type 2 it asks APILogic to fetch the
 * file named by the first param and finishes only when the high-quality callback arrives. For
 * every other type it finishes at once. In both cases the delegate receives 0 as the type.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import com.jalmetix.jalmetixSDK.BSKCTAAction;
import com.jalmetix.jalmetixSDK.sdk.delegates.LoadAssetsDelegate;
import com.jalmetix.jalmetixSDK.sdk.delegates.StaggedFileDelegate;
import com.jalmetix.jalmetixSDK.sdk.logic.APILogic;

import java.io.File;
import java.util.List;

public class CTAActionModel implements StaggedFileDelegate {

    public String eventName;
    public List<String> params;
    public int type;


    /**
     * Transient, so Gson neither reads nor writes it. It is set by loadAssets and used later by
     * the high-quality callback.
     */
    private transient LoadAssetsDelegate __delegate;
    public transient File assetFile;
    public int assetID;

    public CTAActionModel() {
    }

    public void loadAssets(LoadAssetsDelegate __delegate) {
        this.__delegate = __delegate;
        boolean __tmp = false;

        // Only type 2 needs a file. params must be non-null and non-empty here, because its first
        // element names the file.
        if (this.type == 2) {
            __tmp = true;
            APILogic.shared().staggedFile("", this.params.get(0), "", this);
        }

        // __tmp prevents an immediate report while a fetch is pending. In that case completion
        // comes from StaggedFile_hqSuccess instead.
        if (!__tmp && this.__delegate != null) {
            this.__delegate.LoadAssets_end(0);
        }
    }

    /**
     * Low-quality results are ignored. Only the high-quality file completes loading.
     */
    @Override
    public void StaggedFile_lqSuccess(String _tag, File _fileObj) {

    }

    @Override
    public void StaggedFile_hqSuccess(String _tag, File _fileObj) {
        this.assetFile = _fileObj;
        if (this.__delegate != null)
            this.__delegate.LoadAssets_end(0);
    }

    /**
     * assetFile stays null unless the high-quality callback has already run.
     */
    public BSKCTAAction objBSKCTAAction() {
        BSKCTAAction _tmp = new BSKCTAAction();

        _tmp.type = this.type;
        _tmp.params = this.params;
        _tmp.assetFile = this.assetFile;
        _tmp.eventName = this.eventName;

        return _tmp;
    }
}
