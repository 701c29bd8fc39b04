/*
 * Callbacks passing a file's URL and local File in low- and high-quality variants.
 */
package com.jalmetix.jalmetixSDK.sdk.delegates;

import java.io.File;

public interface StaggedFileDelegate {
    void StaggedFile_lqSuccess(String fileURL, File filePath);
    void StaggedFile_hqSuccess(String fileURL, File filePath);
}
