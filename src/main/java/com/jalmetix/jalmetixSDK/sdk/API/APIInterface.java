package com.jalmetix.jalmetixSDK.sdk.API;

import com.google.gson.JsonObject;

import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.PartMap;
import retrofit.http.Path;
import retrofit.mime.TypedFile;

/**
 * The server's calls (all made by APILogic). Each sends its parameters as a form and answers JSON.
 */
public interface APIInterface {

    @FormUrlEncoded @POST("/api/sign_in_for_code")
    void signInForCode(@FieldMap Map<String, String> params, Callback<JsonObject> callback);

    @FormUrlEncoded @POST("/api/load_device_with_code")
    void loadDeviceWithCode(@FieldMap Map<String, String> params, Callback<JsonObject> callback);

    @FormUrlEncoded @POST("/api/wls_settings")
    void wlsSettings(@FieldMap Map<String, String> params, Callback<JsonObject> callback);

    @FormUrlEncoded @POST("/api/save_device")
    void saveDevice(@FieldMap Map<String, String> params, Callback<JsonObject> callback);

    @Multipart @POST("/api/save_device_with_image")
    void saveDeviceWithImage(@PartMap Map<String, String> params, @Part("image") TypedFile image, Callback<JsonObject> callback);

    @FormUrlEncoded @POST("/api/save_stats")
    void saveStats(@FieldMap Map<String, String> params, Callback<JsonObject> callback);

    @FormUrlEncoded @POST("/api/save_refresh_stats")
    void saveRefreshStats(@FieldMap Map<String, String> params, Callback<JsonObject> callback);

    @FormUrlEncoded @POST("/api/save_stats_views")
    void saveStatsViews(@FieldMap Map<String, String> params, Callback<JsonObject> callback);

    @FormUrlEncoded @POST("/api/save_stats_cta_events")
    void saveStatsCTAEvents(@FieldMap Map<String, String> params, Callback<JsonObject> callback);

    @FormUrlEncoded @POST("/api/save_maps_stats")
    void saveMapsStats(@FieldMap Map<String, String> params, Callback<JsonObject> callback);

    @FormUrlEncoded @POST("/api/save_tlm_stats")
    void saveTLMStats(@FieldMap Map<String, String> params, Callback<JsonObject> callback);

    @FormUrlEncoded @POST("/api/beacons")
    void beacons(@FieldMap Map<String, String> params, Callback<JsonObject> callback);

    @FormUrlEncoded @POST("/api/wifis")
    void wifis(@FieldMap Map<String, String> params, Callback<JsonObject> callback);

    @FormUrlEncoded @POST("/api/geofences")
    void geofences(@FieldMap Map<String, String> params, Callback<JsonObject> callback);

    @FormUrlEncoded @POST("/api/barcodes")
    void barcodes(@FieldMap Map<String, String> params, Callback<JsonObject> callback);

    @FormUrlEncoded @POST("/api/users")
    void users(@FieldMap Map<String, String> params, Callback<JsonObject> callback);

    @FormUrlEncoded @POST("/api/maps")
    void maps(@FieldMap Map<String, String> params, Callback<JsonObject> callback);

    @FormUrlEncoded @POST("/api/events")
    void events(@FieldMap Map<String, String> params, Callback<JsonObject> callback);

    @FormUrlEncoded @POST("/api/set_event_user")
    void setEventUser(@FieldMap Map<String, String> params, Callback<JsonObject> callback);

    @FormUrlEncoded @POST("/api/user_beacons")
    void userBeacons(@FieldMap Map<String, Long> params, Callback<JsonObject> callback);

    @FormUrlEncoded @POST("/api/save_log")
    void save_log(@FieldMap Map<String, String> params, Callback<JsonObject> callback);

    // file is a path below the endpoint ("a/b.png?v=2"); APIClient's service also takes a full URL here
    @GET("/{file}")
    void getFile(@Path(value = "file", encode = false) String file, Callback<Response> callback);

    @FormUrlEncoded @POST("/api/refresh_loyalty_points")
    void refreshLoyaltyPoints(@FieldMap Map<String, String> params, Callback<JsonObject> callback);

    @FormUrlEncoded @POST("/api/add_loyalty_points")
    void addLoyaltyPoints(@FieldMap Map<String, String> params, Callback<JsonObject> callback);

    @FormUrlEncoded @POST("/api/campaign")
    void getCampaign(@FieldMap Map<String, String> params, Callback<JsonObject> callback);

    @FormUrlEncoded @POST("/api/head_for_url")
    void headForUrl(@FieldMap Map<String, String> params, Callback<JsonObject> callback);

    @FormUrlEncoded @POST("/api/user_as_prime")
    void getUserAsPrime(@FieldMap Map<String, String> params, Callback<JsonObject> callback);

    @FormUrlEncoded @POST("/api/content")
    void getContent(@FieldMap Map<String, String> params, Callback<JsonObject> callback);

    @FormUrlEncoded @POST("/api/campaign_for_spot")
    void getCampaignForSpot(@FieldMap Map<String, String> params, Callback<JsonObject> callback);

    @FormUrlEncoded @POST("/api/profile_for_device")
    void profileForDevice(@FieldMap Map<String, String> params, Callback<JsonObject> callback);
}
