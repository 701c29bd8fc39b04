/*
 * Keeps visit sessions on Main, one list per spot type: beacon, Wi-Fi, geofence and barcode.
 * addPathPointWithSpots receives the spots currently detected and either extends the last open
 * session of that type or starts a new one. When extending, it closes path points for spots no
 * longer present and adds points for new ones. It closes the session once it has more than ten
 * points, is a barcode scan or is 24 hours old. Every change goes through updateStatsSessions,
 * which trims, stores, saves offline and optionally uploads through APILogic.
 */
package com.jalmetix.jalmetixSDK.sdk.logic;

import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.models.SpotModel;
import com.jalmetix.jalmetixSDK.sdk.models.StatsSessionModel;
import com.jalmetix.jalmetixSDK.sdk.models.StatsSessionPathPointModel;
import com.mustafaferhan.debuglog.DebugLog;

import java.util.ArrayList;
import java.util.Date;

public class StatsLogic {
    
    protected static final String TAG = "StatsLogic";
    
    private static StatsLogic instance = null;
    private StatsLogic() { }
    public static synchronized StatsLogic shared() {
        if (instance == null)
            instance = new StatsLogic();
        return instance;
    }
   
    /**
     * Lists longer than 10 are cut to their last 11 entries in list order; 15 sessions keep
     * indexes 4 to 14. An unknown spotType stores nothing, but the offline save still runs and
     * saveStats still decides the upload.
     */
    public static void updateStatsSessions(int spotType, ArrayList<StatsSessionModel> statsSessions, Boolean saveStats)
    {
        //limit stats
        ArrayList<StatsSessionModel> trimStatsSessionsList = new ArrayList<>();
        if (statsSessions != null && statsSessions.size() > 10) {
            int counter = 0;
            for (StatsSessionModel statsSession : statsSessions) {
                if (counter >= statsSessions.size() - 11)
                    trimStatsSessionsList.add(statsSession);
                counter++;
            }
            // When trimmed, Main stores a new list and the caller's list is left unchanged.
            statsSessions = trimStatsSessionsList;
        }
        
        if (spotType == SpotModel.SPOT_TYPE_BEACON) {
            Main.shared().beaconStatsSessions = statsSessions;
        }
        else if (spotType == SpotModel.SPOT_TYPE_WIFI) {
            Main.shared().wifiStatsSessions = statsSessions;
        }
        else if (spotType == SpotModel.SPOT_TYPE_GEOFENCE) {
            Main.shared().geofenceStatsSessions = statsSessions;
        }
        else if (spotType == SpotModel.SPOT_TYPE_BARCODE) {
            Main.shared().barcodeStatsSessions = statsSessions;
        }
        
        Main.saveOfflineStatsSessions();
        
        if (saveStats)
            APILogic.shared().saveStats();
    }
    
    /**
     * Returns Main's own list for the type, not a copy, so callers that add or remove entries
     * change Main directly; it can be null if Main's field is null. An unknown type yields a fresh
     * empty list that is stored nowhere.
     */
    public static ArrayList<StatsSessionModel> getStatsSessions(int statsPathType)
    {
        ArrayList<StatsSessionModel> statsSessions = new ArrayList<>();
        if (statsPathType == SpotModel.SPOT_TYPE_BEACON) {
            statsSessions = Main.shared().beaconStatsSessions;
        }
        else if (statsPathType == SpotModel.SPOT_TYPE_WIFI) {
            statsSessions = Main.shared().wifiStatsSessions;
        }
        else if (statsPathType == SpotModel.SPOT_TYPE_GEOFENCE) {
            statsSessions = Main.shared().geofenceStatsSessions;
        }
        else if (statsPathType == SpotModel.SPOT_TYPE_BARCODE) {
            statsSessions = Main.shared().barcodeStatsSessions;
        }
        return statsSessions;
    }
    
    /**
     * True only for an open path point (no endDTM) with the same spot ID and type; closed points
     * for the spot do not count.
     */
    public static Boolean isPathPointForSpot(StatsSessionModel statsSessionModel, SpotModel spotModel) {
        Boolean ret = false;
        if (statsSessionModel.sessionPath == null || statsSessionModel.sessionPath.isEmpty())
            return ret;
        for (int i = 0; i < statsSessionModel.sessionPath.size(); i++) {
            StatsSessionPathPointModel pathPointModel = statsSessionModel.sessionPath.get(i);
            if (pathPointModel.spotID == spotModel.ID && pathPointModel.spotType == spotModel.type && pathPointModel.endDTM == null) {
                ret = true;
                break;
            }
        }
        return ret;
    }
    
