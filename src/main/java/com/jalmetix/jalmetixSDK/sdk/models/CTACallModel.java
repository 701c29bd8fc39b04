/*
 * Pairs a CTA action with a type and a style map, and forwards asset loading to that action. It
 * acts as the action's delegate. When the action finishes, it reports type 2 to its own delegate,
 * which ContentModel.LoadAssets_end treats as a finished CTA step.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import com.jalmetix.jalmetixSDK.BSKCTACall;
import com.jalmetix.jalmetixSDK.sdk.delegates.LoadAssetsDelegate;
import com.jalmetix.jalmetixSDK.sdk.delegates.StaggedFileDelegate;

import java.io.File;
import java.util.Map;

public class CTACallModel implements LoadAssetsDelegate, StaggedFileDelegate {

    public int type;
    public CTAActionModel action;
    public Map<String, String> style;

    private transient LoadAssetsDelegate __delegate;

    public CTACallModel() {
    }

    public void loadAssets(LoadAssetsDelegate __delegate) {
        this.__delegate = __delegate;
        // action must be non-null. Completion comes back through LoadAssets_end below.
        this.action.loadAssets(this);
    }

    /**
     * The type reported by the action is ignored, and 2 is always passed on.
     */
    @Override
    public void LoadAssets_end(long _type) {
        if (this.__delegate != null)
            this.__delegate.LoadAssets_end(2);
    }

    @Override
    public void StaggedFile_lqSuccess(String _tag, File _fileObj) {

    }

    @Override
    public void StaggedFile_hqSuccess(String _tag, File _fileObj) {

    }

    /**
     * The action is converted through objBSKCTAAction, while the same style map object is handed
     * over.
     */
    public BSKCTACall objBSKCTACall() {
        BSKCTACall _tmp = new BSKCTACall();

        _tmp.type = this.type;
        _tmp.action = this.action.objBSKCTAAction();
        _tmp.style = this.style;

        return _tmp;
    }
}
