/*
 * One language version of a content: texts, image paths, a YouTube id, CTAs and data-array items.
 * initWithJsonObject builds it by hand from a JsonObject, setting each field only when its key is
 * present and not JSON null. CTAs and data items go through the shared Gson instance. The
 * transient File and Bitmap fields are not read from JSON; ContentModel's asset loading fills the
 * files later.
 */
package com.jalmetix.jalmetixSDK.sdk.models;

import android.graphics.Bitmap;

import com.jalmetix.jalmetixSDK.sdk.API.APIClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.mustafaferhan.debuglog.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ContentLangModel {

    @SerializedName("lang")
    public String lang; //default : "default"
    public String pushText;
    /**
     * pushText_raw is the source text. ContentModel.contentLang rewrites pushText from it through
     * ContentLogic.personalizePushText on every call.
     */
    public String pushText_raw;
    public String title;
    public String subtitle;
    public String text;
    public String headerTitle;
    public String termsLink;
    @SerializedName("custom_url")
    public String customURL;
    @SerializedName("data_array")
    public List<ContentsDataArrayItem> dataArray = new ArrayList<>();

    public String imgPath;
    public String lqImgPath;
    /**
     * Transient fields are skipped by Gson. They hold local files that ContentModel.loadAssets
     * stores after each download.
     */
    public transient File lqImgFile;
    public transient File imgFile;
    public transient Bitmap imgBmp;
    @SerializedName("youtube_video_id")
    public String youtubeVideoID;

    public String headerImgPath;
    public transient File headerImg;

    public String pushImgPath;
    public transient File pushImg;

    @SerializedName("ctas")
    public List<CTACallModel> CTAs = new ArrayList<>();

    /**
     * jo must be non-null. Keys that are missing or JSON null leave the matching fields null,
     * except lang and pushText_raw, which get fallbacks.
     */
    public static ContentLangModel initWithJsonObject(JsonObject jo) {
        ContentLangModel __cl = new ContentLangModel();

        __cl.lang = null;
        if (jo.get("lang") != null && !jo.get("lang").isJsonNull()) {
            String __lang = jo.get("lang").getAsString();
            if (__lang != null && !__lang.isEmpty())
                __cl.lang = __lang;
        }

        // An absent, JSON-null or empty lang becomes "default", so lang is never null here.
        // ContentModel.contentLang relies on this, because it calls equalsIgnoreCase on each
        // entry's lang.
        if (__cl.lang == null || __cl.lang.isEmpty())
            __cl.lang = "default";

        if (jo.get("img_path") != null && !jo.get("img_path").isJsonNull())
            __cl.imgPath = jo.get("img_path").getAsString();

        if (jo.get("lq_img_path") != null && !jo.get("lq_img_path").isJsonNull())
            __cl.lqImgPath = jo.get("lq_img_path").getAsString();

        // Files start empty and are filled only by the asset-loading chain in ContentModel.
        __cl.imgFile = null;
        __cl.lqImgFile = null;
        __cl.headerImg = null;

        if (jo.get("youtube_video_id") != null && !jo.get("youtube_video_id").isJsonNull())
            __cl.youtubeVideoID = jo.get("youtube_video_id").getAsString();

        if (jo.get("title") != null && !jo.get("title").isJsonNull())
            __cl.title = jo.get("title").getAsString();

        if (jo.get("subtitle") != null && !jo.get("subtitle").isJsonNull())
            __cl.subtitle = jo.get("subtitle").getAsString();

        if (jo.get("text") != null && !jo.get("text").isJsonNull())
            __cl.text = jo.get("text").getAsString();


        if (jo.get("push_text") != null && !jo.get("push_text").isJsonNull())
            __cl.pushText = jo.get("push_text").getAsString();

        // With no push_text_raw, the plain push text becomes the raw source. For example,
        // {"push_text":"Hi"} gives "Hi" for both fields, so later personalization still has input.
        if (jo.get("push_text_raw") != null && !jo.get("push_text_raw").isJsonNull())
            __cl.pushText_raw = jo.get("push_text_raw").getAsString();
        else
            __cl.pushText_raw = __cl.pushText;

        DebugLog.d("DefaultLang: " + __cl.text);

        if (jo.get("terms_link") != null && !jo.get("terms_link").isJsonNull())
            __cl.termsLink = jo.get("terms_link").getAsString();

        if (jo.get("header_img_path") != null && !jo.get("header_img_path").isJsonNull())
            __cl.headerImgPath = jo.get("header_img_path").getAsString();

        if (jo.get("push_img_path") != null && !jo.get("push_img_path").isJsonNull())
            __cl.pushImgPath = jo.get("push_img_path").getAsString();

        if (jo.get("header_title") != null && !jo.get("header_title").isJsonNull())
            __cl.headerTitle = jo.get("header_title").getAsString();

        // CTAs stays null when "ctas" is absent, is not an array, or is empty. This overrides the
        // empty list from the field initializer.
        __cl.CTAs = null;
        if (jo.get("ctas") != null && jo.get("ctas").isJsonArray()) {
            JsonArray jaCTAs = jo.get("ctas").getAsJsonArray();

            if (jaCTAs != null && jaCTAs.size() > 0) {
                __cl.CTAs = new ArrayList<>();
                for (JsonElement jeCTA: jaCTAs) {
                    // Each element is deserialized by the shared Gson, which also builds the
                    // nested CTAActionModel.
                    __cl.CTAs.add(APIClient.shared().gson().fromJson(jeCTA, CTACallModel.class));
                }
            }
        }

        // The same null-unless-non-empty rule as for CTAs applies to the data array.
        __cl.dataArray = null;
        if (jo.get("data_array") != null && jo.get("data_array").isJsonArray()) {
            JsonArray jaDataArray = jo.get("data_array").getAsJsonArray();

            if (jaDataArray != null && jaDataArray.size() > 0) {
                __cl.dataArray = new ArrayList<>();
                for (JsonElement jeDataArrayItem: jaDataArray) {
                    __cl.dataArray.add(APIClient.shared().gson().fromJson(jeDataArrayItem, ContentsDataArrayItem.class));
                }
            }
        }

        if (jo.get("custom_url") != null && !jo.get("custom_url").isJsonNull())
            __cl.customURL = jo.get("custom_url").getAsString();

        return __cl;
    }

}
