/*
 * Wraps the SDK's server calls in one shared object. Each request method starts from APIClient's
 * base form map, adds its own fields and sends it through the Retrofit service asynchronously. The
 * success callback parses the JSON into model objects held in Main's shared state, stores them
 * with the Main.saveOffline* helpers and starts follow-up work such as beacon ranging, prime
 * campaign refresh or showing content through FlowLogic and ContentLogic. Device setup runs from
 * signInForCode or loadDeviceWithCode into parseDeviceData and ends in FlowLogic.syncData. Stats
 * and loyalty answers can start further calls back into this class. File downloads cache under the
 * MD5 hex of their URL and claim each URL with APIClient.setDownloadingUrl, then release it with
 * endDownloadingUrl.
 */
package com.jalmetix.jalmetixSDK.sdk.logic;

import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.jalmetix.jalmetixSDK.sdk.API.APIClient;
import com.jalmetix.jalmetixSDK.sdk.API.APIInterface;
import com.jalmetix.jalmetixSDK.sdk.core.BSKAppLogic;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.delegates.LoadHeadDelegate;
import com.jalmetix.jalmetixSDK.sdk.delegates.StaggedFileDelegate;
import com.jalmetix.jalmetixSDK.sdk.models.BarcodeModel;
import com.jalmetix.jalmetixSDK.sdk.models.BeaconModel;
import com.jalmetix.jalmetixSDK.sdk.models.CategoryModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentModel;
import com.jalmetix.jalmetixSDK.sdk.models.CurrentProcessModel;
import com.jalmetix.jalmetixSDK.sdk.models.EventModel;
import com.jalmetix.jalmetixSDK.sdk.models.GeofenceModel;
import com.jalmetix.jalmetixSDK.sdk.models.LoyaltyModel;
import com.jalmetix.jalmetixSDK.sdk.models.MapModel;
import com.jalmetix.jalmetixSDK.sdk.models.MapSpotModel;
import com.jalmetix.jalmetixSDK.sdk.models.ProfileModel;
import com.jalmetix.jalmetixSDK.sdk.models.SidebarItemModel;
import com.jalmetix.jalmetixSDK.sdk.models.SpotModel;
import com.jalmetix.jalmetixSDK.sdk.models.StatsSessionModel;
import com.jalmetix.jalmetixSDK.sdk.models.URLContentModel;
import com.jalmetix.jalmetixSDK.sdk.models.UserModel;
import com.jalmetix.jalmetixSDK.sdk.models.WLSLayoutConfigModel;
import com.jalmetix.jalmetixSDK.sdk.models.WifiModel;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mustafaferhan.debuglog.DebugLog;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.joda.time.DateTime;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * Callbacks run after the request has gone out, so any Main field they read may have changed since
 * the form was built; each callback reads Main again rather than relying on values captured when
 * the request started.
 */
public class APILogic {
	private static final String TAG = "APILogic";

	/**
	 * Maps a loyalty ID to the System.nanoTime of the latest addLoyaltyPoints request for it, so
	 * an answer can tell whether a newer request superseded it. Example: request A at 100 and
	 * request B at 200 leave 200 stored; A's answer sees 200 > 100 and skips the screen refresh,
	 * while B's answer sees 200 > 200 as false and refreshes. Created lazily by the first
	 * addLoyaltyPoints call.
	 */
	private Map<Long, Long> add_loyalty_points_calls = null;

	private static APILogic instance;

	private APILogic() {}

	/**
	 * Lazily creates the single instance; synchronized so that two threads calling at the same
	 * moment cannot each build one.
	 */
	public static synchronized APILogic shared() {
		if (instance == null) {
			instance = new APILogic();
		}
		return instance;
	}

	/**
	 * Shared parser from APIClient, used for every model here except users, which need the variant
	 * below.
	 */
	public Gson getGson() {
		return APIClient.shared().gson();
	}
	/**
	 * Parser variant used by users() so each UserModel also gets its info content filled in.
	 */
	public Gson getGsonWithInfoContent() { return APIClient.shared().getGsonWithInfoContent(); }

	/**
	 * Asks the server to start code sign-in for this device. The device fields are always sent,
	 * and the profile email only when one is known. A successful answer is handled by
	 * parseDeviceData, the same path loadDeviceWithCode uses. Does nothing in offline mode.
	 */
	public void signInForCode() {
		if (!Main.shared().isOfflineMode) {
			// Without a profile or email the request still goes out, just without profile[email];
			// skip_logic only controls that one field.
			Boolean skip_logic = false;
			if (Main.shared().currentProfile == null || Main.shared().currentProfile.email == null) {
				DebugLog.d("signInForCode => skip_logic flow");
				skip_logic = true;
			}
			// ANDROID_ID is read from secure settings on each call and sent upper-cased as
			// device[uuid], the same identity that loadDeviceWithCode and saveDevice send.
			String android_id = Settings
					.Secure
					.getString(
							BSKAppLogic.getContext().getContentResolver(),
							Settings.Secure.ANDROID_ID
					);

			Map<String, String> params = APIClient.shared().getBaseMap();
			// A missing push token becomes "" in Main itself, so this request and every later one
			// send an empty field instead of no value.
			if (Main.shared().pushToken == null) {
				Main.shared().pushToken = "";
			}
			params.put("device[push_token]", Main.shared().pushToken);
			params.put("device[uuid]", android_id.toUpperCase());
			params.put("device[device_name]", android.os.Build.MODEL);
			params.put("device[os_name]", "Android");
			params.put("device[os_version]", android.os.Build.VERSION.RELEASE);
			// Only the language part of the locale is sent, lower-cased, e.g. a default locale of
			// en_US gives "en".
			params.put("device[lang]", Locale.getDefault().getLanguage().toLowerCase());
			if (!skip_logic) {
				params.put("profile[email]", Main.shared().currentProfile.email);
			}

			// Only a success changes state; a failure is logged and nothing is retried.
			APIClient.shared().service().signInForCode(params, new Callback<JsonObject>() {
				@Override
				public void success(JsonObject jsonObject, Response response) {
					DebugLog.i("SIGN IN FOR CODE SUCCESS: " + jsonObject.toString());
					parseDeviceData(jsonObject);
				}

				@Override
				public void failure(RetrofitError error) {
					DebugLog.i("SIGN IN FOR CODE FAILURE: (" + error.getUrl() + ")" + error.getMessage());
				}
			});
		}
	}

	/**
	 * Uses auth code type 1; the other overload lets callers choose the type.
	 */
	public void loadDeviceWithCode(String code) {
		loadDeviceWithCode(code, 1);
	}

	/**
	 * Confirms the code the user entered. It needs a known profile email and returns silently
	 * without one, unlike signInForCode, which works without it. Sends the same device fields plus
	 * the email, the code and its type. On success, device data is parsed first and then
	 * FlowLogic's welcome code delegate, if set, is told the step is done.
	 */
	public void loadDeviceWithCode(String code, int authCodeType) {
		if (!Main.shared().isOfflineMode) {
			// A code is tied to an email, so with no profile or email no request is made and no
			// delegate is called.
			if (Main.shared().currentProfile == null || Main.shared().currentProfile.email == null) {
				return;
			}
			String android_id = Settings
					.Secure
					.getString(
							BSKAppLogic.getContext().getContentResolver(),
							Settings.Secure.ANDROID_ID
					);

			Map<String, String> params = APIClient.shared().getBaseMap();
			if (Main.shared().pushToken == null) {
				Main.shared().pushToken = "";
			}
			params.put("device[push_token]", Main.shared().pushToken);
			params.put("device[uuid]", android_id.toUpperCase());
			params.put("device[device_name]", android.os.Build.MODEL);
			params.put("device[os_name]", "Android");
			params.put("device[os_version]", android.os.Build.VERSION.RELEASE);
			params.put("device[lang]", Locale.getDefault().getLanguage().toLowerCase());
			params.put("profile[email]", Main.shared().currentProfile.email);
			params.put("profile[auth_code]", code);
			// The type goes as text, e.g. the default overload sends "1".
			params.put("profile[auth_code_type]", String.valueOf(authCodeType));

			APIClient.shared().service().loadDeviceWithCode(params, new Callback<JsonObject>() {
				@Override
				public void success(JsonObject jsonObject, Response response) {
					DebugLog.i("LOAD DEVICE WITH CODE SUCCESS: " + jsonObject.toString());
					// Parsing comes before the delegate call so the delegate already sees the new
					// deviceID and profile.
					parseDeviceData(jsonObject);
					if (FlowLogic.shared().welcomeCodeDelegate != null) {
						FlowLogic.shared().welcomeCodeDelegate.welcomeCodeCallback();
					}
				}

				@Override
				public void failure(RetrofitError error) {
					DebugLog.i("LOAD DEVICE WITH CODE FAILURE: (" + error.getUrl() + ")" + error.getMessage());
				}
			});
		}
	}

