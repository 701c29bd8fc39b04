/*
 * Gathers app-wide helpers around a lazily created singleton: building and posting notifications,
 * loading images into views through Picasso, key/value storage in SharedPreferences, byte and file
 * writing, unit conversions and time-of-day arithmetic. Most methods are static and reach the
 * application context through BSKAppLogic.getContext(), so that context must be available before
 * they are called. The singleton instance holds the mutable state: the counter used for
 * notification IDs and request codes, the prepared background notification, and the settings file
 * name. When WLSConfig.BSKIS_SDK is set and Main reports that a delegate method exists,
 * notification builders and channels are passed to the JalmetixSDK delegate, and a non-null return
 * replaces the default object.
 */
package com.jalmetix.jalmetixSDK.sdk.core;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.R;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.services.ForegroundServiceNotificationBroadcastReceiver;
import com.mustafaferhan.debuglog.DebugLog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;


/**
 * Singleton holder; the constructor is private, so the only instance is the one handed out by
 * shared().
 */
public class Base {

    private static Base instance;

    private Base() {}

    /**
     * Synchronized so that two threads calling this for the first time cannot each create an
     * instance; every later call returns the same object, which makes notificationID and
     * backgroundNotification process-wide.
     */
    public static synchronized Base shared() {

        if(instance == null){
            instance = new Base();
        }
        return instance;
    }
    /**
     * Name of the SharedPreferences file used by saveLocalSetting and readLocalSetting: the
     * configured app name followed by "_settings".
     */
    private String LSSettingsFile = WLSConfig.BSK_APP_NAME+"_settings";
    /**
     * Channel ID for the content notifications registered in postNotification; it is not final, so
     * assigning it changes the channel that later posts use.
     */
    public static String NOTIFICATION_CHANNEL_ID = "423";
    /**
     * Separate channel ID for the background notification, so that it can have low importance and
     * no sound while content notifications use high importance.
     */
    public static final String SERVICE_NOTIFICATION_CHANNEL_ID = "444";
    /**
     * Filled by createBackgroundNotification and null until that method has run; each run replaces
     * it.
     */
    public Notification backgroundNotification;
    /**
     * Returns false at the first permission that is not granted and true only when every listed
     * one is granted; a null or empty argument yields true.
     */
    public static boolean hasPermissions(String... permissions) {
        if (permissions != null)
        {
            for (String permission : permissions)
            {
                if ((ActivityCompat.checkSelfPermission(BSKAppLogic.getContext(), permission) != PackageManager.PERMISSION_GRANTED))
                    return false;
            }
        }
        return true;
    }

