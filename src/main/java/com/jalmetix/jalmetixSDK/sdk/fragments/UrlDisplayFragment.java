/*
 * Shows the URL held in Main.shared().urlToDisplay in a WebView, with a loading bar and two
 * bottom-bar items whose visibility follows the WebView's history after each page load. A web
 * page's file inputs are answered by launching the camera to a timestamped JPEG under external
 * storage. onActivityResult then registers that file with MediaStore and hands its URI to
 * whichever callback is waiting. On each resume the fragment registers itself as FlowLogic's
 * flowItemFragmentDelegate, so refreshPage, backPage and forthPage drive the WebView.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.jalmetix.jalmetixSDK.R;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.mustafaferhan.debuglog.DebugLog;

import java.io.File;

public class UrlDisplayFragment extends FlowItemBaseFragment {
    protected static final String TAG = "UrlDisplayFragment";
    /**
     * Root view from onCreateView. The file chooser callbacks read resources through it.
     */
    public View _view = null;

    private WebView webView;
    ImageButton _backHistoryBtn;
    ImageButton _forwardHistoryBtn;

    public static UrlDisplayFragment newInstance() {
        return new UrlDisplayFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        _view = inflater.inflate(R.layout.url_display, container, false);
        // Captured by the WebViewClient below. Null checks there allow a layout without a loading
        // bar.
        final ProgressBar loadingBar = _view.findViewById(R.id.loadingBar);
        final Activity activity = getActivity();

        webView = (WebView) _view.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(false);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
        webView.setScrollbarFadingEnabled(false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setSupportZoom(true);

        webView.setWebChromeClient(new WebChromeClient() {
            // Both of these overloads ignore the accept type and capture hints and pass straight
            // to the one-argument form.
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                openFileChooser(valueCallback);
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
                openFileChooser(valueCallback);
            }

            // Stores the single-URI callback, then always starts the camera; it never offers a
            // gallery pick.
            public void openFileChooser(ValueCallback<Uri> valueCallback) {
                mUploadMessage = valueCallback;

                // Take a photo with the camera into the app's image folder
                File imageStorageDir = new File(Environment.getExternalStorageDirectory(), _view.getResources().getString(R.string.BSK_app_name));
                if (!imageStorageDir.exists()) {
                    imageStorageDir.mkdirs();
                }

                // A time of 123456 ms gives "<external storage>/<app name>/IMG_123456.jpg". The
                // same field holds this path until the result arrives.
                filePath = imageStorageDir + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg";

                File file = new File(filePath);

                DebugLog.i("onActivity: file: " + file.getAbsolutePath());
                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                // CAPTURE_RESULTCODE equals FILECHOOSER_RESULTCODE (2888), so this result is
                // handled by the first branch of onActivityResult.
                startActivityForResult(captureIntent, CAPTURE_RESULTCODE);

            }

            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                // Stores the array callback. Returning true tells the WebView that the result will
                // come through this callback.
                mUploadMessage5 = filePathCallback;

                // Take a photo with the camera into the app's image folder
                File imageStorageDir = new File(Environment.getExternalStorageDirectory(), _view.getResources().getString(R.string.BSK_app_name));
                if (!imageStorageDir.exists()) {
                    imageStorageDir.mkdirs();
                }

                filePath = imageStorageDir + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg";

                File file = new File(filePath);

                DebugLog.i("onActivity: file: " + file.getAbsolutePath());
                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, getString(R.string.BSK_FILE_PROVIDER_AUTH), file));
                startActivityForResult(captureIntent, CAPTURE_RESULTCODE_5);

                return true;
            }

        });


        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // Show error message to user
                Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (loadingBar != null) {
                    loadingBar.setVisibility(View.INVISIBLE);
                }

                // Called with false to show and true to hide. The item with action ID -7 is shown
                // only while canGoBack is true, and -8 follows canGoForward.
                if (webView.canGoBack()) {
                    if (FlowLogic.shared().bottomBarFragmentDelegate != null) {
                        FlowLogic.shared().bottomBarFragmentDelegate.hideMenuItemByActionId(-7, false);
                    }
                } else {
                    if (FlowLogic.shared().bottomBarFragmentDelegate != null) {
                        FlowLogic.shared().bottomBarFragmentDelegate.hideMenuItemByActionId(-7, true);
                    }
                }

                if (webView.canGoForward()) {
                    if (FlowLogic.shared().bottomBarFragmentDelegate != null) {
                        FlowLogic.shared().bottomBarFragmentDelegate.hideMenuItemByActionId(-8, false);
                    }
                } else {
                    if (FlowLogic.shared().bottomBarFragmentDelegate != null) {
                        FlowLogic.shared().bottomBarFragmentDelegate.hideMenuItemByActionId(-8, true);
                    }
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (loadingBar != null) {
                    loadingBar.setVisibility(View.VISIBLE);
                }
            }

        });
        // With no URL set the WebView stays blank.
        if (Main.shared().urlToDisplay != null) {
            webView.loadUrl(Main.shared().urlToDisplay);
        }

        // Both history items start hidden and only appear after a page finishes with back or
        // forward history available.
        if (FlowLogic.shared().bottomBarFragmentDelegate != null) {
            FlowLogic.shared().bottomBarFragmentDelegate.hideMenuItemByActionId(-7, true);
            FlowLogic.shared().bottomBarFragmentDelegate.hideMenuItemByActionId(-8, true);
        }

        return _view;
    }

    /**
     * Path of the latest camera target, shared by both chooser paths and read by onActivityResult.
     * A new chooser request overwrites it.
     */
    private String filePath;
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadMessage5;
    private Uri mCapturedImageURI = null;
    /**
     * Codes 2888 route to the single-URI callback and 2889 to the array callback.
     */
    private final static int FILECHOOSER_RESULTCODE = 2888;
    private final static int CAPTURE_RESULTCODE = 2888;

    private final static int CAPTURE_RESULTCODE_5 = 2889;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        DebugLog.i("LOG: before onActivityResult: " + requestCode + " : " + resultCode);

        if (requestCode == FILECHOOSER_RESULTCODE) {
            // A result counts as a success if the camera reported RESULT_OK or the target file
            // exists on disk, even when the result code is not OK.
            if (mUploadMessage != null && (resultCode == Activity.RESULT_OK || new File(filePath).exists())) {
                DebugLog.i("LOG: onActivityResult: ");
                ContentValues values = new ContentValues();
                // The photo is registered in MediaStore by its file path, and the inserted row's
                // URI is what the page receives.
                values.put(MediaStore.Images.Media.DATA, filePath);

                Uri photoURI = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                mUploadMessage.onReceiveValue(photoURI);
            } else if (mUploadMessage != null) {
                // A null value tells the WebView the pick was cancelled.
                mUploadMessage.onReceiveValue(null);
            }
            // Cleared after every result so a later request never reuses a callback that has
            // already been answered.
            mUploadMessage = null;
        } else if (requestCode == CAPTURE_RESULTCODE_5) {
            if (mUploadMessage5 != null && (resultCode == Activity.RESULT_OK || new File(filePath).exists())) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);

                Uri photoURI = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // The array callback receives the single photo URI wrapped in a one-element array.
                mUploadMessage5.onReceiveValue(new Uri[]{photoURI});
            } else if (mUploadMessage5 != null) {
                mUploadMessage5.onReceiveValue(null);
            }

            mUploadMessage5 = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opening this screen marks the sidebar as closed in the shared state.
        Main.shared().isSidebarOpen = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sets FlowLogic's flowItemFragmentDelegate, a separate field from the
        // currentFragmentDelegate set in the base onCreate. Doing it on each resume makes this
        // fragment the target again after another screen took over.
        FlowLogic.shared().flowItemFragmentDelegate = this;
        // A 0_4 content shows here, so resuming finishes its content switch.
        FlowLogic.shared().isContentSwitching = false;
    }

    //<editor-fold desc="FlowItemFragmentDelegate">
    public void refreshPage() {
        // webView is null until onCreateView has run, so all three navigation actions do nothing
        // before then.
        if (webView != null) {
            webView.reload();
        }
    }

    public void backPage() {
        if (webView != null) {
            // Back and forward only move when the history allows it; otherwise the call does
            // nothing.
            if (webView.canGoBack()) {
                webView.goBack();
            }
        }
    }

    public void forthPage() {
        if (webView != null) {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        }
    }

    public void close() {

    }
    //</editor-fold>
}