	/**
	 * Applies a device answer from either code call to Main. Nothing changes unless device_id is
	 * present and positive. A missing profile is created empty. The order is: profile fields,
	 * categories, labels, engagement rules, then the device and profile are stored and
	 * FlowLogic.syncData runs last on the stored state.
	 */
	private void parseDeviceData(JsonObject result) {
		if (result == null) return;

		// device_id 0, a negative value or no key leaves every field, and the saved device,
		// untouched.
		if (result.get("device_id") != null && result.get("device_id").getAsLong() > 0) {
			Main.shared().deviceID = result.get("device_id").getAsLong();
			// An existing profile gets the new deviceID copied onto it; only that branch sets it.
			if (Main.shared().currentProfile != null) {
				Main.shared().currentProfile.deviceID = Main.shared().deviceID;
			}
			else {
				Main.shared().currentProfile = new ProfileModel();
			}

			if (result.get("profile") != null) {
				JsonObject profile = result.get("profile").getAsJsonObject();
				// gender, birth_year and img_path are read directly, so an answer with a profile
				// object must carry all three keys.
				Main.shared().currentProfile.gender = profile.get("gender").getAsInt();
				int birthYear = profile.get("birth_year").getAsInt();
				// Only the year is kept. The birth date becomes 1 January 00:00 of that year in
				// the default time zone, e.g. 1990 gives 1990-01-01. saveDevice sends back just
				// the year. Year 0 (none given) stays no date: stored, it would read back as year 1.
				DateTime birthDay = new DateTime(birthYear, 1, 1, 0, 0, 0, 0);
				Main.shared().currentProfile.birthDate = birthYear > 0 ? birthDay.toDate() : null;
				// loadAssets runs after img_path is set so the profile image comes from the new
				// path.
				Main.shared().currentProfile.imgPath = profile.get("img_path").getAsString();
				Main.shared().currentProfile.loadAssets();

				// register_data may be missing or JSON null, and then the fields below keep their
				// local values.
				if (profile.get("register_data") != null && !profile.get("register_data").isJsonNull()) {
					JsonObject user_data = profile.get("register_data").getAsJsonObject();

					// name and surname are filled only when still null locally, so a name already
					// entered on the device wins over the server copy.
					if (Main.shared().currentProfile.name == null) {
						Main.shared().currentProfile.name = (user_data.get("name") != null) ? user_data.get("name").getAsString() : "";
					}
					if (Main.shared().currentProfile.surname == null) {
						Main.shared().currentProfile.surname = (user_data.get("surname") != null) ? user_data.get("surname").getAsString() : "";
					}
					// company, phone and www are always replaced, and a missing key becomes "",
					// e.g. no "www" key clears a stored site.
					Main.shared().currentProfile.company = (user_data.get("company") != null) ? user_data.get("company").getAsString() : "";
					Main.shared().currentProfile.phone = (user_data.get("phone") != null) ? user_data.get("phone").getAsString() : "";
					Main.shared().currentProfile.www = (user_data.get("www") != null) ? user_data.get("www").getAsString() : "";
				}

				// The categories string replaces the whole selection. Example: "1;4;7" gives [1,
				// 4, 7], "1;;4" gives [1, 4] because empty parts are skipped, and "" gives an
				// empty selection. A part that is not a whole number makes Integer.valueOf throw.
				if (profile.get("categories") != null) {
					String catString = profile.get("categories").getAsString();
					if (catString != null) {
						Main.shared().selectedCategories = new ArrayList<Integer>();
						List<String> cats = Arrays.asList(catString.split(";"));
						for (String cat : cats) {
							if (cat != null && !cat.equalsIgnoreCase("")) {
								Main.shared().selectedCategories.add(Integer.valueOf(cat));
							}
						}
						// The new selection is stored at once so it survives a restart even if the
						// rest of the parse stops.
						Main.saveOfflineSelectedCategories();
					}
				}
			}

			// Labels are split on ";" without dropping empty parts, so "a;b" gives [a, b] while ""
			// gives a list holding one empty string; Arrays.asList gives a fixed-size list.
			if (result.get("profile_labels") != null) {
				String profileLabels = result.get("profile_labels").getAsString();
				if (profileLabels != null) {
					Main.shared().profileLabels = Arrays.asList(profileLabels.split(";"));
				}
			}

			// Same ";" format as the labels; saveStats and saveStatsViews later replace this list
			// from their own answers.
			if (result.get("eng_rules") != null) {
				String engRulesString = result.get("eng_rules").getAsString();
				if (engRulesString != null) {
					Main.shared().engRules = Arrays.asList(engRulesString.split(";"));
				}
			}

			// Device and profile are stored before syncData so whatever it starts already finds
			// them saved.
			Main.saveOfflineDevice();
			Main.saveLocalProfile();

			FlowLogic.shared().syncData();
		}
	}

	/**
	 * Loads app-wide settings: enabled modules, notification block time, welcome and labeled
	 * contents, categories, sidebar, home campaign and layout configs. Each part is applied only
	 * when its key is present, then modules and settings are stored. In app builds it also moves
	 * the loading screen on. Does nothing in offline mode.
	 */
	public void wlsSettings() {
		if (!Main.shared().isOfflineMode) {
			Map<String, String> params = APIClient.shared().getBaseMap();

			APIClient.shared().service().wlsSettings(params, new Callback<JsonObject>() {
				@Override
				public void success(final JsonObject result, Response response) {
					DebugLog.i("WLS SETTINGS SUCCESS: " + result.toString());

					// Modules come as one ";" string, e.g. "register;loyalty" gives [register,
					// loyalty], which Main.hasModule then checks in saveDevice and the loyalty
					// calls.
					if (result.get("modules") != null) {
						String modules = result.get("modules").getAsString();
						if (modules != null) {
							Main.shared().modules = Arrays.asList(modules.split(";"));
						}
					}

					if (result.get("wls_settings") != null) {
						JsonObject wls_settings = result.get("wls_settings").getAsJsonObject();
						if (wls_settings != null) {
							// Replaces the notification block time only when the key is sent;
							// otherwise the previous value stays.
							if (wls_settings.get("notification_block_time") != null) {
								Main.shared().NOTIFICATION_BLOCK_TIME = wls_settings.get("notification_block_time").getAsInt();
							}

							// A welcome content needs both its id and its object. Otherwise
							// welcome is cleared and marked as already shown and stored, so the
							// loading screen below goes straight on.
							if (wls_settings.get("welcome_content_id") != null && wls_settings.get("welcome_content") != null) {
								Main.shared().welcomeContent = getGson().fromJson(wls_settings.get("welcome_content"), ContentModel.class);
								if (Main.shared().welcomeContent != null) {
									Main.shared().welcomeContent.loadAssets(null);
								}
							}
							else {
								Main.shared().welcomeContent = null;
								Main.shared().welcomeContentDisplayed = true;
								Main.saveOfflineWelcomeContentDisplayed();
							}

							// Labeled contents are rebuilt from the answer with unparsable entries
							// dropped and their assets preloaded. Without both keys the stored
							// list is cleared to null and that is saved too.
							if (wls_settings.get("labeled_contents_ids") != null && wls_settings.get("labeled_contents") != null) {
								JsonArray contentArray = wls_settings.get("labeled_contents").getAsJsonArray();
								List<ContentModel> items = new ArrayList<ContentModel>();
								for (JsonElement item : contentArray) {
									ContentModel cntModel = getGson().fromJson(item, ContentModel.class);
									if (cntModel != null) {
										cntModel.loadAssets(null);
										items.add(cntModel);
									}
								}
								Main.shared().labeledContents = new ContentModel[items.size()];
								items.toArray(Main.shared().labeledContents);
								Main.saveOfflineLabeledContents();
							} else {
								Main.shared().labeledContents = null;
								Main.saveOfflineLabeledContents();
							}

							// Categories are replaced, and any position beyond the count known
							// before is selected automatically.
							if (wls_settings.get("categories") != null) {
								// Count taken before the array is replaced; with no earlier
								// categories it is 0, so every position gets selected.
								int currentCategoriesCount = 0;
								if (!(Main.shared().categories == null)) {
									currentCategoriesCount = Main.shared().categories.length;
								}
										JsonArray catArray = wls_settings.get("categories").getAsJsonArray();
										List<CategoryModel> items = new ArrayList<CategoryModel>();
										for (JsonElement item : catArray) {
											CategoryModel catModel = getGson().fromJson(item, CategoryModel.class);
											if (catModel != null) {
												items.add(catModel);
											}
										}
										// A selection list must exist before positions are added
										// to it below.
										if (Main.shared().selectedCategories == null) {
											Main.shared().selectedCategories = new ArrayList<Integer>();
										}
										Main.shared().categories = new CategoryModel[items.size()];
										items.toArray(Main.shared().categories);
										Boolean refreshSelectedCategories = false;
										// Selection uses the 1-based position in the answer, not a
										// category field. Example: 3 known categories and 5 in the
										// answer add 4 and 5 to the selection if missing, leave 1
										// to 3 alone, and set the save flag.
										int i = 1;
										for (CategoryModel catItem : items) {
											catItem.loadAssets();
											if (i > currentCategoriesCount && !Main.shared().selectedCategories.contains(i)) {
										        Main.shared().selectedCategories.add(i);
												refreshSelectedCategories = true;
										    }
											i++;
										}
										// Stored only when something was added, so an unchanged
										// selection is not rewritten.
										if (refreshSelectedCategories) {
											Main.saveOfflineSelectedCategories();
										}
							}

							// Sidebar and home campaign come from the server only while no layout
							// config is chosen or no sidebar exists yet; once both are set, later
							// answers leave them alone.
							if (Main.shared().currentLayoutConfigID == 0 || Main.shared().sidebarItems == null) {
								if (wls_settings.get("sidebar_items") != null) {
									JsonArray sidebarArray = wls_settings.get("sidebar_items").getAsJsonArray();
									List<SidebarItemModel> items = new ArrayList<SidebarItemModel>();
									for (JsonElement item : sidebarArray) {
										SidebarItemModel sidebarModel = getGson().fromJson(item, SidebarItemModel.class);
										if (sidebarModel != null) {
											items.add(sidebarModel);
										}
									}
									Main.shared().sidebarItems = new SidebarItemModel[items.size()];
									items.toArray(Main.shared().sidebarItems);
								}

								// The home campaign needs a positive id and a spot object inside
								// home_campaign; anything less leaves the previous home campaign
								// spot in place.
								if (wls_settings.get("home_campaign_id") != null
										&& wls_settings.get("home_campaign_id").getAsLong() > 0
										&& wls_settings.get("home_campaign") != null
										&& wls_settings.get("home_campaign").getAsJsonObject().get("spot") != null) {
									JsonObject homeCampaignSpot = wls_settings.get("home_campaign").getAsJsonObject().get("spot").getAsJsonObject();
									// The spot is parsed as a beacon and wrapped with the campaign
									// id; a beacon without content is skipped.
									BeaconModel homeCampaignBeacon = APIClient.shared().gson().fromJson(homeCampaignSpot, BeaconModel.class);
									if (homeCampaignBeacon != null && homeCampaignBeacon.content != null) {
										Main.shared().homeCampaignSpot = new SpotModel(homeCampaignBeacon, wls_settings.get("home_campaign_id").getAsLong());
										// The process is built only so its content assets can load
										// ahead of showing; the result is not stored here.
										CurrentProcessModel homeCampaign = ContentLogic.shared().getProcessForCampaignWithSpot(Main.shared().homeCampaignSpot, true, false, false);
										if (homeCampaign != null && homeCampaign.content != null) {
											homeCampaign.content.loadAssets(null);
										}
									}
								}
							}

							// Layout configs are replaced. The first entry marked current is
							// adopted only while no config has been chosen, so a choice made
							// earlier is kept. Example: stored ID 0 and entries 3 (current) and 5
							// (current) choose 3.
							if (wls_settings.get("layout_configs") != null) {
								JsonArray layoutConfigs = wls_settings.get("layout_configs").getAsJsonArray();
								List<WLSLayoutConfigModel> items = new ArrayList<WLSLayoutConfigModel>();
								for (JsonElement item : layoutConfigs) {
									WLSLayoutConfigModel layoutConfig = getGson().fromJson(item, WLSLayoutConfigModel.class);
									if (layoutConfig != null) {
										if (Main.shared().currentLayoutConfigID == 0 && layoutConfig.is_current) {
											Main.shared().currentLayoutConfigID = layoutConfig.ID;
										}
										items.add(layoutConfig);
									}
								}
								Main.shared().layoutConfigs = new WLSLayoutConfigModel[items.size()];
								items.toArray(Main.shared().layoutConfigs);
								if (Main.shared().layoutConfigs != null) {
									// The config matching the chosen ID is applied, and every
									// config loads its assets whether chosen or not.
									for (WLSLayoutConfigModel lcItem : Main.shared().layoutConfigs) {
										if (Main.shared().currentLayoutConfigID != 0 && lcItem.ID == Main.shared().currentLayoutConfigID) {
											Main.setCurrentLayoutConfig(lcItem);
										}
										lcItem.loadAssets();
									}
								}
							}

							// Runs whenever wls_settings is present, even without layout_configs,
							// so the current config is stored again each time.
							Main.saveOfflineCurrentLayoutConfig();
						}
					}

					// Modules and settings are stored even when the answer had no wls_settings
					// object.
					Main.saveOfflineWLSSettings();
					Main.saveOfflineModules();

					if (!WLSConfig.BSKIS_SDK) {
						// 9: app loading screen
						if (FlowLogic.shared().loadingDelegate != null && FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_LOADING) {
							// The loading screen moves on only when IO permissions are granted;
							// otherwise it is left for the permission flow to continue it.
							if (Base.hasPermissions(BSKAppLogic.IO_PERMISSIONS)) {
								if (Main.shared().welcomeContent != null) {
									FlowLogic.shared().loadingDelegate.showWelcomeContent();
								}
								else {
									FlowLogic.shared().loadingDelegate.go();
								}
							}
						}
					}
				}

				@Override
				public void failure(RetrofitError error) {
					DebugLog.i("WLS SETTINGS FAILURE: (" + error.getUrl() + ")" + error.getMessage());
				}
			});
		}
	}

