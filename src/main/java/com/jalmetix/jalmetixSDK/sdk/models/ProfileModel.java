/*
 * A user profile with contact fields and an image. The image is resolved from a local file named
 * by an MD5 hash of the device ID, or else downloaded through APILogic. getImageForLocalProfile
 * checks the local file first and otherwise calls loadAssets. The download callback decodes the
 * file and hands the bitmap to setProfileImage, which writes the local copy and points imgFile at
 * it. ageGroupFromBirthDate buckets ages by year difference, and objBSKProfile copies the fields
 * into BSKProfile.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalmetix.jalmetixSDK.BSKProfile;
import com.jalmetix.jalmetixSDK.sdk.core.BSKAppLogic;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.delegates.StaggedFileDelegate;
import com.jalmetix.jalmetixSDK.sdk.logic.APILogic;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.Date;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class ProfileModel implements StaggedFileDelegate {

    @SerializedName("device_id")
    public long deviceID;

    public int gender;
    public Date birthDate;

    public String name;
    public String surname;
    public String email;
    public String phone;
    public String company;
    public String www;

    public String imgPath;
    /**
     * transient, so the local file never goes into JSON.
     */
    public transient File imgFile;

    /**
     * Not copied by objBSKProfile.
     */
    public Boolean pending = false;

    // -----------------------------------------------------------------------------------------------------

    public void loadAssets() {

        // Without an image path nothing is requested and imgFile is left unchanged.
        if (imgPath != null && !imgPath.isEmpty()) {
            APILogic.shared().staggedFile("image", imgPath, "", this);
        }
    }

    // ----------------------------------------------------------------------------------------------------

    @Override
    public void StaggedFile_lqSuccess(String fileTag, File imgFile) {

        return;
    }

    @Override
    public void StaggedFile_hqSuccess(String fileTag, File imgFile) {

        // Only callbacks tagged "image", ignoring case, are handled.
        if (fileTag == null || fileTag.isEmpty() || !fileTag.equalsIgnoreCase("image")) {
            return;
        }
        this.imgFile = imgFile;

        if (this.imgFile != null) {
            // BitmapFactory.decodeFile returns null for an undecodable file. In that case
            // setProfileImage deletes any cached copy and imgFile ends up null.
            this.setProfileImage(BitmapFactory.decodeFile(this.imgFile.getAbsolutePath()));
        }
    }

    // -----------------------------------------------------------------------------------------------------------

    public void getImageForLocalProfile() {

        // The local copy is checked first, so a saved image avoids a download.
        File tmpFile = BSKAppLogic.getLocalStorageFile(getFileNameForProfileImage(this.deviceID));
        if (tmpFile != null && tmpFile.exists()) {
            this.imgFile = tmpFile;
        } else if (this.imgPath != null && !this.imgPath.equalsIgnoreCase("")) {
            // imgFile is not changed here; StaggedFile_hqSuccess sets it when the download reports
            // back.
            this.loadAssets();
        } else {
            this.imgFile = null;
        }
    }

    // -------------------------------------------------------------------------------------------------------------

    public static String getFileNameForProfileImage(long deviceID) {

        // The name depends only on the device ID, so one device always maps to the same file.
        String tmpFileName = "deviceID_" + deviceID + "_profile_photo_image";
        // Hex.encodeHex yields 32 lowercase hex characters for the 16-byte MD5 digest.
        String fileName = new String(Hex.encodeHex(DigestUtils.md5(tmpFileName)));

        return fileName;
    }

    // -------------------------------------------------------------------------------------------------------------------

    public void setProfileImage(Bitmap bitmap) {

        if (bitmap != null) {
            // Overwrites any earlier cached image for this device.
            File tempFile = BSKAppLogic.getLocalStorageFile(getFileNameForProfileImage(deviceID));

            Base.saveBitmapToFile(bitmap, tempFile.getAbsolutePath());
            this.imgFile = tempFile;

        } else {
            // A null bitmap clears the image: the cached file is deleted if it exists, and imgFile
            // becomes null either way.
            File tmpFile = BSKAppLogic.getLocalStorageFile(getFileNameForProfileImage(this.deviceID));
            this.imgFile = (tmpFile != null && tmpFile.exists()) ? tmpFile : null;

            if (this.imgFile != null) {
                this.imgFile.delete();
                this.imgFile = null;
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------------------------

    public static int ageGroupFromBirthDate(Date birthDate) {

        // Returns 0 when no birth date is given.
        int answer = 0;
        if (birthDate != null) {

            int currentYear = Base.getYear(new Date());
            int birthYear = Base.getYear(birthDate);

            // Only calendar years are compared, so someone born in December counts a year older
            // all year.
            int difference = currentYear - birthYear;

            // Upper bounds, exclusive, for groups 1 to 5. For example, a difference of 25 fails 12
            // and 20 and passes 30, giving group 3; a difference of 11 gives group 1.
            int[] conditions = {12, 20, 30, 56, 66};

            int ageGroup;

            ageGroup = 1;
            Boolean allFailed = true;
            for (int c : conditions) {
                if (difference < c) {
                    allFailed = false;
                    break;
                }
                ageGroup++;
            }
            // A difference of 66 or more fails every bound and returns 0, the same as a missing
            // birth date.
            if (!allFailed) {
                answer = ageGroup;
            }
        }

        return answer;
    }

    // ----------------------------------------------------------------------------------------------------------------------

    public BSKProfile objBSKProfile() {

        // pending is not exported.
        BSKProfile profile = new BSKProfile();

        profile.deviceID = this.deviceID;
        profile.gender = this.gender;
        profile.birthDate = this.birthDate;
        profile.name = this.name;
        profile.surname = this.surname;
        profile.email = this.email;
        profile.phone = this.phone;
        profile.company = this.company;
        profile.www = this.www;

        profile.imgPath = this.imgPath;
        profile.imgFile = this.imgFile;

        return profile;
    }

    // ----------------------------------------------------------------------------------------------------------------------

}
