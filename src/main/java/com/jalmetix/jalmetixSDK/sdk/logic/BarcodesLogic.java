/*
 * Handles a scanned code. The code is matched without regard to case against Main's cached barcode
 * list. If it is found and the barcode module is enabled, a loading toast appears and the campaign
 * content for that barcode is resolved and shown. barcodeRanged informs the SDK delegate, resets
 * the content's trigger fields, adds it to the contents list, records stats when analytics are on,
 * and shows it at high priority.
 */
package com.jalmetix.jalmetixSDK.sdk.logic;

import android.widget.Toast;

import com.jalmetix.jalmetixSDK.BSKBarcode;
import com.jalmetix.jalmetixSDK.BSKContent;
import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.sdk.core.BSKAppLogic;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.models.BarcodeModel;
import com.jalmetix.jalmetixSDK.sdk.models.CurrentProcessModel;
import com.jalmetix.jalmetixSDK.sdk.models.SpotModel;
import com.mustafaferhan.debuglog.DebugLog;

import java.util.ArrayList;

public class BarcodesLogic {
    //region Singleton
    private static BarcodesLogic instance = null;

    private BarcodesLogic() {
    }

    public static synchronized BarcodesLogic shared() {
        if (instance == null) {
            instance = new BarcodesLogic();
        }

        return instance;
    }
    //endregion

    private static final String TAG = "BarcodesLogic";


    /**
     * A linear scan returns the first match regardless of case, or null when the list is missing
     * or has no match.
     */
    private BarcodeModel _getBarcode(String code) {
        if (Main.shared().dbBarcodes == null) return null;

        BarcodeModel foundBarcode = null;
        for (BarcodeModel barcode : Main.shared().dbBarcodes) {
            if (barcode.code.equalsIgnoreCase(code)) {
                foundBarcode = barcode;
                break;
            }
        }

        return foundBarcode;
    }

    /**
     * Returns false with no UI when the code is unknown or the barcode module is off. The lookup
     * runs first, so the module check happens only for known codes.
     */
    public Boolean didDetermineBarcode(String code) {
        BarcodeModel barcode = _getBarcode(code);

        if (barcode == null) return false;
        if (!Main.hasModule("barcode")) return false;

        Toast.makeText(BSKAppLogic.getContext(), Base.localizedString("barcode_scan_loading"), Toast.LENGTH_LONG).show();

        barcodeRanged(barcode);

        return true;
    }



    private Boolean barcodeRanged(BarcodeModel barcode) {
        CurrentProcessModel cp = ContentLogic.shared().getProcessForCampaignWithSpot(new SpotModel(barcode));

        // Without a process or content, nothing is shown and false is returned;
        // didDetermineBarcode still returns true in that case.
        if (cp != null && cp.content != null) {
            DebugLog.i("Determined content: " + cp.content.contentLang());

            if (WLSConfig.BSKIS_SDK) {
                // The delegate is called only in SDK mode and only when it implements the method
                // with these parameter types.
                if (Main.hasBSKDelegateMethod("BSK_RangedBarcodeWithContent", BSKBarcode.class, BSKContent.class)) {
                    JalmetixSDK.shared().delegate.BSK_RangedBarcodeWithContent(barcode.objBSKBarcode(), cp.content.objBSKContent());
                }
            }

            // Trigger counters and beacon and geofence flags are reset before the content is
            // listed and shown.
            cp.content.triggerTCPPV = 0;
            cp.content.triggerProximity = 0;
            cp.content.isBeaconTriggered = false;
            cp.content.isGeofenceTriggered = false;

            ContentsListLogic.addItemWithContent(cp.content, ContentsListLogic.NOTIFY_NORMAL);

            if (Main.shared().collectAnalytics) {
                ArrayList<SpotModel> arr = new ArrayList<SpotModel>();
                arr.add(new SpotModel(barcode));
                StatsLogic.addPathPointWithSpots(arr);

                if (Main.hasModule("ds") || Main.hasModule("retargeting")) {

                    // -1 is sent as the loyalty id when the process has no loyalty record.
                    APILogic.shared().saveRefreshStats(new SpotModel(barcode), cp.content.ID, (cp.loyalty != null ? cp.loyalty.ID : -1L ));
                }
            }

            // The current screen is set to preview before showUserContent runs.
            FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_PREVIEW);

            ContentLogic.shared().showUserContent(cp, true, ContentLogic.CONTENT_PRIORITY_HIGH, true);

            return true;
        } else {
            DebugLog.i("NULL CONTENT");
        }

        return false;
    }
}