	/**
	 * Uploads the whole device and profile state: device fields, gender, birth year, register
	 * data, email, the selected categories and an optional profile image. Values that are missing
	 * are sent as defaults rather than left out, so the server always gets every field. The answer
	 * is only logged.
	 */
	public void saveDevice () {
		if (Main.shared().isOfflineMode) return;

		String android_id = Settings
				.Secure
				.getString(
						BSKAppLogic.getContext().getContentResolver(),
						Settings.Secure.ANDROID_ID
				);

		Map<String, String> params = APIClient.shared().getBaseMap();
		// Defaults sent when there is no profile: gender 0, birth year 0 for none, empty register
		// data and email.
		int gender = 0;
		int birth_year = 0;
		String registerData = "";
		String email = "";
		TypedFile image = null;
		if (Main.shared().currentProfile != null) {
			gender = Main.shared().currentProfile.gender;
			if (Main.shared().currentProfile.birthDate != null) {
				birth_year = Base.getYear(Main.shared().currentProfile.birthDate);
			}

			// Register data and email go only when the register module is on; otherwise both stay
			// "".
			if (Main.hasModule("register")) {
				// Register data needs both name and surname, and is then a JSON object with keys
				// name, surname, company, phone and www, where missing values become "".
				if (Main.shared().currentProfile.name != null && Main.shared().currentProfile.surname != null) {
					Map<Object, Object> registerDataParams = new HashMap<Object, Object>();
					registerDataParams.put("name", Main.shared().currentProfile.name);
					registerDataParams.put("surname", Main.shared().currentProfile.surname);
					registerDataParams.put("company", Main.shared().currentProfile.company != null ? Main.shared().currentProfile.company : "");
					registerDataParams.put("phone", Main.shared().currentProfile.phone != null ? Main.shared().currentProfile.phone : "");
					registerDataParams.put("www", Main.shared().currentProfile.www != null ? Main.shared().currentProfile.www : "");
					registerData = getGson().toJson(registerDataParams);
				}

				// A null email is sent as "", the same as having no register module.
				email = Main.shared().currentProfile.email;
				if (email == null) {
					email = "";
				}

				if (registerData == null) {
					registerData = "";
				}
			}

			// The image is sent as a multipart part only in the call chosen below.
			if (Main.shared().currentProfile.imgFile != null) {
				image = new TypedFile("multipart/form-data", Main.shared().currentProfile.imgFile);
			}
		}

		// Joins the selection with ";", e.g. [1, 4, 7] gives "1;4;7" and an empty or missing
		// selection gives "", the format parseDeviceData splits back.
		String catString = "";
		if (Main.shared().selectedCategories != null) {
			for (Integer catInt : Main.shared().selectedCategories) {
				catString += (catString.length() > 0)?";":"";
				catString += (catInt);
			}
		}

		// Same push token rule as the sign-in calls: null becomes "" in Main.
		if (Main.shared().pushToken == null) {
			Main.shared().pushToken = "";
		}
		params.put("device[push_token]", Main.shared().pushToken);
		params.put("device[uuid]", android_id.toUpperCase());
		params.put("device[device_name]", android.os.Build.MODEL);
		params.put("device[os_name]", "Android");
		params.put("device[os_version]", android.os.Build.VERSION.RELEASE);
		params.put("device[lang]", Locale.getDefault().getLanguage().toLowerCase());
		params.put("profile[gender]", Integer.toString(gender));
		params.put("profile[birth_year]", Integer.toString(birth_year));
		params.put("profile[register_data]", registerData);
		params.put("profile[email]", email);
		params.put("profile[categories]", catString);

		// The image variant is used only while the file still exists on disk; a profile whose
		// image file was removed falls back to the plain call.
		if (image != null && Main.shared().currentProfile.imgFile != null && Main.shared().currentProfile.imgFile.exists()) {
			APIClient.shared().service().saveDeviceWithImage(params, image, new Callback<JsonObject>() {
				@Override
				public void success(final JsonObject result, Response response) {
					DebugLog.i("SAVE DEVICE SUCCESS: " + result.toString());
				}
				@Override
				public void failure(RetrofitError error) {
					DebugLog.i("SAVE DEVICE WITH IMAGE FAILURE: " + error.getMessage());
				}
			});
		}
		else {
			// Plain upload without image; a success needs no handling.
			APIClient.shared().service().saveDevice(params, new Callback<JsonObject>() {
				@Override
				public void success(final JsonObject result, Response response) {
				}
				@Override
				public void failure(RetrofitError error) {
					DebugLog.i("SAVE DEVICE FAILURE: " + error.getMessage());
				}
			});
		}
	}

	/**
	 * Sends all open and ended stats sessions in one request. Ended sessions are handed over: the
	 * list in Main is emptied and stored before sending, so a later call does not send them again.
	 * A success may replace the engagement rules and reload the campaign lists.
	 */
	public void saveStats() {
		DebugLog.i("stats: saveStats");

		if (Main.shared().isOfflineMode) return;

		// isSavingStats is a two-second throttle. It is set just before the request and reset by a
		// timer 2000 ms later, whatever the answer. Calls in that window return here, before ended
		// sessions are taken, so those stay for the next call.
		if (Main.shared().isSavingStats) {
			return;
		}
		DebugLog.i("stats: it's not isSavingStats");

		// copy, so the other session lists are not merged into the beacon sessions themselves
		List<StatsSessionModel> sessions = (Main.shared().beaconStatsSessions != null) ? new ArrayList<StatsSessionModel>(Main.shared().beaconStatsSessions) : null;
		if (sessions == null) {
			sessions = new ArrayList<StatsSessionModel>();
		}
		if (Main.shared().wifiStatsSessions != null) {
			sessions.addAll(Main.shared().wifiStatsSessions);
		}
		if (Main.shared().geofenceStatsSessions != null) {
			sessions.addAll(Main.shared().geofenceStatsSessions);
		}
		if (Main.shared().barcodeStatsSessions != null) {
			sessions.addAll(Main.shared().barcodeStatsSessions);
		}
		if (Main.shared().endedStatsSessions != null) {
			sessions.addAll(Main.shared().endedStatsSessions);
		}
		// Reset and stored before the empty check, so the stored list is empty even when nothing
		// is sent.
		Main.shared().endedStatsSessions = new ArrayList<StatsSessionModel>();
		Main.saveOfflineEndedStatsSessions();

		// No sessions means no request and no throttle window.
		if (sessions.size() == 0) return;

		StatsSessionModel[] sessionsArray = new StatsSessionModel[sessions.size()];
		sessions.toArray(sessionsArray);

		// All sessions go as one JSON array in the single field sessions_json.
		String sessionsJSON = getGson().toJson(sessionsArray);

		Map<String, String> params = APIClient.shared().getBaseMap();
		params.put("sessions_json", sessionsJSON);

		DebugLog.i("stats: SAVING STATS SESSIONS: " + params);

		// The timer task only clears the flag; it does not resend anything.
		TimerTask refreshStatsTask = new TimerTask() {
			@Override
			public void run() {
				Main.shared().isSavingStats = false;
			}
		};
		// Each call starts its own Timer, and the flag is raised right after scheduling, before
		// the request goes out.
		new Timer().schedule(refreshStatsTask, 2000);
		Main.shared().isSavingStats = true;

		APIClient.shared().service().saveStats(params, new Callback<JsonObject>() {
			@Override
			public void success(final JsonObject result, Response response) {
				DebugLog.i("SAVE STATS SUCCESS: " + result.toString());

				// Rules replace the list in Main and are also stored as the local setting
				// engRules: the list is joined with ";" and Gson-encoded as a string, e.g. [a, b]
				// becomes "a;b" stored as a quoted JSON string.
				if (result.get("eng_rules") != null) {
					String engRulesString = result.get("eng_rules").getAsString();
					if (engRulesString != null) {
						Main.shared().engRules = Arrays.asList(engRulesString.split(";"));
					}

					String json = new Gson().toJson(TextUtils.join(";", Main.shared().engRules));
					Base.shared().saveLocalSetting("engRules", json);

					// Checked only inside the eng_rules branch, so an answer without eng_rules
					// never triggers a reload. When true it reloads users, events, beacons, wifis,
					// geofences and barcodes, but not maps.
					if (result.get("refresh_campaigns") != null && result.get("refresh_campaigns").getAsBoolean()) {
						APILogic.shared().users();
						APILogic.shared().events();
						APILogic.shared().beacons();
						APILogic.shared().wifis();
						APILogic.shared().geofences();
						APILogic.shared().barcodes();
					}
				}
			}

			@Override
			public void failure(RetrofitError error) {
				DebugLog.i("SAVE STATS FAILURE: (" + error.getUrl() + ")" + error.getMessage());
			}
		});
	}

