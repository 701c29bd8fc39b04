package com.jalmetix.jalmetixSDK.sdk.components;

import androidx.core.content.FileProvider;

/**
 * Subclasses FileProvider unchanged, adding no behaviour of its own.
 */
public class ExtendedFileProvider extends FileProvider {
}
