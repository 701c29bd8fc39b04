/*
 * Shows a QR-only camera scanner inside a flow item screen when the barcode module is present, and
 * passes each decoded text to BarcodesLogic. onCreateView builds a ZXing scanner view whose square
 * viewfinder also sizes an overlay image. onResume registers this fragment with FlowLogic and
 * either starts the camera or asks for camera permission, and onPause stops the camera again. The
 * _permissionsPending flag keeps onResume from issuing a second request while a permission dialog
 * or settings prompt is still open. A code BarcodesLogic does not handle shows a toast and resumes
 * the preview after half a second.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.R;
import com.jalmetix.jalmetixSDK.sdk.activities.BSKMainActivity;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.delegates.ListDelegate;
import com.jalmetix.jalmetixSDK.sdk.logic.BarcodesLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.mustafaferhan.debuglog.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;

import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.core.ViewFinderView;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class BarcodeScanFragment extends FlowItemBaseFragment implements ListDelegate, ZXingScannerView.ResultHandler {

    /**
     * Camera is the only permission involved; this same array is checked in onResume and handed to
     * the system request.
     */
    private String[] CAMERA_PERMISSIONS = {
            Manifest.permission.CAMERA
    };
    /**
     * Request code matched in onRequestPermissionsResult; results with any other code are ignored
     * there.
     */
    public static final int REQUEST_ID_CAMERA_PERMISSIONS = 1;

    /**
     * Root view; it stays null when the barcode module is absent, and the viewfinder checks it
     * before sizing the overlay.
     */
    public View _fragmentView;
    private RelativeLayout _loadingView;
    /**
     * Set when a request starts and cleared when a result or the settings dialog ends it; while it
     * is true, onResume asks no more. It also stays true when the SDK host delegate cancels or
     * takes over the request, so later resumes do not ask again.
     */
    private Boolean _permissionsPending = false;

    /**
     * Built only in onCreateView, so it is null without the barcode module; onPause and the
     * permission result check for that.
     */
    private ZXingScannerView mScannerView;

    // -------------------------------------------- Lifecycle -------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Without the barcode module no view is inflated and no view is returned.
        // onResume returns early under the same check.
        if (Main.hasModule("barcode") == false) {
            return null;
        }

        // Inflated without attaching, since the fragment manager adds the returned view to
        // container itself.
        _fragmentView = inflater.inflate(R.layout.barcode_scan, container, false);
        _loadingView = (RelativeLayout) _fragmentView.findViewById(R.id.loadingView);

        TextView loadingLabelTV = (TextView) _fragmentView.findViewById(R.id.loadingLabel);
        loadingLabelTV.setTypeface(Main.font_Regular);
        loadingLabelTV.setTextSize(16.0f);

        TextView headerTitleTV = (TextView) _fragmentView.findViewById(R.id.headerTitle);
        headerTitleTV.setTypeface(Main.font_Semibold);

        // scanner view
        ViewGroup scannerHolderFrame = (ViewGroup)_fragmentView.findViewById(R.id.scanner_frame);

        // scanner view init
        mScannerView = new ZXingScannerView(getActivity()) {
            // Swaps the library's viewfinder for CustomViewFinderView, whose framing rect drives
            // the overlay image size.
            @Override
            protected IViewFinder createViewFinderView(Context context) {
                return new CustomViewFinderView(context);
            }
        };
        // Added to the holder frame here, but the camera only starts in onResume or after
        // permission is granted.
        scannerHolderFrame.addView(mScannerView);


        if (mScannerView != null) {
            mScannerView.setResultHandler(BarcodeScanFragment.this); // Register ourselves as a handler for scan results.
            // Limits decoding to QR codes, so other barcode formats never reach handleResult.
            mScannerView.setFormats(Arrays.asList(BarcodeFormat.QR_CODE));
        }

        return _fragmentView;
    }

    @Override
    public void handleResult(Result result) {

        // Raw decoded text; BarcodesLogic alone decides whether it maps to anything.
        String resultText = result.getText();

        // handle barcode
        Boolean handled = BarcodesLogic.shared().didDetermineBarcode(resultText);

        // A handled code does not resume the preview here; only an unhandled one gets the
        // not-found toast and a restart of scanning.
        if (!handled) {
            Toast.makeText(getActivity(), Base.localizedString("barcode_scan_notfound"), Toast.LENGTH_SHORT).show();
            // Resumes after 500 ms on this thread's looper; resuming at once would let a code
            // still in frame be read and toasted again straight away.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScannerView.resumeCameraPreview(BarcodeScanFragment.this);
                }
            }, 500);
        }

    }



    /**
     * Square viewfinder whose onDraw does not call the library's drawing; it only copies the
     * framing rect size onto the barcode_scanner_overlay image.
     */
    private class CustomViewFinderView extends ViewFinderView {
        public CustomViewFinderView(Context context) {
            super(context);
            init();
        }

        public CustomViewFinderView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        private void init() {
            setSquareViewFinder(true);
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Without a framing rect there is no size to copy, so the draw is skipped.
            if (getFramingRect() == null) {
                return;
            }

            Rect rect = getFramingRect();


            if (_fragmentView != null) {

                ImageView barcodeScannerOverlay = (ImageView) _fragmentView.findViewById(R.id.barcode_scanner_overlay);
                if (barcodeScannerOverlay != null) {
                    // The overlay takes the rect's width and height; a 600 by 600 pixel framing
                    // rect makes the overlay 600 by 600, so it matches the scan square.
                    ViewGroup.LayoutParams params = barcodeScannerOverlay.getLayoutParams();
                    params.width = rect.width();
                    params.height = rect.height();
                    barcodeScannerOverlay.setLayoutParams( params );
                    barcodeScannerOverlay.requestLayout();
                }

            }
        }
    }


    // -------- Lifecycle

    @Override
    public void onResume() {
        // Without the module onCreateView built nothing, so only the superclass resume runs and
        // nothing is registered with FlowLogic.
        if (Main.hasModule("barcode") == false) {
            super.onResume();
            return;
        }

        // Set before super.onResume runs, so the superclass resume already finds the list screen
        // as current in the shared FlowLogic.
        FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_LIST);

        super.onResume();

        // Registered on every resume, so a later segueToContent through FlowLogic.listDelegate
        // reaches this fragment.
        FlowLogic.shared().flowItemFragmentDelegate = this;
        FlowLogic.shared().listDelegate = this;

        // Without permission, ask only if no request is pending; with it, start the preview that
        // onPause stopped.
        if (Base.hasPermissions(CAMERA_PERMISSIONS) == false) {
            if (_permissionsPending == false) {
                requestPermissions();
            }
        }
        else {
            if (mScannerView != null) {
                mScannerView.startCamera();
            }
        }

    }



    /**
     * Marks the request pending first, so the flag is set even when the host delegate cancels the
     * request below.
     */
    private void requestPermissions() {

        _permissionsPending = true;

        // In SDK builds that implement BSK_ShouldBreakCameraPermissionRequest, a true answer skips
        // the system request.
        if (WLSConfig.BSKIS_SDK == true && Main.hasBSKDelegateMethod("BSK_ShouldBreakCameraPermissionRequest")) {
            if (JalmetixSDK.shared().delegate.BSK_ShouldBreakCameraPermissionRequest()) {
                // dont start permission request
                return;
            }
        }

        // Calls the Fragment overload with the array and code 1, not this no-argument method; the
        // answer arrives in onRequestPermissionsResult.
        requestPermissions(CAMERA_PERMISSIONS, REQUEST_ID_CAMERA_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        if (permsRequestCode == REQUEST_ID_CAMERA_PERMISSIONS) {

            DebugLog.d("CAMERA Permission denied");

            // Only an explicit denial of the single camera permission lands here; a grant or an
            // empty result goes to the else branch.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED ) {
                // True when the user declined without choosing never-ask-again, so the request
                // repeats at once; false after a permanent denial.
                if (shouldShowRequestPermissionRationale(permissions[0])) {
                    // camera permission was not completely denied,
                    // ask again
                    DebugLog.d("CAMERA Permission denied - rationale");
                    requestPermissions();

                } else {

                    DebugLog.d("CAMERA Permission denied - not rationale");

                    // In SDK builds with this delegate method, the host decides how to prompt, and
                    // _permissionsPending stays true afterwards.
                    if (WLSConfig.BSKIS_SDK == true && Main.hasBSKDelegateMethod("BSK_ShouldPromptForCameraPermissionRationale")) {

                        JalmetixSDK.shared().delegate.BSK_ShouldPromptForCameraPermissionRationale();
                    }
                    else {
                        // camera permission was permanently denied by the user:
                        // prompt popup to open app settings
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                        // After a permanent denial, the app settings page is the only place the
                        // camera permission can be granted again, so the dialog leads there.
                        alertBuilder.setTitle(getResources().getText(R.string.camera_permission_title));
                        alertBuilder.setMessage(getResources().getText(R.string.camera_permission_subtitle));
                        alertBuilder.setPositiveButton(R.string.PROMPT_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Cleared before leaving for settings, so onResume checks the
                                // permission afresh when the user comes back.
                                _permissionsPending = false;

                                // open app settings
                                Base.openPhoneAppSettings(getActivity());

                            }
                        });
                        // Runs on every dismissal, including the one after OK, so the flag is
                        // cleared either way and, outside SDK mode, the sidebar toggles; the cast
                        // expects mainActivityDelegate to be a BSKMainActivity.
                        alertBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {

                                _permissionsPending = false;

                                // go back - toggle the sidebar
                                if (WLSConfig.BSKIS_SDK == false) {
                                    ((BSKMainActivity) FlowLogic.shared().mainActivityDelegate).sidebarToggle();
                                }

                            }
                        });
                        alertBuilder.show();
                    }

                }

            } else {
                // Permission granted, or the request was interrupted and the results are empty.
                // Either way no request is pending, so onResume may ask again. Only a grant starts
                // the preview that onResume skipped.
                _permissionsPending = false;
                // camera allowed
                if (grantResults.length > 0 && mScannerView != null) {
                    mScannerView.startCamera();
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private ArrayList<View> getAllChildren(View v) {

        if (!(v instanceof ViewGroup)) {
            ArrayList<View> viewArrayList = new ArrayList<View>();
            viewArrayList.add(v);
            return viewArrayList;
        }

        ArrayList<View> result = new ArrayList<View>();

        ViewGroup vg = (ViewGroup) v;
        for (int i = 0; i < vg.getChildCount(); i++) {

            View child = vg.getChildAt(i);

            ArrayList<View> viewArrayList = new ArrayList<View>();
            viewArrayList.add(v);
            viewArrayList.addAll(getAllChildren(child));

            result.addAll(viewArrayList);
        }
        return result;
    }

    @Override
    public void onPause() {
        // The camera is released on every pause and restarted in onResume, so it is held only
        // while the scanner is in the foreground.
        super.onPause();
        if (mScannerView != null) {
            mScannerView.stopCamera();
        }
    }

    // ---- Lifecycle ----

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    // ---- ListDelegate

    @Override
    public void segueToContent() {
        // Outside SDK mode the main activity moves on to content; in SDK mode this call does
        // nothing.
        if (WLSConfig.BSKIS_SDK == false) {
            FlowLogic.shared().mainActivityDelegate.segueToContent();
        }
    }
}