	/**
	 * Reports one content refresh for a spot: its ID, type and campaign plus a ";" list of device
	 * ID, content length, time and the current local time. Needs a spot with content; otherwise
	 * nothing is sent.
	 */
	public void saveRefreshStats(SpotModel spot, long contentLength, long time) {
		DebugLog.i("stats: saveStats");

		if (Main.shared().isOfflineMode) return;

		if (spot != null && spot.content != null) {
			Map<String, String> params = APIClient.shared().getBaseMap();
			params.put("spot_id", Long.toString(spot.ID));
			params.put("spot_type", Integer.toString(spot.type));
			params.put("campaign_id", Long.toString(spot.content.campaignID));
			// Example: device 42, length 1024 and time 350 give "42;1024;350;" followed by the
			// current time as yyyy-MM-dd HH:mm:ss in the default zone. A null deviceID is written
			// as the text null.
			params.put("refresh_data", "" + Main.shared().deviceID + ";" + contentLength + ";" + time + ";" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

			DebugLog.i("SAVING REFRESH STATS: ");

			APIClient.shared().service().saveRefreshStats(params, new Callback<JsonObject>() {
				@Override
				public void success(final JsonObject result, Response response) {
					DebugLog.i("SAVE REFRESH STATS SUCCESS: " + result.toString());
				}

				@Override
				public void failure(RetrofitError error) {
					DebugLog.i("SAVE REFRESH STATS FAILURE: (" + error.getUrl() + ")" + error.getMessage());
				}
			});
		}
	}

	/**
	 * Records a view of a content with a caller-given type. It needs a device ID and a content.
	 * The answer is handled like saveStats: rules are replaced and stored, and refresh_campaigns
	 * reloads the six campaign lists.
	 */
	public void saveStatsViews(ContentModel content, int type) {
		if (Main.shared().isOfflineMode) return;
		// Without a device ID the row could not be tied to this device, so nothing is sent.
		if (Main.shared().deviceID == null) return;
		if (content == null) return;

		DebugLog.i("L6: content campaignID: " + content.campaignID);

		Map<String, String> params = APIClient.shared().getBaseMap();
		params.put("device_id", Long.toString(Main.shared().deviceID));
		params.put("user_id", Long.toString(content.userID));
		params.put("content_id", Long.toString(content.ID));
		params.put("campaign_id", Long.toString(content.campaignID));
		// The type is passed through unchanged; its values come from the callers.
		params.put("type", Integer.toString(type));
		params.put("dtm", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

		DebugLog.i("SAVING STATS VIEWS: ");

		// Same answer handling as saveStats; change both together to keep them alike.
		APIClient.shared().service().saveStatsViews(params, new Callback<JsonObject>() {
			@Override
			public void success(JsonObject result, Response response) {
				DebugLog.i("SAVE STATS VIEWS SUCCESS: " + result.toString());

				if (result.get("eng_rules") != null) {
					String engRulesString = result.get("eng_rules").getAsString();
					if (engRulesString != null) {
						Main.shared().engRules = Arrays.asList(engRulesString.split(";"));
					}

					String json = new Gson().toJson(TextUtils.join(";", Main.shared().engRules));
					Base.shared().saveLocalSetting("engRules", json);

					if (result.get("refresh_campaigns") != null && result.get("refresh_campaigns").getAsBoolean()) {
						APILogic.shared().users();
						APILogic.shared().events();
						APILogic.shared().beacons();
						APILogic.shared().wifis();
						APILogic.shared().geofences();
						APILogic.shared().barcodes();
					}
				}
			}

			@Override
			public void failure(RetrofitError error) {
				DebugLog.i("SAVE STATS VIEWS FAILURE: (" + error.getUrl() + ")" + error.getMessage());
			}
		});
	}

	/**
	 * Records a call-to-action event by name for a content; unlike saveStatsViews it sends no
	 * campaign_id and does not read the answer.
	 */
	public void saveStatsCTAEvents(ContentModel content, String eventName) {
		if (Main.shared().isOfflineMode) return;
		if (Main.shared().deviceID == null) return;

		if (content == null) return;

		// Needs a device ID and content, checked above; eventName is sent as given.
		Map<String, String> params = APIClient.shared().getBaseMap();
		params.put("device_id", Long.toString(Main.shared().deviceID));
		params.put("user_id", Long.toString(content.userID));
		params.put("content_id", Long.toString(content.ID));
		params.put("event_name", eventName);
		params.put("dtm", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

		DebugLog.i("SAVING STATS CTA Events: ");

		APIClient.shared().service().saveStatsCTAEvents(params, new Callback<JsonObject>() {
			@Override
			public void success(JsonObject result, Response response) {
				DebugLog.i("SAVE STATS CTA EVENTS SUCCESS: " + result.toString());
			}

			@Override
			public void failure(RetrofitError error) {
				DebugLog.i("SAVE STATS CTA EVENTS FAILURE: (" + error.getUrl() + ")" + error.getMessage());
			}
		});
	}

	/**
	 * Records where on a map the device was placed. A missing map spot or mapID 0 counts as no map
	 * and sends nothing.
	 */
	public void saveMapsStats(MapSpotModel mapSpot) {
		if (Main.shared().isOfflineMode) return;
		if (Main.shared().deviceID == null) return;

		if (mapSpot == null || mapSpot.mapID == 0) return;

		Map<String, String> params = APIClient.shared().getBaseMap();
		params.put("device_id", Long.toString(Main.shared().deviceID));
		params.put("map_id", Long.toString(mapSpot.mapID));
		// Coordinates go as "baseX;baseY", e.g. base 12.5 and 40 give "12.5;40.0" when those are
		// doubles.
		params.put("map_coords", "" + mapSpot.baseX + ";" + mapSpot.baseY);
		params.put("dtm", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

		DebugLog.i("SAVING MAPS STATS: ");

		APIClient.shared().service().saveMapsStats(params, new Callback<JsonObject>() {
			@Override
			public void success(JsonObject result, Response response) {
				DebugLog.i("SAVE MAPS STATS SUCCESS: " + result.toString());
			}

			@Override
			public void failure(RetrofitError error) {
				DebugLog.i("SAVE MAPS STATS FAILURE: (" + error.getUrl() + ")" + error.getMessage());
			}
		});
	}

	/**
	 * Sends beacon telemetry readings from a map with keys beacon_id, temp and battery. Only
	 * beacon_id is required; missing temp or battery are passed on as null values.
	 */
	public void saveTLMStats(HashMap<String, String> data) {
		if (Main.shared().isOfflineMode) return;

		// A missing map or beacon_id sends nothing.
		if (data == null || data.get("beacon_id") == null) return;

		Map<String, String> params = APIClient.shared().getBaseMap();
		params.put("beacon_id", data.get("beacon_id"));
		params.put("tlm_temp", data.get("temp"));
		params.put("tlm_battery", data.get("battery"));
		params.put("dtm", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

		DebugLog.i("SAVING TLM STATS: ");

		APIClient.shared().service().saveTLMStats(params, new Callback<JsonObject>() {
			@Override
			public void success(JsonObject result, Response response) {
				DebugLog.i("SAVE TLM STATS SUCCESS: " + result.toString());
			}

			@Override
			public void failure(RetrofitError error) {
				DebugLog.i("SAVE TLM STATS FAILURE: (" + error.getUrl() + ")" + error.getMessage());
			}
		});
	}

	/**
	 * Replaces the stored beacon list from the server, stores it, restarts ranging on the new list
	 * when BLE is supported, then refreshes prime beacon campaigns in the background. An answer
	 * without beacons changes nothing.
	 */
	public void beacons() {
		if (Main.shared().isOfflineMode) return;

		Map<String, String> params = APIClient.shared().getBaseMap();

		APIClient.shared().service().beacons(params, new Callback<JsonObject>() {
			@Override
			public void success(final JsonObject result, Response response) {
				if (result.get("beacons") != null) {
					JsonArray beaconArray = result.get("beacons").getAsJsonArray();
					List<BeaconModel> items = new ArrayList<BeaconModel>();
					for(JsonElement beacon : beaconArray) {
						BeaconModel beaconModel = getGson().fromJson(beacon, BeaconModel.class);
						// Entries are added as parsed, without a null check, unlike the content
						// lists in wlsSettings.
						items.add(beaconModel);
					}
					// The array is replaced as a whole, so beacons missing from the answer are
					// dropped.
					Main.shared().dbBeacons = new BeaconModel[items.size()];
					items.toArray(Main.shared().dbBeacons);

					DebugLog.i("BEACONS SUCCESS: " + Main.shared().dbBeacons.length);
					Main.saveOfflineBeacons();
					// Regions are rebuilt before ranging starts so ranging uses the new list.
					if (Main.shared().isBLESupported()) {
						BeaconsLogic.shared().initRegionsForBeacons();
						BeaconsLogic.shared().startRangingBeacons();
					}

					// AsyncTask.execute runs the refresh off the main thread, one task at a time
					// in the shared serial executor.
					AsyncTask.execute(new Runnable() {
						@Override
						public void run() {
							FlowLogic.refreshPrimeCampaigns(SpotModel.SPOT_TYPE_BEACON);
						}
					});
				}
			}

			@Override
			public void failure(RetrofitError error) {
				DebugLog.i("BEACONS FAILURE: " + error.getMessage());
			}
		});
	}

	/**
	 * Same replace-store-refresh sequence as beacons for Wi-Fi spots; ranging restarts only
	 * outside bootstrap mode.
	 */
	public void wifis() {
		if (Main.shared().isOfflineMode) return;

		Map<String, String> params = APIClient.shared().getBaseMap();

		APIClient.shared().service().wifis(params, new Callback<JsonObject>() {
			@Override
			public void success(final JsonObject result, Response response) {
				if (result.get("wifis") != null) {
					JsonArray wifiArray = result.get("wifis").getAsJsonArray();
					List<WifiModel> items = new ArrayList<WifiModel>();
					for(JsonElement wifi : wifiArray) {
						WifiModel wifiModel = getGson().fromJson(wifi, WifiModel.class);
						items.add(wifiModel);
					}
					Main.shared().dbWifis = new WifiModel[items.size()];
					items.toArray(Main.shared().dbWifis);

					Main.saveOfflineWifis();
					// In bootstrap mode the list is stored but ranging is not started.
					if (!Main.shared().isBootstrapMode) {
						WifiLogic.shared().startRangingWifis();
					}

					// Prime campaigns for Wi-Fi are refreshed in the background either way.
					AsyncTask.execute(new Runnable() {
						@Override
						public void run() {
							FlowLogic.refreshPrimeCampaigns(SpotModel.SPOT_TYPE_WIFI);
						}
					});
				}
			}

			@Override
			public void failure(RetrofitError error) {
				DebugLog.i("WIFIS FAILURE: " + error.getMessage());
			}
		});
	}

	/**
	 * Same sequence for geofences; region monitoring is reset outside bootstrap mode so it follows
	 * the new list.
	 */
	public void geofences() {
		if (Main.shared().isOfflineMode) return;

		Map<String, String> params = APIClient.shared().getBaseMap();

		APIClient.shared().service().geofences(params, new Callback<JsonObject>() {
			@Override
			public void success(final JsonObject result, Response response) {
				if (result.get("geofences") != null) {
					JsonArray geofenceArray = result.get("geofences").getAsJsonArray();
					List<GeofenceModel> items = new ArrayList<GeofenceModel>();
					for (JsonElement geofence : geofenceArray) {
						GeofenceModel geofenceModel = getGson().fromJson(geofence, GeofenceModel.class);
						items.add(geofenceModel);
					}
					Main.shared().dbGeofences = new GeofenceModel[items.size()];
					items.toArray(Main.shared().dbGeofences);
					DebugLog.i("GEOFENCES SUCCESS: " + Main.shared().dbGeofences.length);
					Main.saveOfflineGeofences();
					// Monitoring is reset only outside bootstrap mode; the list itself is stored
					// in both modes.
					if (!Main.shared().isBootstrapMode) {
						GeofencesLogic.shared().resetRangesMonitoring();
					}

					AsyncTask.execute(new Runnable() {
						@Override
						public void run() {
							FlowLogic.refreshPrimeCampaigns(SpotModel.SPOT_TYPE_GEOFENCE);
						}
					});
				}
			}

			@Override
			public void failure(RetrofitError error) {
				DebugLog.i("GEOFENCES FAILURE: " + error.getMessage());
			}
		});
	}

	/**
	 * Same sequence for barcodes, with no scanning step to restart: the list is replaced, stored
	 * and its prime campaigns refreshed.
	 */
	public void barcodes() {
		if (Main.shared().isOfflineMode) return;

		Map<String, String> params = APIClient.shared().getBaseMap();
		DebugLog.i("barcodes: " + params);

		APIClient.shared().service().barcodes(params, new Callback<JsonObject>() {
			@Override
			public void success(final JsonObject result, Response response) {
				if (result.get("barcodes") != null) {
					JsonArray barcodeArray = result.get("barcodes").getAsJsonArray();
					List<BarcodeModel> items = new ArrayList<BarcodeModel>();
					for (JsonElement barcode : barcodeArray) {
						BarcodeModel barcodeModel = getGson().fromJson(barcode, BarcodeModel.class);
						items.add(barcodeModel);
					}
					Main.shared().dbBarcodes = new BarcodeModel[items.size()];
					items.toArray(Main.shared().dbBarcodes);
					Main.saveOfflineBarcodes();

					AsyncTask.execute(new Runnable() {
						@Override
						public void run() {
							FlowLogic.refreshPrimeCampaigns(SpotModel.SPOT_TYPE_BARCODE);
						}
					});
				}
			}

			@Override
			public void failure(RetrofitError error) {
				DebugLog.i("BARCODES FAILURE: " + error.getMessage());
			}
		});
	}

	/**
	 * Replaces the user list. Each user is parsed with the info-content parser; any other prime
	 * campaigns in its raw JSON are refreshed in the background. Then each user loads assets,
	 * looks up its locality off the main thread and preloads its info content, and the list is
	 * stored.
	 */
	public void users() {
		if (Main.shared().isOfflineMode) { return; }

		Map<String, String> params = APIClient.shared().getBaseMap();

		APIClient.shared().service().users(params, new Callback<JsonObject>() {
			@Override
			public void success(final JsonObject result, Response response) {
				if (result.get("users") != null) {
					DebugLog.i("USERS SUCCESS: " + result.toString());
					JsonArray userArray = result.get("users").getAsJsonArray();
					List<UserModel> items = new ArrayList<UserModel>();
					for (final JsonElement user : userArray) {
						// Parsed with the info-content parser so infoContent is filled for the
						// preload below.
						UserModel userModel = getGsonWithInfoContent().fromJson(user, UserModel.class);
						// The raw JSON element is captured, not the parsed model, because the
						// array is read from it when the task runs.
						if (user.getAsJsonObject().get("other_prime_campaigns") != null) {
							AsyncTask.execute(new Runnable() {
								@Override
								public void run() {
									FlowLogic.refreshOtherPrimeCampaigns(user.getAsJsonObject().get("other_prime_campaigns").getAsJsonArray());
								}
							});
						}
						items.add(userModel);
					}

					Main.shared().dbUsers = new UserModel[items.size()];
					items.toArray(Main.shared().dbUsers);

					// Assets and info content load on the calling thread; only the locality lookup
					// is moved to the background.
					for (final UserModel usr : items) {
						usr.loadAssets();
						AsyncTask.execute(new Runnable() {
							@Override
							public void run() {
								usr.getLocality();
							}
						});
						if (usr.infoContent != null) {
							DebugLog.d("info_content");
							usr.infoContent.loadAssets(null);
						}
					}

					Main.saveOfflineUsers();
				}
			}

			@Override
			public void failure(RetrofitError error) {
				DebugLog.i("USERS FAILURE: " + error.getMessage());
			}
		});
	}

	/**
	 * Replaces the map list and preloads assets only for prime maps; other maps keep theirs
	 * unloaded until needed.
	 */
	public void maps() {
		if (Main.shared().isOfflineMode) return;

		Map<String, String> params = APIClient.shared().getBaseMap();

		APIClient.shared().service().maps(params, new Callback<JsonObject>() {
			@Override
			public void success(final JsonObject result, Response response) {
				if (result.get("maps") != null) {
					JsonArray mapsArray = result.get("maps").getAsJsonArray();
					List<MapModel> items = new ArrayList<MapModel>();
					for(JsonElement map : mapsArray) {
						MapModel mapModel = getGson().fromJson(map, MapModel.class);
						items.add(mapModel);
					}
					Main.shared().dbMaps = new MapModel[items.size()];
					items.toArray(Main.shared().dbMaps);

					if (Main.shared().dbMaps != null) {
						for (MapModel mapModel : Main.shared().dbMaps) {
							// Null entries, which the loop above can add, are skipped here.
							if (mapModel != null && mapModel.isPrime) {
								mapModel.loadAssets(null);
							}
						}
					}

					Main.saveOfflineMaps();
				}
			}

			@Override
			public void failure(RetrofitError error) {
				DebugLog.i("MAPS FAILURE: " + error.getMessage());
			}
		});
	}

	/**
	 * Replaces the event list while keeping each event's calendar export IDs, which exist only on
	 * the device. Events missing from the answer are dropped, together with their export IDs.
	 */
	public void events() {
		if (Main.shared().isOfflineMode) return;

		Map<String, String> params = APIClient.shared().getBaseMap();

		APIClient.shared().service().events(params, new Callback<JsonObject>() {
			@Override
			public void success(final JsonObject result, Response response) {
				if (result.get("events") != null) {
					JsonArray eventsArray = result.get("events").getAsJsonArray();
					List<EventModel> items = new ArrayList<EventModel>();
					ArrayList<EventModel> oldDBEvents;
					// A working copy of the old events; matches are removed from it so each old
					// event hands its IDs to at most one new event.
					if (Main.shared().dbEvents == null) {
						oldDBEvents = null;
					}
					else {
						oldDBEvents = new ArrayList<EventModel>(Arrays.asList(Main.shared().dbEvents));
					}
					for(JsonElement event : eventsArray) {
						EventModel eventModel = getGson().fromJson(event, EventModel.class);
						if (eventModel == null) {
							continue;
						}

						// Example: old events 5 and 9, answer 9 and 12 — 9 takes the old 9's
						// export IDs, 12 has none, and 5 is dropped. If the answer repeats ID 9,
						// only the first copy gets the IDs.
						if (oldDBEvents != null) {
							int idx = 0;
							Boolean found = false;
							for (EventModel oldDBEvent : oldDBEvents) {
								if (oldDBEvent.ID == eventModel.ID) {
									eventModel.exportedToCalendarId = oldDBEvent.exportedToCalendarId;
									eventModel.exportedEventId = oldDBEvent.exportedEventId;
									found = true;
									break;
								}
								idx++;
							}
							// Removal happens after the loop, using the index counted in it, so
							// the list is never changed while it is being iterated.
							if (found) {
								oldDBEvents.remove(idx);
							}
						}

						items.add(eventModel);
					}
					// Stored after the merge, so export IDs survive the next load too.
					Main.shared().dbEvents = new EventModel[items.size()];
					items.toArray(Main.shared().dbEvents);
					Main.saveOfflineEvents();
				}
			}

			@Override
			public void failure(RetrofitError error) {
				DebugLog.i("EVENTS FAILURE: " + error.getMessage());
			}
		});
	}

	/**
	 * Signs the device up for an event or withdraws it; the answer is only logged.
	 */
	public void setEventUser(final long eventID, Boolean signUp) {
		if (Main.shared().isOfflineMode) return;

		Map<String, String> params = APIClient.shared().getBaseMap();
		params.put("event_id", Long.toString(eventID));
		// signUp must not be null because it is unboxed here; true sends "1" and false sends "0".
		params.put("sign_up", signUp ? "1" : "0");
		APIClient.shared().service().setEventUser(params, new Callback<JsonObject>() {
			@Override
			public void success(final JsonObject result, Response response) {
				DebugLog.i("set_event_user SUCCESS");
			}

			@Override
			public void failure(RetrofitError error) {
				DebugLog.i("set_event_user FAILURE: " + error.getMessage());
			}
		});
	}

	/**
	 * Loads the beacons of one user into dbUserBeacons, separate from dbBeacons, and does not
	 * store them offline.
	 */
	public void userBeacons(final Long userID) {
		if (Main.shared().isOfflineMode) return;

		// Marks which user's beacons are loading; cleared on success and on failure so it never
		// outlives the request.
		Main.shared().downloadingBeaconsUserID = userID;
		Map<String, Long> user_data = new HashMap<String, Long>();
		user_data.put("user[id]", userID);
		APIClient.shared().service().userBeacons(user_data, new Callback<JsonObject>() {
			@Override
			public void success(final JsonObject result, Response response) {
				DebugLog.i("USER BEACONS SUCCESS: " + result.toString());
				// The answer must contain a beacons key; it is read without a check.
				JsonArray beaconArray = result.get("beacons").getAsJsonArray();
				List<BeaconModel> items = new ArrayList<BeaconModel>();
				for(JsonElement beacon : beaconArray) {
					BeaconModel beaconModel = getGson().fromJson(beacon, BeaconModel.class);
					items.add(beaconModel);
				}
				// The previous user's beacons are replaced as a whole.
				Main.shared().dbUserBeacons = new BeaconModel[items.size()];
				items.toArray(Main.shared().dbUserBeacons);
				Main.shared().downloadingBeaconsUserID = null;
			}

			@Override
			public void failure(RetrofitError error) {
				DebugLog.i("USER BEACONS FAILURE: " + error.getMessage());
				// A failure keeps the previous dbUserBeacons list.
				Main.shared().downloadingBeaconsUserID = null;
			}
		});
	}

	/**
	 * Sends one text line to the server log; the answer is ignored and a failure is only logged
	 * locally.
	 */
	public void save_log(String logStr) {
		if (Main.shared().isOfflineMode) return;

		Map<String, String> params = APIClient.shared().getBaseMap();
		params.put("log", logStr);

		APIClient.shared().service().save_log(params, new Callback<JsonObject>() {
			@Override
			public void success(final JsonObject result, Response response) {
			}

			@Override
			public void failure(RetrofitError error) {
				DebugLog.i("SAVE_LOG FAILURE: " + error.getMessage());
			}
		});
	}

	/**
	 * Gets a file in two stages. A cached high-quality copy is returned at once through hqSuccess
	 * with no request. Otherwise an optional low-quality URL and the main URL are downloaded at
	 * the same time. Each is saved under the MD5 hex of its own URL and reported through lqSuccess
	 * or hqSuccess. Their callbacks can arrive in either order.
	 */
	public void staggedFile(final String ID, final String urlString, final String fastUrlString, final StaggedFileDelegate delegate) {
		if (urlString == null) return;

		// Cache name is the 32 lowercase hex chars of the URL's MD5, so the same URL always maps
		// to the same file, and getFile uses the same key.
		final File file = BSKAppLogic.getLocalStorageFile(new String(Hex.encodeHex(DigestUtils.md5(urlString))));
		// A cached HQ file ends the call here; the LQ URL is not fetched.
		if (file != null && file.exists()) {
			DebugLog.i("staggedFile: File from local storage");
			if (delegate != null) {
				delegate.StaggedFile_hqSuccess(ID, file);
			}
		}
		else {
			DebugLog.i("staggedFile: File from URL: " + urlString + " (" + fastUrlString + ")");

			// The LQ request is made only when a fast URL is given and APIClient accepts it as a
			// new download; both callbacks then release it.
			if (fastUrlString != null && !fastUrlString.equals("") && APIClient.shared().setDownloadingUrl(fastUrlString)) {
				// The LQ copy has its own cache name, so it never overwrites the HQ file.
				final File fileLQ = BSKAppLogic.getLocalStorageFile(new String(Hex.encodeHex(DigestUtils.md5(fastUrlString))));

				APIClient.shared().service().getFile(fastUrlString, new Callback<Response>() {
					@Override
					public void success(Response responseIn, Response response) {
						// Released first so a later call for the same URL can download again even
						// if saving fails.
						APIClient.shared().endDownloadingUrl(fastUrlString);

						try {
							byte[] bodyBytes = Base.getBytesFromStream(responseIn.getBody().in());
							// An empty body writes nothing, yet the delegate still gets the File,
							// which may not exist yet.
							if (bodyBytes != null && bodyBytes.length > 0) {
								Base.saveBytesToFile(bodyBytes, fileLQ.getAbsolutePath());
							}

							// Picasso drops any image it cached for this path so the new bytes are
							// shown.
							Picasso.with(BSKAppLogic.getContext()).invalidate(fileLQ);
							if (delegate != null) {
								delegate.StaggedFile_lqSuccess(ID, fileLQ);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}

					}

					// An LQ failure is only logged; the delegate hears nothing and relies on the
					// HQ result.
					@Override
					public void failure(RetrofitError error) {
						APIClient.shared().endDownloadingUrl(fastUrlString);

						DebugLog.i("Failure getting url file " + error.getMessage() + " (url: " + error.getUrl() + ")");
					}
				});
			}

			// The HQ request follows the same claim rule; when the URL is already being fetched,
			// this call reports nothing for it.
			if (urlString != null && !urlString.equals("") && APIClient.shared().setDownloadingUrl(urlString)) {
				// Each HQ download is also reported to the server log through save_log.
				save_log("File from URL: " + urlString + " - " + file.getAbsolutePath());

				APIClient.shared().service().getFile(urlString, new Callback<Response>() {
					@Override
					public void success(Response responseIn, Response response) {
						// Released before reading the body, as in the LQ branch.
						APIClient.shared().endDownloadingUrl(urlString);

						DebugLog.i("staggedFile: download HQ file success");
						try {
							byte[] bodyBytes = Base.getBytesFromStream(responseIn.getBody().in());
							if (bodyBytes != null && bodyBytes.length > 0) {
								Base.saveBytesToFile(bodyBytes, file.getAbsolutePath());
							}

							Picasso.with(BSKAppLogic.getContext()).invalidate(file);
							if (delegate != null) {
								delegate.StaggedFile_hqSuccess(ID, file);
							}
						} catch (IOException e) {
							// On a read or save error the delegate gets hqSuccess with null.
							e.printStackTrace();
							if (delegate != null) {
								delegate.StaggedFile_hqSuccess(ID, null);
							}
						}

					}

					@Override
					public void failure(RetrofitError error) {
						APIClient.shared().endDownloadingUrl(urlString);

						DebugLog.i("Failure getting url file " + error.getMessage() + " (url: " + error.getUrl() + ")");

						// A failed HQ download also reports null, so the delegate gets an HQ
						// answer both on success and on failure.
						if (delegate != null) {
							delegate.StaggedFile_hqSuccess(ID, null);
						}
					}
				});
			}
		}
	}

	/**
	 * Gets one file with the same MD5 cache as staggedFile. A cached copy is returned at once.
	 * Otherwise the URL is fetched through a one-off Retrofit adapter bound to the URL's own host,
	 * following redirects. The result, or null on any failure, goes to hqSuccess. Unlike the other
	 * requests it has no offline check.
	 */
	public void getFile(final String ID, final String urlString, final StaggedFileDelegate delegate) {
		if (urlString == null) return;

		// Same cache name as staggedFile, so a file fetched by either method is found by both.
		final File file = BSKAppLogic.getLocalStorageFile(new String(Hex.encodeHex(DigestUtils.md5(urlString))));
		if (file != null && file.exists()) {
			DebugLog.i("getFile: File from local storage: " + urlString);
			if (delegate != null) {
				delegate.StaggedFile_hqSuccess(ID, file);
			}
		}
		else if (urlString != null && !urlString.equals("") && APIClient.shared().setDownloadingUrl(urlString)) {
			// Runs only when APIClient accepts the URL as a new download; every path below
			// releases it.
			try {
				URL url = new URL(urlString);
				// The request uses a one-off adapter whose endpoint is scheme plus host and port. The
				// path goes without its leading slash and keeps any query, e.g. /a/b.png?v=2 gives
				// "a/b.png?v=2".
				String host = url.getProtocol() + "://" + url.getAuthority();
				String fileString = url.getFile().substring(1);

				// A new OkHttp client follows redirects, including between http and https.
				OkHttpClient okClient = new OkHttpClient();
				okClient.setFollowRedirects(true);
				okClient.setFollowSslRedirects(true);
				final RestAdapter.Builder builder = new RestAdapter.Builder()
						.setClient(new OkClient(okClient))
						.setEndpoint(host);
				final RestAdapter restAdapter = builder.build();
				if (restAdapter != null) {
					// The path part is the relative file string built above, e.g. "a/b.png?v=2",
					// resolved against the one-off endpoint.
					restAdapter.create(APIInterface.class).getFile(fileString, new Callback<Response>() {
						@Override
						public void success(Response responseIn, Response response) {
							APIClient.shared().endDownloadingUrl(urlString);

							DebugLog.i("getFile: download HQ file success");
							try {
								byte[] bodyBytes = Base.getBytesFromStream(responseIn.getBody().in());
								// An empty body writes nothing, but the delegate still gets the
								// File.
								if (bodyBytes != null && bodyBytes.length > 0) {
									Base.saveBytesToFile(bodyBytes, file.getAbsolutePath());
								}

								if (delegate != null) {
									delegate.StaggedFile_hqSuccess(ID, file);
								}
							} catch (IOException e) {
								e.printStackTrace();
								if (delegate != null) {
									delegate.StaggedFile_hqSuccess(ID, null);
								}
							}
						}

						@Override
						public void failure(RetrofitError error) {
							APIClient.shared().endDownloadingUrl(urlString);

							DebugLog.i("Failure getting url file " + error.getMessage() + " (url: " + error.getUrl() + ")");

							if (delegate != null) {
								delegate.StaggedFile_hqSuccess(ID, null);
							}
						}
					});
				}
			} catch (MalformedURLException e) {
				// A URL that cannot be parsed releases the claim and reports null, as a failed
				// download does.
				APIClient.shared().endDownloadingUrl(urlString);
				if (delegate != null) {
					delegate.StaggedFile_hqSuccess(ID, null);
				}
			}
		}
	}

	/**
	 * Loyalty points
	 */

	public void refreshLoyaltyPoints(final long loyaltyID) {
		// Asks the server for the current points of one loyalty item when the loyalty module is
		// on. The local item gets new points and feedback and loses its pending mark. If the
		// current process shows this loyalty, its content is shown again at high priority.
		if (Main.shared().isOfflineMode) return;
		if (!Main.hasModule("loyalty")) return;

		Map<String, String> params = APIClient.shared().getBaseMap();
		params.put("loyalty_id", String.valueOf(loyaltyID));

		DebugLog.i("Refresh Loyalty points: " + params);

		APIClient.shared().service().refreshLoyaltyPoints(params, new Callback<JsonObject>() {
			@Override
			public void success(final JsonObject jsonObject, final Response response) {
				DebugLog.i("LOG: REFRESH LOYALTY POINTS SUCCESS: " + jsonObject.toString());
				// Needs loyalty_id and a non-null points value; otherwise the local item stays
				// pending.
				if (jsonObject.get("loyalty_id") == null || jsonObject.get("points") == null || jsonObject.get("points").isJsonNull()) return;

				// Only an item already known locally is updated; an unknown ID is ignored.
				LoyaltyModel loyalty = Main.getLoyaltyPointsItemWithID(jsonObject.get("loyalty_id").getAsLong());
				if (loyalty == null) return;

				loyalty.points = jsonObject.get("points").getAsInt();
				// Clears the pending mark that addLoyaltyPoints sets before calling this method.
				loyalty.pending = false;
				if (jsonObject.get("feedback_msg") != null && !jsonObject.get("feedback_msg").isJsonNull()) {
					loyalty.feedback_msg = jsonObject.get("feedback_msg").getAsString();
				}
				else {
					loyalty.feedback_msg = "";
				}
				Main.addLoyaltyPointsItem(loyalty);

				// Content is shown again only when the current process holds this same loyalty
				// item.
				if (Main.shared().currentProcess != null && Main.shared().currentProcess.loyalty != null && Main.shared().currentProcess.loyalty.ID == loyalty.ID) {
					FlowLogic.shared().showUserContent(Main.shared().currentProcess, true, ContentLogic.CONTENT_PRIORITY_HIGH);
				}
			}

			@Override
			public void failure(RetrofitError error) {
				DebugLog.i("REFRESH LOYALTY POINTS FAILURE: (" + error.getUrl() + ")" + error.getMessage());
			}
		});
	}

	/**
	 * Same as the full overload with an empty feedback message.
	 */
	public void addLoyaltyPoints(LoyaltyModel loyalty, SpotModel spot, int points, Boolean forceAdd, Boolean refreshContent) {
		this.addLoyaltyPoints(loyalty, spot, points, "", forceAdd, refreshContent);
	}

	/**
	 * Asks the server to add points to a loyalty item for a spot, if the loyalty module is on. The
	 * answer updates the local item, flags related deal loyalties as pending and refreshes them.
	 * Unless a newer request for the same item went out since, it then updates the content on
	 * screen.
	 */
	public void addLoyaltyPoints(final LoyaltyModel loyalty, final SpotModel spot, int points, String feedbackMsg, Boolean forceAdd, final Boolean refreshContent) {
		if (Main.shared().isOfflineMode) return;
		if (loyalty == null || spot == null) return;
		if (!Main.hasModule("loyalty")) return;

		Map<String, String> params = APIClient.shared().getBaseMap();
		params.put("device_id",String.valueOf(Main.shared().deviceID));
		params.put("loyalty_id", String.valueOf(loyalty.ID));
		params.put("add_points", String.valueOf(points));
		params.put("feedback_msg", feedbackMsg);
		// Push spots send their ID as campaign_id; every other spot type sends it as spot_id.
		if (spot.type != SpotModel.SPOT_TYPE_PUSH) {
			params.put("spot_id", String.valueOf(spot.ID));
		}
		else {
			params.put("campaign_id", String.valueOf(spot.ID));
		}
		params.put("spot_type", String.valueOf(spot.type));
		// forceAdd true sends "1", false sends "0"; it must not be null because it is unboxed.
		params.put("force_add", (forceAdd)?"1":"0");

		DebugLog.i("Add Loyalty points: " + params);

		// The map is created on first use and keeps one timestamp per loyalty ID.
		if (add_loyalty_points_calls == null) {
			add_loyalty_points_calls = new HashMap<Long, Long>();
		}
		// Taken before sending, so the newest request for an item has the largest stored time.
		final long nanoTime = System.nanoTime();
		add_loyalty_points_calls.put(loyalty.ID, Long.valueOf(nanoTime));

		APIClient.shared().service().addLoyaltyPoints(params, new Callback<JsonObject>() {
			@Override
			public void success(final JsonObject jsonObject, final Response response) {
				DebugLog.i("LOG: ADD LOYALTY POINTS SUCCESS: " + jsonObject.toString());
				// points and points_added must both be present. can_add_points is read below
				// without a check, so the answer must carry it too.
				if (jsonObject.get("points") == null || jsonObject.get("points_added") == null) return;

				// A JSON null for points counts as 0.
				int points = (jsonObject.get("points").isJsonNull()) ? 0 : jsonObject.get("points").getAsInt();

				// Falls back to the passed-in item when the item is not stored locally yet.
				LoyaltyModel loyalty_points = Main.getLoyaltyPointsItemWithID(loyalty.ID);
				if (loyalty_points == null) {
					loyalty_points = loyalty;
				}
				// A card already on screen before its first answer (points -1) is shown again with it
				boolean firstAnswer = loyalty_points.points < 0 && FlowLogic.shared().contentDelegate == FlowLogic.shared().flowItemFragmentDelegate;
				loyalty_points.points = points;
				loyalty_points.points_added = (jsonObject.get("points_added").getAsInt() == 1);
				// Flags are 1 for true; any other number is false.
				loyalty_points.can_add_points = (jsonObject.get("can_add_points").getAsInt() == 1);
				if (jsonObject.get("feedback_msg") != null && !jsonObject.get("feedback_msg").isJsonNull()) {
					loyalty_points.feedback_msg = jsonObject.get("feedback_msg").getAsString();
				}
				else {
					loyalty_points.feedback_msg = "";
				}

				// Deal check runs on the updated points, before the item is stored.
				CurrentProcessModel loyaltyDealsProcess = ContentLogic.shared().isLoyaltyDeal(loyalty_points, spot);

				Main.addLoyaltyPointsItem(loyalty_points);

				// Each listed loyalty ID known locally is marked pending, stored and refreshed;
				// unknown IDs are skipped.
				if (jsonObject.get("refresh_deal_loyalties") != null && !jsonObject.get("refresh_deal_loyalties").isJsonNull()) {
					JsonArray loyaltyArray = jsonObject.get("refresh_deal_loyalties").getAsJsonArray();
					for (JsonElement el : loyaltyArray) {
						if (el == null) continue;
						LoyaltyModel loy = Main.getLoyaltyPointsItemWithID(el.getAsLong());
						if (loy != null) {
							loy.pending = true;
							Main.addLoyaltyPointsItem(loy);
							APILogic.shared().refreshLoyaltyPoints(el.getAsLong());
						}
					}
				}

				// A missing entry or a newer stored time means another request has since gone out
				// for this item, so the state above is kept but the screen is left alone.
				if (add_loyalty_points_calls != null && (add_loyalty_points_calls.get(loyalty.ID) == null || add_loyalty_points_calls.get(loyalty.ID) > nanoTime)) {
					DebugLog.i("L3: old add_loyalty_points call - not refreshing content");
					return; //It was maybe old call
				}

				// The test below reads as (content screen and same spot) or (preview screen and
				// same loyalty), since && binds tighter than ||.
				if (Main.shared().currentProcess != null) {
					// 6: loyalty content screen
					if (FlowLogic.shared().isContentScreen() && (Main.shared().currentProcess.spot != null && Main.shared().currentProcess.spot.ID == spot.ID) || (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_PREVIEW && Main.shared().currentProcess.loyalty != null && Main.shared().currentProcess.loyalty.ID == loyalty_points.ID)) {
						if (loyaltyDealsProcess != null) {
							// A reached deal replaces the current content: the screen is set to
							// preview, the deal is shown at high priority and its own loyalty is
							// marked pending and refreshed.
							FlowLogic.shared().current_screen = FlowLogic.CURRENT_SCREEN_PREVIEW;
							ContentLogic.shared().showUserContent(loyaltyDealsProcess, true, ContentLogic.CONTENT_PRIORITY_HIGH, true);
							if (loyaltyDealsProcess.loyalty != null) {
								loyaltyDealsProcess.loyalty.pending = true;
								Main.addLoyaltyPointsItem(loyaltyDealsProcess.loyalty);
								APILogic.shared().refreshLoyaltyPoints(loyaltyDealsProcess.loyalty.ID);
							}
						} else {
							// Without a deal, the spot's process is rebuilt and given the updated
							// loyalty item.
							CurrentProcessModel currProc = ContentLogic.shared().getProcessForCampaignWithSpot(spot, false, false, true);
							if (currProc != null) {
								currProc.loyalty = loyalty_points;
							}
							// The second argument is true when points were added or this is the
							// first answer for a card already on screen.
							if (refreshContent) {
								FlowLogic.shared().showUserContent(currProc, loyalty_points.points_added || firstAnswer, ContentLogic.CONTENT_PRIORITY_HIGH);
							}
						}
					}
				}
				else {
					DebugLog.i("currentProcess == null");
				}
			}

			@Override
			public void failure(RetrofitError error) {
				DebugLog.i("ADD LOYALTY POINTS FAILURE: (" + error.getUrl() + ")" + error.getMessage());
			}
		});
	}

	/**
	 * Fetches one campaign by ID as push-triggered; the answer goes to getCampaignSuccess.
	 */
	public void getCampaign(long campaignID) {
		if (Main.shared().isOfflineMode) return;

		Map<String, String> params = APIClient.shared().getBaseMap();
		params.put("campaign_id", String.valueOf(campaignID));
		// is_push_triggered is always 1 here, as in getCampaignForSpot.
		params.put("is_push_triggered", String.valueOf(1));

		DebugLog.i("Get campaign with ID");

		APIClient.shared().service().getCampaign(params, new Callback<JsonObject>() {
			@Override
			public void success(JsonObject jsonObject, Response response) {
				getCampaignSuccess(jsonObject);
			}

			@Override
			public void failure(RetrofitError error) {
				DebugLog.i("GET CAMPAIGN FAILURE: (" + error.getUrl() + ")" + error.getMessage());
			}
		});
	}

	/**
	 * Turns a campaign answer into a content process and adds its content to the contents list
	 * with NOTIFY_ALWAYS. The spot_type text picks the model used to parse the spot,
	 * case-insensitively; an unknown type adds nothing. Public, so it can handle a campaign answer
	 * obtained outside getCampaign.
	 */
	public void getCampaignSuccess(JsonObject result) {
		DebugLog.i("GET CAMPAIGN SUCCESS: " + result.toString());
		String spotTypeStr = (result.get("spot_type") != null)?result.get("spot_type").getAsString():null;
		CurrentProcessModel contentProcess = null;
		// With no spot_type nothing happens. Once a type is given, a spot object must be present
		// because it is read without a check.
		if (spotTypeStr != null && !spotTypeStr.isEmpty()) {
			JsonObject spot = result.get("spot").getAsJsonObject();
			if (spot != null) {
				if (spotTypeStr.equalsIgnoreCase("beacon")) {
					BeaconModel beacon = getGson().fromJson(spot, BeaconModel.class);
					SpotModel beaconSpot = new SpotModel(beacon);
					contentProcess = ContentLogic.shared().getProcessForCampaignWithSpot(beaconSpot);
				}
				else if (spotTypeStr.equalsIgnoreCase("wifi")) {
					WifiModel wifi = getGson().fromJson(spot, WifiModel.class);
					SpotModel wifiSpot = new SpotModel(wifi);
					contentProcess = ContentLogic.shared().getProcessForCampaignWithSpot(wifiSpot);
				}
				else if (spotTypeStr.equalsIgnoreCase("geofence")) {
					GeofenceModel geofence = getGson().fromJson(spot, GeofenceModel.class);
					SpotModel geofenceSpot = new SpotModel(geofence);
					contentProcess = ContentLogic.shared().getProcessForCampaignWithSpot(geofenceSpot);
				}
				else if (spotTypeStr.equalsIgnoreCase("barcode")) {
					BarcodeModel barcode = getGson().fromJson(spot, BarcodeModel.class);
					SpotModel barcodeSpot = new SpotModel(barcode);
					contentProcess = ContentLogic.shared().getProcessForCampaignWithSpot(barcodeSpot);
				}
				else if (spotTypeStr.equalsIgnoreCase("push")) {
					BeaconModel pushBeacon = getGson().fromJson(spot, BeaconModel.class);
					// Push campaigns are parsed as beacons and wrapped with the answer's
					// campaign_id, which must then be present.
					SpotModel pushSpot = new SpotModel(pushBeacon, result.get("campaign_id").getAsLong());
					contentProcess = ContentLogic.shared().getProcessForCampaignWithSpot(pushSpot);
				}
			}
			// Added only when a process could be built for the spot.
			if (contentProcess != null) {
				ContentsListLogic.addItemWithContent(contentProcess.content, ContentsListLogic.NOTIFY_ALWAYS);
			}
		}
	}

	/**
	 * Asks the server for page metadata of a URL and passes the first result to the delegate as a
	 * URLContentModel.
	 */
	public void head_for_url(String url, final LoadHeadDelegate delegate) {
		if (Main.shared().isOfflineMode) return;

		Map<String, String> params = APIClient.shared().getBaseMap();
		params.put("url", url);
		DebugLog.i("HEAD FOR URL: " + params);

		APIClient.shared().service().headForUrl(params, new Callback<JsonObject>() {
			@Override
			public void success(final JsonObject result, Response response) {
				// Without a heads key, or on failure, the delegate is not called at all.
				if (result.get("heads") != null) {
					JsonArray headsArray = result.get("heads").getAsJsonArray();
					// The first head must carry url, title, description, favicon_path, img_path
					// and keywords, as each is read without a check. lastHeadSync records when
					// this metadata was fetched.
					if (headsArray.size() > 0) {
						JsonObject obj = headsArray.get(0).getAsJsonObject();
						DebugLog.i("HEAD FOR URL SUCCESS: " + obj.get("favicon_path").getAsString());

						URLContentModel url = new URLContentModel();
						url.url = obj.get("url").getAsString();
						url.title = obj.get("title").getAsString();
						url.description = obj.get("description").getAsString();
						url.faviconPath = obj.get("favicon_path").getAsString();
						url.imgPath = obj.get("img_path").getAsString();
						url.keywords = obj.get("keywords").getAsString();
						url.lastHeadSync = new Date();

						if (delegate != null) {
							delegate.LoadHead_success(url);
						}
					}
					else {
						// An empty heads array gives the delegate null, which tells it that no
						// metadata was found.
						if (delegate != null) {
							delegate.LoadHead_success(null);
						}
					}
				}
			}

			@Override
			public void failure(RetrofitError error) {
				DebugLog.i("HEAD FOR URL FAILURE: " + error.getMessage());
			}
		});
	}

	/**
	 * Adds users from the answer to dbUsers as URL-triggered primes, skipping those already known.
	 * Then all users load assets and localities, and the list is stored. On the list screen, the
	 * last user in the list becomes current.
	 */
	public void getUserAsPrime(final long userID) {
		if (Main.shared().isOfflineMode) return;

		Map<String, String> params = APIClient.shared().getBaseMap();
		params.put("user_id", String.valueOf(userID));
		params.put("is_url_triggered", String.valueOf(1));

		APIClient.shared().service().getUserAsPrime(params, new Callback<JsonObject>() {
			@Override
			public void success(final JsonObject result, Response response) {
				if (result.get("users") != null) {
					JsonArray userArray = result.get("users").getAsJsonArray();
					// Starts from the existing users so adding primes never drops anyone.
					List<UserModel> items = (Main.shared().dbUsers != null) ? new ArrayList<UserModel>(Arrays.asList(Main.shared().dbUsers)) : new ArrayList<UserModel>();
					for (JsonElement user : userArray) {
						UserModel userModel = getGson().fromJson(user, UserModel.class);
						//Check if user already exist?
						UserModel dbUserModel = Main.userByID(userModel.ID);
						// A user whose ID is already known is skipped, so the stored copy is kept.
						if (dbUserModel != null) {
							continue;
						}

						items.add(userModel);
					}

					Main.shared().dbUsers = new UserModel[items.size()];
					items.toArray(Main.shared().dbUsers);

					// Runs over the whole list, so existing users load assets and localities again
					// too.
					for (final UserModel usr : items) {
						usr.loadAssets();
						AsyncTask.execute(new Runnable() {
							@Override
							public void run() {
								usr.getLocality();
							}
						});
					}

					Main.saveOfflineUsers();

					// 7: prime user screen
					if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_LIST) {
						// The last item is the last newly added user, or the last existing one
						// when none was new.
						if (items.get(items.size() - 1) != null) {
							Main.shared().currentUser = items.get(items.size() - 1);
							Main.shared().listCurrentTown = Main.shared().currentUser.locality;
							Main.shared().listCurrentUser = Main.shared().currentUser;
						}
					}
				}
			}

			@Override
			public void failure(RetrofitError error) {
				DebugLog.i("GET USER AS PRIME FAILURE: (" + error.getUrl() + ")" + error.getMessage());
			}
		});
	}

	/**
	 * Fetches one content by ID as URL-triggered; the answer goes to getContentSuccess.
	 */
	public void getContent(long contentID) {
		if (Main.shared().isOfflineMode) return;

		Map<String, String> params = APIClient.shared().getBaseMap();
		params.put("content_id", String.valueOf(contentID));
		params.put("is_url_triggered", String.valueOf(1));

		APIClient.shared().service().getContent(params, new Callback<JsonObject>() {
			@Override
			public void success(JsonObject jsonObject, Response response) {
				getContentSuccess(jsonObject);
			}

			@Override
			public void failure(RetrofitError error) {
				DebugLog.i("GET CONTENT FAILURE: (" + error.getUrl() + ")" + error.getMessage());
			}
		});
	}

	/**
	 * Handles only push spots. The content ID wraps a spot parsed as a beacon, and the resulting
	 * content is added to the contents list. On the list screen it is also marked as opened from
	 * an ID and the matching menu item is selected.
	 */
	private void getContentSuccess(JsonObject result) {
		DebugLog.i("GET CONTENT SUCCESS: " + result.toString());
		String spotTypeStr = (result.get("spot_type") != null)?result.get("spot_type").getAsString():null;
		CurrentProcessModel contentProcess = null;
		if (spotTypeStr != null && !spotTypeStr.isEmpty()) {
			JsonObject spot = result.get("spot").getAsJsonObject();
			if (spot != null) {
				// Other spot types are ignored here, unlike getCampaignSuccess.
				if (spotTypeStr.equalsIgnoreCase("push") && result.get("content_id") != null) {
					BeaconModel pushBeacon = getGson().fromJson(spot, BeaconModel.class);
					SpotModel pushSpot = new SpotModel(pushBeacon, result.get("content_id").getAsLong());
					contentProcess = ContentLogic.shared().getProcessForCampaignWithSpot(pushSpot);
				}

				if (contentProcess != null && contentProcess.content != null) {
					DebugLog.d("content process != null");
					ContentsListLogic.addItemWithContent(contentProcess.content, ContentsListLogic.NOTIFY_ALWAYS);
					// 7: contents list screen
					if (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_LIST) {
						// Recorded before the menu change so the selected screen can find the
						// content.
						Main.shared().contentFromID = contentProcess.content.ID;
						if (!WLSConfig.BSKIS_SDK && FlowLogic.shared().mainActivityDelegate != null) {
							if (contentProcess.content.isLoyalty) {
								// Loyalty contents select item 5 and others item 3; only in app
								// builds with a main activity delegate.
								FlowLogic.shared().mainActivityDelegate.selectMenuItem(5);
							} else {
								FlowLogic.shared().mainActivityDelegate.selectMenuItem(3);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Fetches the campaign of one spot as push-triggered; the answer goes to
	 * getCampaignForSpotSuccess.
	 */
	public void getCampaignForSpot(int spotType, long spotID) {
		if (Main.shared().isOfflineMode) return;

		Map<String, String> params = APIClient.shared().getBaseMap();
		params.put("spot_id", String.valueOf(spotID));
		params.put("spot_type", String.valueOf(spotType));
		params.put("is_push_triggered", String.valueOf(1));

		DebugLog.i("INTENT: Get campaign For Spot");

		APIClient.shared().service().getCampaignForSpot(params, new Callback<JsonObject>() {
			@Override
			public void success(JsonObject jsonObject, Response response) {
				getCampaignForSpotSuccess(jsonObject);
			}

			@Override
			public void failure(RetrofitError error) {
				DebugLog.i("GET CAMPAIGN FOR SPOT FAILURE: (" + error.getUrl() + ")" + error.getMessage());
			}
		});
	}

	/**
	 * Same type dispatch and contents-list step as getCampaignSuccess; the two must be changed
	 * together to stay alike.
	 */
	private void getCampaignForSpotSuccess(JsonObject result) {
		DebugLog.i("INTENT: GET CAMPAIGN FOR SPOT SUCCESS: " + result.toString());

		String spotTypeStr = (result.get("spot_type") != null)?result.get("spot_type").getAsString():null;
		CurrentProcessModel contentProcess = null;
		if (spotTypeStr != null && !spotTypeStr.isEmpty()) {
			JsonObject spot = result.get("spot").getAsJsonObject();
			if (spot != null) {
				if (spotTypeStr.equalsIgnoreCase("beacon")) {
					BeaconModel beacon = getGson().fromJson(spot, BeaconModel.class);
					SpotModel beaconSpot = new SpotModel(beacon);
					contentProcess = ContentLogic.shared().getProcessForCampaignWithSpot(beaconSpot);
				}
				else if (spotTypeStr.equalsIgnoreCase("wifi")) {
					WifiModel wifi = getGson().fromJson(spot, WifiModel.class);
					SpotModel wifiSpot = new SpotModel(wifi);
					contentProcess = ContentLogic.shared().getProcessForCampaignWithSpot(wifiSpot);
				}
				else if (spotTypeStr.equalsIgnoreCase("geofence")) {
					GeofenceModel geofence = getGson().fromJson(spot, GeofenceModel.class);
					SpotModel geofenceSpot = new SpotModel(geofence);
					contentProcess = ContentLogic.shared().getProcessForCampaignWithSpot(geofenceSpot);
				}
				else if (spotTypeStr.equalsIgnoreCase("barcode")) {
					BarcodeModel barcode = getGson().fromJson(spot, BarcodeModel.class);
					SpotModel barcodeSpot = new SpotModel(barcode);
					contentProcess = ContentLogic.shared().getProcessForCampaignWithSpot(barcodeSpot);
				}
				else if (spotTypeStr.equalsIgnoreCase("push")) {
					BeaconModel pushBeacon = getGson().fromJson(spot, BeaconModel.class);
					SpotModel pushSpot = new SpotModel(pushBeacon, result.get("campaign_id").getAsLong());
					contentProcess = ContentLogic.shared().getProcessForCampaignWithSpot(pushSpot);
				}
			}
			if (contentProcess != null) {
				ContentsListLogic.addItemWithContent(contentProcess.content, ContentsListLogic.NOTIFY_ALWAYS);
			}
		}
	}

	/**
	 * Fetches the profile of another device, only with the events module on, and adds it to the
	 * pending profile list.
	 */
	public void profileForDevice(long deviceID) {
		if (Main.shared().isOfflineMode) return;

		// Without the events module no request is made.
		if (!Main.hasModule("events")) return;

		Map<String, String> params = APIClient.shared().getBaseMap();
		params.put("req_device_id", String.valueOf(deviceID));

		APIClient.shared().service().profileForDevice(params, new Callback<JsonObject>() {
			@Override
			public void success(final JsonObject result, Response response) {
				profileForDeviceSuccess(result);
			}

			@Override
			public void failure(RetrofitError error) {
				DebugLog.i("PROFILE FOR DEVICE FAILURE: (" + error.getUrl() + ")" + error.getMessage());
			}
		});
	}

	/**
	 * Ignores answers without a profile key.
	 */
	private void profileForDeviceSuccess(final JsonObject result) {
		if (result.get("profile") == null) return;

		JsonObject profilePair = result.get("profile").getAsJsonObject();
		ProfileModel profileModel = getGson().fromJson(profilePair, ProfileModel.class);
		if (profileModel != null) {
			// Added to the pending list before its assets start loading.
			Main.addPendingProfileListItem(profileModel);
			profileModel.loadAssets();
		}
	}

	public void registerDevice() {
		// The device and its profile (with the stored push token) go up as saveDevice sends them.
		saveDevice();
	}
}