    /**
     * Returns false without recording when deviceID is missing or not positive, or the list is
     * empty. The session list is chosen by the first spot's type.
     */
    public static Boolean addPathPointWithSpots(ArrayList<SpotModel> spotModels) {

        if (Main.shared() == null)
            return false;
        
        if (Main.shared().deviceID == null || Main.shared().deviceID <= 0) {
            return false;
        }
        
        if (spotModels == null || spotModels.isEmpty())
			return false;
        
        int spotType = spotModels.get(0).type;

        ArrayList<StatsSessionModel> savedSessions = getStatsSessions(spotType);
        if (savedSessions == null)
			savedSessions = new ArrayList<>();
        
        //active session exists
		if (savedSessions.size() > 0 && savedSessions.get(savedSessions.size() - 1) != null && savedSessions.get(savedSessions.size() - 1).endDTM == null) {
			
            //get session
			StatsSessionModel curSession = savedSessions.get(savedSessions.size() - 1);
            if (curSession == null)
				return false;
            // An open session with an empty path records nothing and returns false.
            if (curSession.sessionPath == null || curSession.sessionPath.size() == 0)
				return false;
    
            //close no longer ranged path points
			Boolean pathPointFound;
            // Closes, by index, every path point whose spot is absent from this call. Closing
            // alone leaves sessionChanged false, so it is saved offline but not uploaded.
            for(int j = 0; j < curSession.sessionPath.size(); j++) {
				StatsSessionPathPointModel curPathPoint = curSession.sessionPath.get(j);
				pathPointFound = false;
                for (SpotModel spotModel : spotModels) {
                    if (curPathPoint.spotType == spotModel.type && curPathPoint.spotID == spotModel.ID)
					{
						pathPointFound = true;
						break;
					}
                }
				
				if (!pathPointFound) {
                    DebugLog.i("Closing stats path point => spot not ranged");
					curSession.closePathPoint(j);
				}
            }
    
            Boolean sessionChanged = false;
			Boolean pointAdded = false;
            
            for (SpotModel spotModel : spotModels) {
                // Barcode spots get a new point on every call; other spots get one only when they
                // have no open point.
                if ((spotType == SpotModel.SPOT_TYPE_BARCODE) || !isPathPointForSpot(curSession, spotModel)) {

                    DebugLog.i("Creating new path point => spotID and spotType different");
                    //add new path point
                    StatsSessionPathPointModel newPathPoint = StatsSessionPathPointModel.initWithSpot(spotModel);

                    // Barcode points, and points added once the path already has more than ten
                    // entries, are closed at creation.
                    if (spotType == SpotModel.SPOT_TYPE_BARCODE) {
                        newPathPoint.endDTM = new Date();
                    } else if (curSession.sessionPath.size() > 10) {
                        newPathPoint.endDTM = new Date();
                    }

                    curSession.sessionPath.add(newPathPoint);

                    sessionChanged = true;
                    pointAdded = true;
                } else {
                    DebugLog.i("Spot same => not registering stats");
                }
            }
			
			//close session
			long sessionTimeMs = curSession.startDTM.getTime();
			long currentTimeMs = new Date().getTime();
            
            // A closed session makes the next call start a new one; for example, a path that
            // reaches 11 points closes here.
            if (spotType == SpotModel.SPOT_TYPE_BARCODE) {
                curSession.closeSession();
            } else if (curSession.sessionPath.size() > 10) {
                curSession.closeSession();
            } else if ((currentTimeMs - sessionTimeMs) >= 86400000L) { //24 h in ms
                curSession.closeSession();
            }
			
			savedSessions.set(savedSessions.size() - 1, curSession);
            
            //save
            updateStatsSessions(spotType, savedSessions, sessionChanged);
            
			return pointAdded;
        }
		
        //no session / last session is closed
		else {
            DebugLog.i("Creating new stats session => no session or last session closed");
			
			// A new session is always saved and uploaded, and the call returns true.
			StatsSessionModel beaconSession = StatsSessionModel.startWithSpots(spotModels, spotType);
			savedSessions.add(beaconSession);
            
            //save
            updateStatsSessions(spotType, savedSessions, true);
            
			return true;
        }
    }
    
    
    /**
     * Closes the last session, removes it, then saves and uploads the rest; a null or empty list
     * does nothing. Because getStatsSessions returns Main's list, the removal already changes Main
     * before updateStatsSessions stores it.
     */
    public static void closeLastSession(int spotType)
    {
        DebugLog.i(" closing last session");
        
        ArrayList<StatsSessionModel> savedSessions = getStatsSessions(spotType);
        
        if (savedSessions == null || savedSessions.size() <= 0)
            return;

        if (savedSessions.get(savedSessions.size() - 1) != null) {
            savedSessions.get(savedSessions.size() - 1).closeSession();
        }
    
        savedSessions.remove(savedSessions.size() - 1);
    
        updateStatsSessions(spotType, savedSessions, true);
    }
}