    /**
     * Opens the system details screen for the package reported by Main.getPackageName(), where the
     * user can change that app's permissions.
     */
    public static void openPhoneAppSettings(Activity activity)
    {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", Main.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    /**
     * The name must be a fully qualified class name, because Class.forName resolves it; a failed
     * lookup is only printed.
     */
    public static void startActivityByName(Context context, String activityName)
    {
        Class activityClass = null;
        if (activityName != null)
        {
            try
            {
                activityClass = Class.forName(activityName);
            }
            catch (ClassNotFoundException e)
            {
                e.printStackTrace();
            }
        }
        context.startActivity(new Intent(context, activityClass));
    }
    /**
     * Converts with the current display density and truncates toward zero; for example 16 dp at
     * density 2.0 gives 32 px, and 15 dp at density 1.5 gives 22 px. Same result as dpToPx.
     */
    public static int dp2px(int dp)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, BSKAppLogic.getContext().getResources().getDisplayMetrics());
    }

    /**
     * Posts a notification with the given message that opens the store page of packageName when
     * tapped.
     */
    public static void postAppUpdateNotification(String message, String packageName) {
        // One fixed value serves as both request code and notification ID, so a new call replaces
        // the previous update notification instead of adding a second one.
        final int NOTIFY_CODE = 999999;

        Notification.Builder notificationBuilder = new Notification.Builder(BSKAppLogic.getContext())
                .setSmallIcon(R.drawable.ic_launcher) // use the application icon
                .setContentTitle(WLSConfig.BSK_APP_NAME)
                .setContentText(message);

        String marketURL;

        // getPackageInfo throws when the store app is absent, so the catch picks the web URL; any
        // exception, not only a missing package, leads to the https link.
        try {
            // get the Google Play Store package
            BSKAppLogic.getContext().getPackageManager().getPackageInfo("com.android.vending", 0);
            marketURL = "market://details?id=" + packageName;
        } catch (Exception e) {
            marketURL = "https://play.google.com/store/apps/details?id=" + packageName;
        }

        Intent notifyIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(marketURL));
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT );

        // Build the pending intent for the notification and open the Google Play Store
        PendingIntent pendingIntent =
                PendingIntent.getActivity(BSKAppLogic.getContext(),
                        NOTIFY_CODE,
                        notifyIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        // FLAG_UPDATE_CURRENT with the same request code makes an existing pending intent take the
        // newest URL instead of keeping the old one.
        notificationBuilder.setContentIntent(pendingIntent);

        // Blue LED, 500 ms on and 500 ms off.
        notificationBuilder.setLights(0xFF0000FF, 500, 500);

        // The first entry of a vibration pattern is the delay before vibrating, so this waits 500
        // ms and then vibrates for 500 ms.
        notificationBuilder.setVibrate(new long[]{500, 500});

        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        NotificationManager notificationManager = (NotificationManager) BSKAppLogic.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFY_CODE, notificationBuilder.build());

    }

    /**
     * Prepares, but does not post, the low-priority notification kept in backgroundNotification;
     * VISIBILITY_SECRET keeps it off the lock screen.
     */
    public static void createBackgroundNotification()
    {
        Notification.Builder builder = new Notification.Builder(BSKAppLogic.getContext())
                .setColor(Color.parseColor("#f6f6f6"))
                .setSmallIcon(R.drawable.ic_stat_notificationicon)
                .setVisibility(Notification.VISIBILITY_SECRET)
                .setContentTitle(BSKAppLogic.getContext().getResources().getText(R.string.foreground_service_notification_title))
                .setPriority(Notification.PRIORITY_LOW)
                .setContentText(BSKAppLogic.getContext().getResources().getText(R.string.foreground_service_notification_text));

        // The delegate may return its own builder; the channel ID and content intent set below are
        // applied afterwards, so they end up on whichever builder is kept.
        if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_WillCreateBackgroundNotificationWithBuilder", Notification.Builder.class))
        {
            Notification.Builder overridden = JalmetixSDK.shared().delegate.BSK_WillCreateBackgroundNotificationWithBuilder(builder);
            if (overridden != null)
            {
                builder = overridden;
            }
        }

        NotificationManager notificationManager = (NotificationManager)BSKAppLogic.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; on earlier versions the builder's priority
        // alone decides how the notification is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel(SERVICE_NOTIFICATION_CHANNEL_ID,
                    BSKAppLogic.getContext().getResources().getText(R.string.BSK_app_name)+" - "+BSKAppLogic.getContext().getResources().getText(R.string.foreground_service_notification_title), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setShowBadge(false);
            // A null sound makes the channel silent.
            notificationChannel.setSound(null, null);

            // The delegate may substitute the channel; the builder then takes the ID of the
            // channel actually registered, so the two stay in step.
            if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_WillCreateBackgroundNotificationChannel", NotificationChannel.class))
            {
                final NotificationChannel overriddenChannel = JalmetixSDK.shared().delegate.BSK_WillCreateBackgroundNotificationChannel(notificationChannel);
                if (overriddenChannel != null)
                {
                    notificationChannel = overriddenChannel;
                }
            }

            builder.setChannelId(notificationChannel.getId());
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Tapping sends a broadcast to ForegroundServiceNotificationBroadcastReceiver instead of
        // opening an activity; request code 1 with FLAG_UPDATE_CURRENT reuses one pending intent
        // across calls.
        Intent notificationIntent = new Intent(BSKAppLogic.getContext(), ForegroundServiceNotificationBroadcastReceiver.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(BSKAppLogic.getContext(), 1, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pIntent);
        Notification notif = builder.build();

        // Stored on the singleton for whoever later shows it; each call overwrites the previous
        // notification.
        Base.shared().backgroundNotification = notif;
    }
    //Post notification with optional image, id for tracking, loyality points, and a url if it came from the web
    public static int postNotification(String message, File photoFile, Boolean isLoyalty, long contentsID, Boolean isBeacon, Boolean isGeofence, String openURL)
    {
        // Each post uses a new ID from the singleton counter, so notifications stack instead of
        // replacing one another, and that ID is returned so the caller can track the post.
        Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Notification.Builder builder = new Notification.Builder(BSKAppLogic.getContext())
                .setPriority(Notification.PRIORITY_MAX)
        .setDefaults(Notification.DEFAULT_VIBRATE)
        .setSmallIcon(R.drawable.ic_stat_notificationicon).setContentTitle(WLSConfig.BSK_APP_NAME)
        .setVisibility(Notification.VISIBILITY_PUBLIC)
        .setAutoCancel(false)
        .setContentText(message).setColor(Color.parseColor(WLSConfig.BSKBASE_COLOR))
        .setLights(Color.RED, 500, 500)
        .setVibrate(new long[]{500, 500})
        .setSound(ringtone);

        // The decoded image is both the collapsed large icon and the expanded big picture;
        // bigLargeIcon(null) hides the large icon when expanded so the image is not shown twice.
        if (photoFile != null)
        {
            Bitmap photo = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
            builder.setLargeIcon(photo).setStyle(new Notification.BigPictureStyle().bigPicture(photo).bigLargeIcon((Bitmap) null));
        }

        // The delegate hook runs before the content intent and channel are set, so those settings
        // below override any the delegate made.
        if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_WillPostNotificationWithBuilder", Notification.Builder.class))
        {
            Notification.Builder overridden = JalmetixSDK.shared().delegate.BSK_WillPostNotificationWithBuilder(builder);
            if (overridden != null)
            {
                builder = overridden;
            }
        }

        Intent resultIntent = null;

        // The tap target is the main activity class registered on FlowLogic; only outside SDK
        // builds, and only when none is registered, is a fixed class looked up by name.
        Class mActivityIntentClass = FlowLogic.shared().BSK_mainActivity_Class;
        if (! WLSConfig.BSKIS_SDK && mActivityIntentClass == null)
        {
            Class c = null ;
            try
            {
                DebugLog.d("Intent Class from Name");
                c = Class.forName("com.jalmetix.jalmetix.activities.MainActivity");
            }
            catch (java.lang.ClassNotFoundException e)
            {
                DebugLog.e("Class Not Found: com.jalmetix.jalmetix.activities.MainActivity (" + e.getMessage() + ")" );
            }
            mActivityIntentClass = c;
        }

        DebugLog.d("Intent Class: " + mActivityIntentClass);
        resultIntent = new Intent(BSKAppLogic.getContext(), mActivityIntentClass);

        // The extras tell the opened activity which content, URL and trigger (loyalty, beacon or
        // geofence) produced the notification; contentID is boxed as a Long.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.putExtra("url", openURL);
        resultIntent.putExtra("contentID", Long.valueOf(contentsID));
        resultIntent.putExtra("isLoyalty", isLoyalty);
        resultIntent.putExtra("isBeaconTriggered", isBeacon);
        resultIntent.putExtra("isGeofenceTriggered", isGeofence);


        // The request code is the counter before it is incremented. Starting from 1, the first
        // post uses request code 1, advances the counter to 2, posts with ID 2 and returns 2; the
        // second uses request code 2 and ID 3.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        BSKAppLogic.getContext(),
                        shared().notificationID,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        builder.setContentIntent(resultPendingIntent);

        // Without a context nothing is posted and the counter is not advanced, so the current
        // counter value is returned unchanged.
        if (BSKAppLogic.getContext() != null) {
            NotificationManager mNotificationManager = (NotificationManager) BSKAppLogic.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

            // The channel is registered on every post; re-registering an existing ID does not
            // reset importance or lights the user has changed for it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, BSKAppLogic.getContext().getResources().getText(R.string.BSK_app_name), NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED); 
                notificationChannel.enableVibration(true);
                if (WLSConfig.BSKIS_SDK && Main.hasBSKDelegateMethod("BSK_WillCreateNotificationChannel", NotificationChannel.class))
                {
                    final NotificationChannel overriddenChannel = JalmetixSDK.shared().delegate.BSK_WillCreateNotificationChannel(notificationChannel);
                    if (overriddenChannel != null)
                    {
                        notificationChannel = overriddenChannel;
                    }	
                }
                builder.setChannelId(notificationChannel.getId());
                mNotificationManager.createNotificationChannel(notificationChannel);
            }
			
            // Incrementing before notify gives each post a new ID within the process.
            Base.shared().notificationID += 1;
            mNotificationManager.notify(Base.shared().notificationID, builder.build());
        }
        return shared().notificationID;
    }
    /**
     * Starts at 1 and is kept only in memory, so numbering restarts in each process.
     */
    public int notificationID = 1;

    /**
     * cancelAll removes every notification this app has posted, including the update notification;
     * the background notification is not posted by this class.
     */
    public static void clearAllNotifications() {
        if (BSKAppLogic.getContext() != null) {
            NotificationManager mNotificationManager = (NotificationManager) BSKAppLogic.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancelAll();
        }
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap of the given size; createBitmap throws when
     * either size is zero or negative.
     */
    public static Bitmap loadBitmapFromView(View v, int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /**
     * Writes a full-quality JPEG of the view to a fixed name in the external storage root, so each
     * call overwrites the last one. Returns the path, or an empty string after any failure,
     * including a view that has not been laid out and so has zero size.
     */
    public static String saveScreenshot(View view) {
        Date now = new Date();
        try {
            String filename = Environment.getExternalStorageDirectory().toString() + "/" + view.getResources().getString(R.string.CONTENT_SHARE_FILENAME) + ".jpg";
            // image naming and path  to include sd card  appending name you choose for file
            // create bitmap screen capture
            Bitmap bitmap = loadBitmapFromView(view, view.getWidth(), view.getHeight());
            File imageFile = new File(filename);
            FileOutputStream outputStream = new FileOutputStream(imageFile);
            try {
                int quality = 100;
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                outputStream.flush();
            } finally {
                outputStream.close();
            }
            return filename;
        } catch (Exception e) {
            DebugLog.i("saveScreenshot error "+e.getMessage());
        }
        return "";
    }

    /**
     * Loads without clearing the cache and keeps Picasso's default placeholder.
     */
    public static Boolean setImageFileForID(View containingView, int imageViewResourceId, File photoFile)
    {
        return setImageFileForID(containingView, imageViewResourceId, photoFile, false, false);
    }

    /**
     * Returns false for a null or missing file or when the view lacks that ImageView. Picasso
     * loads asynchronously, so true means only that the request was queued, not that the image is
     * shown.
     */
    public static Boolean setImageFileForID(View containingView, int imageViewResourceId, File photoFile,
                                            Boolean clearCache, Boolean noPlaceHolder)
    {
        if (photoFile == null || !photoFile.exists())
            return false;

        ImageView imageView = (ImageView)containingView.findViewById(imageViewResourceId);
        if (imageView == null)
        {
            return false;
        }
        try
        {
            // invalidate drops the cached image for this file, so a file rewritten at the same
            // path is read again instead of served from memory.
            if(clearCache) // Specifies whether to clear the Picasso cache (so it can load new images when updated)
                Picasso.with(containingView.getContext()).invalidate(photoFile);
            if (noPlaceHolder)
                Picasso.with(containingView.getContext()).load(photoFile.getAbsoluteFile()).noPlaceholder().into(imageView);
            else
                Picasso.with(containingView.getContext()).load(photoFile).into(imageView);
        }

        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
            DebugLog.d("error setImageFile");
            return false;
        }

        return true;
    }

    /**
     * Sets the bitmap at once on the calling thread; false only for a null bitmap or a missing
     * ImageView.
     */
    public static Boolean setImageBmpForID(View containingView, int imageViewResourceId, Bitmap photo)
    {
        if (photo == null)
        {
            return false;
        }

        ImageView imageView = (ImageView)containingView.findViewById(imageViewResourceId);
        if (imageView == null)
        {
            return false;
        }
        try {
            imageView.setImageBitmap(photo);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            DebugLog.d("error setImageBmp");
            return false;
        }

        return true;
    }

    /**
     * Like setImageFileForID but delivers into a Picasso Target using the application context;
     * photoFile must not be null. Picasso keeps only a weak reference to targets, so the caller
     * must hold the target until it is called.
     */
    public static Boolean setImageFileForTarget(View containingView, Target target, File photoFile, Boolean clearCache)
    {
        if (! photoFile.exists())
        {
            return false;
        }
        try
        {
            DebugLog.d("Profile photo trying");
            if(clearCache) // Specifies whether to clear the Picasso cache (so it can load new images when updated)
                Picasso.with(BSKAppLogic.getContext()).invalidate(photoFile);
            Picasso.with(BSKAppLogic.getContext()).load(photoFile).into(target);
        }

        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * No checks: the view must contain an ImageView with that ID, or a NullPointerException
     * follows.
     */
    public static void setImageDrawableForID(View containingView, int imageViewResourceId, int photo)
    {

        ImageView _imageView = (ImageView)containingView.findViewById(imageViewResourceId);
        _imageView.setImageResource(photo);
    }

    /**
     * Resolves a drawable by resource name in the package of FlowLogic's main activity, which must
     * already be set; getIdentifier returns 0 when no such drawable exists.
     */
    public static int getDrawableId(String identifier)
    {
        Context context = BSKAppLogic.getContext();
        int drawableId = context.getResources().getIdentifier(identifier, "drawable", FlowLogic.shared().BSK_mainActivity.getPackageName());
        return drawableId;
    }
	
    /**
     * Goes through saveLocalFile with the app's settings file; readLocalSetting reads the same
     * file.
     */
    public void saveLocalSetting(String key, String value)
    {
        saveLocalFile(LSSettingsFile,key,value);
    }

    public String readLocalSetting(String key)
    {
        return readLocalFile(LSSettingsFile,key);
    }

    /**
     * commit() writes synchronously and blocks until the write finishes; an existing value for the
     * key is overwritten.
     */
    public void saveLocalFile(String fileName, String key, String value)
    {
        Context myContext = BSKAppLogic.getContext();
        SharedPreferences sharedpreferences = myContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns null for an absent key, so a stored empty string can be told apart from no value.
     */
    public String readLocalFile(String fileName, String key)
    {
        Context myContext = BSKAppLogic.getContext();
        SharedPreferences sharedpreferences = myContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        if (!sharedpreferences.contains(key))
        {
            return null;
        }
        return sharedpreferences.getString(key, "");
    }

    //Retrieving Strings from the strings.xml
    public static String localizedString(String stringid)
    {
        // getIdentifier returns 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException.
        Resources res = BSKAppLogic.getContext().getResources();
        int resId = res.getIdentifier(stringid, "string", BSKAppLogic.getContext().getPackageName());
        return res.getString(resId);
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; the stream is left open, so closing it is
     * up to the caller.
     */
    public static byte[] getBytesFromStream(InputStream in) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int length = 0;

        while ((length = in.read(buffer)) != -1) {
            result.write(buffer, 0, length);
        }


        return result.toByteArray();
    }
    /**
     * Overwrites outputFile; errors are printed, not thrown, so callers cannot tell a failed
     * write. The finally block closes the stream again, which FileOutputStream tolerates.
     */
    public static void saveBytesToFile(byte[] data, String outputFile)
    {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outputFile);
            fos.write(data);
            fos.close();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * PNG is lossless and ignores the quality argument; failures are printed and the method
     * returns normally.
     */
    public static void saveBitmapToFile(Bitmap bitmap, String outputFile)
    {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outputFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
	
    /**
     * Returns false only when the stored value equals 760; otherwise it stores 760 and returns
     * true, so the first call on a fresh install, or after the stored number differs, is true and
     * later calls are false. A non-numeric stored value makes Integer.valueOf throw.
     */
    public Boolean checkFirstRunOrUpdate()
    {
        String _version_code = shared().readLocalSetting("app_version_code");
        if (_version_code != null && 760 == Integer.valueOf(_version_code))
        {
            return false; // not first run or update
        }
        else
        {
            shared().saveLocalSetting("app_version_code", Integer.toString(760));
            return true; // first run or update
        }
    }

    /**
     * labelRes is 0 when the label is a literal string rather than a resource, and
     * nonLocalizedLabel then holds that text.
     */
    public static String getApplicationName() {
        ApplicationInfo applicationInfo = BSKAppLogic.getContext().getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : BSKAppLogic.getContext().getString(stringId);
    }

    /**
     * Posts to the main looper, so the runnable runs later even when this is called on the main
     * thread.
     */
    public static void runOnMainThread(Runnable runable) {
        Handler handler = new Handler(BSKAppLogic.getContext().getMainLooper());
        handler.post(runable);
    }

    /**
     * Calls a hidden ConnectivityManager method through reflection; returns false when the method
     * cannot be found or the call fails.
     */
    public static Boolean getMobileDataEnabled()
    {
        Boolean ret = false;
        ConnectivityManager cm = (ConnectivityManager) BSKAppLogic.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        Method method;
        try
        {
            method = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            method = null;
        }
        if (method != null)
        {
            method.setAccessible(true);
            try
            {
                ret = (Boolean) method.invoke(cm);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Calls the hidden setter through reflection; a missing method or failing call is printed and
     * otherwise ignored.
     */
    public static void setMobileDataEnabled(Boolean value)
    {
        ConnectivityManager cm = (ConnectivityManager) BSKAppLogic.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        Method method;
        try
        {
            method = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", boolean.class);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            method = null;
        }
        if (method != null)
        {
            method.setAccessible(false);
            if (value)
            {
                try {
                    method.invoke(cm, true);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
            else
            {
                try {
                    method.invoke(cm, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each alert looks up its prompt by resource name, so the string must exist or localizedString
     * throws.
     */
    public static void offlineAlert(){
        showAlert(localizedString("OFFLINE_PROMPT"),localizedString("PROMPT_OK"));
    }
    public static void bluetoothAlert(){
        showAlert(localizedString("BLUETOOTH_PROMPT"), localizedString("PROMPT_OK"));
    }
    public static void wifiAndBTAlert(){
        showAlert(localizedString("WIFI_BLUETOOTH_PROMPT"), localizedString("PROMPT_OK"));
    }
    public static void wifiAlert(){
        showAlert(localizedString("WIFI_PROMPT"), localizedString("PROMPT_OK"));
    }

    /**
     * Only the message is shown, as a short toast; buttonTitle is not used.
     */
    public static void showAlert(String message, String buttonTitle){
        toastMessage(message);
    }

    /**
     * Toast.makeText needs a thread with a Looper, so call this from the main thread or through
     * runOnMainThread.
     */
    public static void toastMessage(String message){
        Toast.makeText(BSKAppLogic.getContext(), message, Toast.LENGTH_SHORT).show();
    }
    // This function takes the string one wants to hash and return the MD5 hashed string
    public static String md5Hash(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
            // getBytes() uses the platform default charset, so the same text hashes the same only
            // under the same charset.
            digest.update(s.getBytes());
            byte digest_bytes[] = digest.digest();
            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte b : digest_bytes) {
                // %02x writes two lowercase hex digits per byte, keeping leading zeros, so the
                // result is always 32 characters.
                hexString.append(String.format("%02x", b));
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            Log.e(MD5, e.getLocalizedMessage());
        }
        // Reached only when the MD5 algorithm is unavailable.
        return null;
    }
    // Opens the Google Play page of the given package, in the Play Store app if it is installed
    public static void openGooglePlayLink(Activity activity, String packageName) {

        // Same store-app-or-web choice as postAppUpdateNotification, but opened at once from the
        // given activity.
        String marketURL;

        try {
            // get the Google Play Store package
            activity.getPackageManager().getPackageInfo("com.android.vending", 0);
            marketURL = "market://details?id=" + packageName;
        } catch (Exception e) {
            marketURL = "https://play.google.com/store/apps/details?id=" + packageName;
        }

        Intent notifyIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(marketURL));
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT );
        activity.startActivity(notifyIntent);
    }

    public static int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, BSKAppLogic.getContext().getResources().getDisplayMetrics());
    }
    /**
     * Divides by density and truncates; 33 px at density 2.0 gives 16 dp.
     */
    public static int pxToDp(int px) {
        return (int) (px / BSKAppLogic.getContext().getResources().getDisplayMetrics().density);
    }
    /**
     * If the activity or its window is missing, the empty metrics object is returned with all
     * fields zero.
     */
    public static DisplayMetrics displayMetrics(Activity activity)
    {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        try {
            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        } catch (NullPointerException npe) {
            // we do nothing here
        }
        return displaymetrics;
    }
    /**
     * Reads the system dimension named navigation_bar_height; 0 for a null context or when the
     * resource does not exist.
     */
    public static int navigationBarHeight(Context context) {
        if (context == null)
        {
            return 0;
        }

        Resources resources = context.getResources();
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0) {
            return resources.getDimensionPixelSize(id);
        }
        return 0;
    }
    /**
     * Accepts "H", "H:M" or "H:M:S"; "1:30" gives (3600 + 1800) * 1000 = 5,400,000 ms. A
     * non-numeric part, including an empty string, makes Integer.valueOf throw
     * NumberFormatException.
     */
    public static long getMilisecondsFromTimeString(String timeString) {

        String[] split = timeString.split(":");
        long hours;
        long minutes;
        long seconds;

        if (split.length > 0)
            hours = Integer.valueOf(split[0]);
        else
            hours = 0;

        if (split.length > 1)
            minutes = Integer.valueOf(split[1]);
        else
            minutes = 0;

        if (split.length > 2)
            seconds = Integer.valueOf(split[2]);
        else
            seconds = 0;

        long timeMs = (hours*60*60 + minutes*60 + seconds)*1000;

        return timeMs;

    }
    /**
     * Formatting to HH:mm and parsing back drops the date and seconds, giving that clock time on
     * 1970-01-01 in the default time zone; null when parsing fails.
     */
    public static Date onlyTimeDate(Date date) {
        Date result = null;
        try {
            SimpleDateFormat sdf = null;
            sdf = new SimpleDateFormat("HH:mm", Locale.US);
            String dateString = sdf.format(date);
            result = sdf.parse(dateString);
        }
        catch (ParseException e) {
	    // Drop Exception
        }

        return result;
    }

    /**
     * Locale.US keeps digits and month or day names unlocalized whatever the device language.
     */
    public static String formatDate(Date date, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        String dateString = sdf.format(date);
        return dateString;
    }

    /* Compares only the time of day (GMT) of both dates.
	returns 0 if they are equal, a positive value if date is later
	and a negative value if date is earlier than date1
	 */
    public static int compareTimes(Date date, Date date1) {
        // Result is in milliseconds of the GMT day. Adding 3 days first keeps times up to 3 days
        // before the epoch non-negative under %, which keeps Java's sign. Example: 10:00 vs 09:30
        // GMT gives 36,000,000 - 34,200,000 = 1,800,000.
        long D0 = date.getTime();
        D0 += 3 * 24 * 60 * 60 * 1000; // 1970-01-01 00:00 + 3 days = 1970-01-04 00:00 : GMT
        long D1 = date1.getTime();
        D1 += 3 * 24 * 60 * 60 * 1000; // 1970-01-01 00:00 + 3 days = 1970-01-04 00:00 : GMT
        D0 %= 24 * 60 * 60 * 1000;
        D1 %= 24 * 60 * 60 * 1000;
        return (int) D0 - (int) D1;
    }

    /**
     * Compares through onlyTimeDate, so only hours and minutes in the default zone count; equal
     * minutes give false, unlike compareTimes, which uses GMT milliseconds.
     */
    public static Boolean onlyTimeBefore(Date date, Date date1) {
        Date _date = onlyTimeDate(date);
        Date _date1 = onlyTimeDate(date1);

        return _date.before(_date1);
    }

    public static Boolean onlyTimeAfter(Date date, Date date1) {
        Date _date = onlyTimeDate(date);
        Date _date1 = onlyTimeDate(date1);

        return _date.after(_date1);
    }

    /**
     * The year is taken in the default time zone, so near midnight on 31 December it can differ
     * from the GMT year.
     */
    public static int getYear(Date date) {
        SimpleDateFormat sdf = null;
        sdf = new SimpleDateFormat("yyyy", Locale.US);
        String dateString = sdf.format(date);
        int year = Integer.valueOf(dateString);

        return year;
    }

    /**
     *
     * @param date ignored
     * @return 1 = Monday ... 7 = Sunday
     */
    public static int getWeekDay(Date date) {
        // DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday); subtracting 1 makes Monday 1 and Saturday
        // 6, and Sunday's 0 becomes 7.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int dayOfTheWeek = calendar.get(Calendar.DAY_OF_WEEK) -1; // 1 = Sunday, 2 = Monday, etc.
        if (dayOfTheWeek == 0) {
            dayOfTheWeek = 7;
        }
        return dayOfTheWeek;
    }

    /**
     *
     * @param date ignored
     * @param hour24 true for the 24-hour clock, false for the 12-hour clock
     * @return the current hour
     */
    public static int getHour(Date date, Boolean hour24) {
        // Reads the device's current hour; HOUR runs 0 to 11, so noon and midnight both give 0,
        // while HOUR_OF_DAY runs 0 to 23.
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get( hour24 ? Calendar.HOUR_OF_DAY : Calendar.HOUR);
        return hour;
    }
    /**
     * Activity.getReferrer exists from API 22; older versions read the referrer extras directly.
     */
    public static Uri getReferrer(Activity activity) {
        Uri referrer = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            referrer = activity.getReferrer();
        } else {
            referrer = getReferrerCompatible(activity);
        }
        return referrer;
    }
    /**
     * Tries the parcelable EXTRA_REFERRER first, then parses the EXTRA_REFERRER_NAME string; null
     * when neither is present.
     */
    public static Uri getReferrerCompatible(Activity activity) {
        Intent intent = activity.getIntent();
        // This works only with apps that call
        // Intent intent = new Intent(Intent.ACTION_VIEW);
        // intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://packageName"));
        // startActivity(intent);
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_REFERRER);
        if (uri != null) {
            return uri;
        }
        String referrer = intent.getStringExtra(Intent.EXTRA_REFERRER_NAME);
        if (referrer != null) {
            // Try to parse the referrer
            try {
                return Uri.parse(referrer);
            } catch (Exception e) {
            }
        }
        return null;
    }
	/**
	 * A package is treated as installed exactly when getPackageInfo does not throw
	 * NameNotFoundException.
	 */
	public static boolean isPackageInstalled(String packageId, PackageManager pm) {
	    try {
	    	pm.getPackageInfo(packageId, 0);
	        return true;
	    } catch (PackageManager.NameNotFoundException e) {
	        // not installed
	    }
	    return false;
	}
	/**
	 * Scales only the alpha and rounds it; alpha 255 with factor 0.5 gives round(127.5) = 128, and
	 * red, green and blue are kept.
	 */
	public static int adjustColorAlpha(int color, float factor) 
	{
		return Color.argb(Math.round(Color.alpha(color) * factor), Color.red(color), Color.green(color), Color.blue(color));
	}
	/**
	 * Mode 1 takes the larger scale, covering the box; any other mode takes the smaller, fitting
	 * inside it. A 400x200 image for 100x100 has scales 0.25 and 0.5: fitting gives 100x50, mode 1
	 * gives 200x100. Scaling is unfiltered.
	 */
	public static Bitmap resizedBitmapFromFile(File file, int width, int height, int mode) {

		Bitmap originalBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

		float scaleWidth = width / (float)originalBitmap.getWidth();
		float scaleHeight = height / (float)originalBitmap.getHeight();

		float scale = Math.min(scaleWidth, scaleHeight);

		if (mode == 1)
			scale = Math.max(scaleWidth, scaleHeight);

		int actualWidth = Math.round(originalBitmap.getWidth() * scale);
		int actualHeight = Math.round(originalBitmap.getHeight() * scale);

		Bitmap resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, actualWidth, actualHeight, false);

		return resizedBitmap;
	}
}
