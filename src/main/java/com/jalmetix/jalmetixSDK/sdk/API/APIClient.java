package com.jalmetix.jalmetixSDK.sdk.API;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalmetix.jalmetixSDK.R;
import com.jalmetix.jalmetixSDK.sdk.core.BSKAppLogic;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.interfaces.ContentDeserializer;
import com.jalmetix.jalmetixSDK.sdk.interfaces.ContentDeserializerForUserInfo;
import com.jalmetix.jalmetixSDK.sdk.interfaces.ContentExtDeserializer;
import com.jalmetix.jalmetixSDK.sdk.interfaces.ContentExtSerializer;
import com.jalmetix.jalmetixSDK.sdk.interfaces.ContentSerializer;
import com.jalmetix.jalmetixSDK.sdk.interfaces.ContentsDataArrayItemDeserializer;
import com.jalmetix.jalmetixSDK.sdk.interfaces.ContentsDataArrayItemSerializer;
import com.jalmetix.jalmetixSDK.sdk.interfaces.EventDeserializer;
import com.jalmetix.jalmetixSDK.sdk.interfaces.EventSerializer;
import com.jalmetix.jalmetixSDK.sdk.interfaces.UserDeserializer;
import com.jalmetix.jalmetixSDK.sdk.interfaces.UserDeserializerWithInfoContent;
import com.jalmetix.jalmetixSDK.sdk.interfaces.UserSerializer;
import com.jalmetix.jalmetixSDK.sdk.interfaces.UserSerializerWithInfoContent;
import com.jalmetix.jalmetixSDK.sdk.interfaces.WLSLayoutConfigDeserializer;
import com.jalmetix.jalmetixSDK.sdk.interfaces.WLSLayoutConfigSerializer;
import com.jalmetix.jalmetixSDK.sdk.models.ContentExtModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentsDataArrayItem;
import com.jalmetix.jalmetixSDK.sdk.models.EventModel;
import com.jalmetix.jalmetixSDK.sdk.models.UserModel;
import com.jalmetix.jalmetixSDK.sdk.models.WLSLayoutConfigModel;
import com.mustafaferhan.debuglog.DebugLog;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import retrofit.RestAdapter;
import retrofit.client.Client;
import retrofit.client.OkClient;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

/**
 * The server's Retrofit service, the Gson instances with the model adapters, the base request
 * parameters and the set of downloads in flight.
 */
public class APIClient {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static APIClient instance = null;

    private APIInterface service = null;
    private final Gson gson;
    private final Gson gsonWithInfoContent;
    private final Gson gsonForUserInfoContent;
    private final Set<String> downloadingUrls = Collections.synchronizedSet(new HashSet<String>());

    private APIClient() {
        gson = modelsGsonBuilder()
                .registerTypeAdapter(UserModel.class, new UserDeserializer())
                .registerTypeAdapter(UserModel.class, new UserSerializer())
                .create();
        gsonWithInfoContent = modelsGsonBuilder()
                .registerTypeAdapter(UserModel.class, new UserDeserializerWithInfoContent())
                .registerTypeAdapter(UserModel.class, new UserSerializerWithInfoContent())
                .create();
        // For a user's info_content: this content reader never reads a nested user
        gsonForUserInfoContent = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .setDateFormat(DATE_FORMAT)
                .registerTypeAdapter(ContentModel.class, new ContentDeserializerForUserInfo())
                .registerTypeAdapter(ContentModel.class, new ContentSerializer())
                .create();
    }

    public static synchronized APIClient shared() {
        if (instance == null) {
            instance = new APIClient();
        }
        return instance;
    }

    /**
     * The server's keys are snake_case: the models name a key only where this policy would get it wrong.
     */
    private static GsonBuilder modelsGsonBuilder() {
        return new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .setDateFormat(DATE_FORMAT)
                .registerTypeAdapter(ContentModel.class, new ContentDeserializer())
                .registerTypeAdapter(ContentModel.class, new ContentSerializer())
                .registerTypeAdapter(ContentExtModel.class, new ContentExtDeserializer())
                .registerTypeAdapter(ContentExtModel.class, new ContentExtSerializer())
                .registerTypeAdapter(ContentsDataArrayItem.class, new ContentsDataArrayItemDeserializer())
                .registerTypeAdapter(ContentsDataArrayItem.class, new ContentsDataArrayItemSerializer())
                .registerTypeAdapter(EventModel.class, new EventDeserializer())
                .registerTypeAdapter(EventModel.class, new EventSerializer())
                .registerTypeAdapter(WLSLayoutConfigModel.class, new WLSLayoutConfigDeserializer())
                .registerTypeAdapter(WLSLayoutConfigModel.class, new WLSLayoutConfigSerializer());
    }

    public Gson gson() {
        return gson;
    }

    public Gson getGsonWithInfoContent() {
        return gsonWithInfoContent;
    }

    public Gson getGsonForUserInfoContent() {
        return gsonForUserInfoContent;
    }

    public synchronized APIInterface service() {
        if (service == null) {
            // The system property bsk.api.url overrides the BSK_API_URL string resource
            String endpoint = System.getProperty("bsk.api.url");
            if (endpoint == null || endpoint.isEmpty()) {
                endpoint = BSKAppLogic.getContext().getString(R.string.BSK_API_URL);
            }
            DebugLog.i("API endpoint: " + endpoint);

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(endpoint)
                    .setClient(new AbsoluteUrlClient(new OkClient(new OkHttpClient()), endpoint + "/"))
                    .setConverter(new GsonConverter(gson))
                    .setLogLevel(Boolean.TRUE.equals(Main.shared().debugMode) ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
                    .build();
            service = restAdapter.create(APIInterface.class);
        }
        return service;
    }

    /**
     * A new map on each call, so callers add their own parameters to it.
     */
    public Map<String, String> getBaseMap() {
        Map<String, String> params = new HashMap<>();
        params.put("api_key", Main.shared().wlsApiKey);
        Long deviceID = Main.shared().deviceID;
        if (deviceID != null && deviceID > 0) {
            params.put("device_id", String.valueOf(deviceID));
        }
        return params;
    }

    /**
     * False when the URL is already being downloaded.
     */
    public boolean setDownloadingUrl(String url) {
        return downloadingUrls.add(url);
    }

    public void endDownloadingUrl(String url) {
        downloadingUrls.remove(url);
    }

    /**
     * Sends "<endpoint>/http(s)://..." (getFile called with a full URL) to that full URL.
     */
    private static class AbsoluteUrlClient implements Client {
        private final Client client;
        private final String prefix;

        AbsoluteUrlClient(Client client, String prefix) {
            this.client = client;
            this.prefix = prefix;
        }

        @Override
        public Response execute(Request request) throws IOException {
            String url = request.getUrl();
            if (url.startsWith(prefix)) {
                String rest = url.substring(prefix.length());
                if (rest.startsWith("http://") || rest.startsWith("https://")) {
                    request = new Request(request.getMethod(), rest, request.getHeaders(), request.getBody());
                }
            }
            return client.execute(request);
        }
    }
}
