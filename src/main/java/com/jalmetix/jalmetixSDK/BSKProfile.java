/*
 * Data holder for a user profile: contact details, gender code, birth date, photo path and file,
 * device ID, company and website.
 */
package com.jalmetix.jalmetixSDK;

import java.io.File;
import java.util.Date;

public class BSKProfile
{
    public String name;
    public String surname;
    public String email;
    public String phone;
    public int gender;
    public Date birthDate;
    public String imgPath;
    public File imgFile;
    public long deviceID;
    public String company;
    public String www;
}
