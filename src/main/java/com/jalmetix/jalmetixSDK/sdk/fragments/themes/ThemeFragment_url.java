/*
 * Shows the current URL content in a full-screen WebView: the page comes from
 * Main.shared().currentURLContent, a progress bar shows between page start and finish, a header
 * shows the title and host, and a button opens the same URL in an outside browser. When the page
 * asks for a file, the chrome client starts the camera through takePictureIntent, which stores the
 * target path in filePath. onActivityResult then inserts that path into the media store, passes
 * the new Uri to the stored callback that matches the request code, and clears that callback.
 * goBack and share act on the shared flow state and the same current content.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments.themes;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmetix.jalmetixSDK.JalmetixSDK;
import com.jalmetix.jalmetixSDK.R;
import com.jalmetix.jalmetixSDK.sdk.activities.BSKMainActivity;
import com.jalmetix.jalmetixSDK.sdk.components.HighlightButton;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.fragments.ContentFragment;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.models.URLContentModel;
import com.mustafaferhan.debuglog.DebugLog;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class ThemeFragment_url extends ContentFragment {

	protected static final String TAG = "ThemeFragment_url";
	
	/**
	 * Holds the inflated layout; takePictureIntent reads resources through it and setupThemeUI
	 * finds the open-browser button through it, so both rely on onCreateView having set it.
	 */
	View _view = null;

    private WebView webView;

    /**
     * FILECHOOSER_RESULTCODE and CAPTURE_RESULTCODE_5 are the request codes onActivityResult uses
     * to choose which stored callback to answer.
     */
    private static final int FILECHOOSER_RESULTCODE = 2888;
    /**
     * Callback for the openFileChooser path; it is held until onActivityResult answers it once and
     * clears it.
     */
    private ValueCallback<Uri> mUploadMessage;
    private static final int CAPTURE_RESULTCODE = 2888;

    private static final int CAPTURE_RESULTCODE_5 = 2889;
    /**
     * Callback for the onShowFileChooser path, which takes an array of Uris instead of a single
     * Uri.
     */
    private ValueCallback<Uri[]> mUploadMessage5;

    private Uri mCapturedImageURI = null;



	/**
	Use this factory method to create a new instance of
	this fragment.
	@return A new instance of fragment ThemeFragment_url.
	*/

    public static ThemeFragment_url newInstance() {
		ThemeFragment_url fragment = new ThemeFragment_url();
		return fragment;
	}



	public ThemeFragment_url() {
		// Required empty public constructor
	}

	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		_view = super.onCreateView(inflater, container, savedInstanceState);
		
		// With no URL this returns the base ContentFragment result, no view, and skips the WebView
		// setup. The rest of this method assumes a non-empty URL.
		if ((Main.shared().currentURLContent == null) || (Main.shared().currentURLContent.url == null) || (Main.shared().currentURLContent.url.isEmpty()) ) { return _view; }
		
		//Inflate the layout for this fragment
		_view = inflater.inflate(R.layout.theme_url, container, false);
		
		final ProgressBar loadingBar = (ProgressBar) _view.findViewById(R.id.loadingBar);

		final Activity activity = this.getActivity();
		webView = (WebView) _view.findViewById(R.id.webView);
		// The cache is cleared each time the view is built, so every load fetches fresh content;
		// overview mode zooms the page out to fit the screen width.
		webView.clearCache(true);
		webView.getSettings().setJavaScriptEnabled(true);//Enable JavaScript
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(false);

        // Lets a file input in the page open the camera
        webView.setWebChromeClient(new WebChromeClient() {
            // For Android < 3.0

            //The undocumented magic method override
            //Eclipse will swear at you if you try to put @Override here
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                // Only one pending callback is held, so a second request before a result replaces
                // the first.
                mUploadMessage = uploadMsg;
                final Intent i = takePictureIntent();
                startActivityForResult(i, FILECHOOSER_RESULTCODE);
            }

            // For Android 3.0+
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                // This overload and the next ignore the accept type and capture hint and always go
                // to the camera.
                openFileChooser(uploadMsg);
            }

            // For Android 4.1
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                openFileChooser(uploadMsg);
            }

            // For Lollipop 5.0+ Devices
            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true tells the WebView the callback will be answered; onActivityResult
                // calls it exactly once, with null when no photo was taken.
                mUploadMessage5 = filePathCallback;

                final Intent i = takePictureIntent();
                startActivityForResult(i, CAPTURE_RESULTCODE_5);

                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Load errors are only shown as a short toast with the WebView's description; the
				// page itself is left as it is.
				Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon){
			    super.onPageStarted(view, url, favicon);
				// loadingBar comes from findViewById and may be null, so both page callbacks check
				// it first.
				if (loadingBar != null) {
					loadingBar.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (loadingBar != null) {
					loadingBar.setVisibility(View.GONE);
				}
			}

		});
		
		// The page gets the whole screen; if the activity has no action bar, setActionBarVisible
		// does nothing.
		setActionBarVisible(false);
		
		// setupThemeUI repeats the URL check, which passes here because the early return above
		// already handled the empty case.
		setupThemeUI(_view);
		
		final HighlightButton openBrowserButton = (HighlightButton) _view.findViewById(R.id.open_browser_btn);
		if (openBrowserButton != null) {
			openBrowserButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// The button dims to half alpha on press and is restored on any other action;
					// the browser is started on ACTION_DOWN, not on release.
					if (event.getAction() != MotionEvent.ACTION_DOWN) {
						v.setAlpha(1.0f);
					}
					else {
						v.setAlpha(0.5f);
						String url_str = Main.shared().currentURLContent.url;
						Uri u_uri = null;
						if (url_str.startsWith("http://") || url_str.startsWith("https://")) {
						    u_uri = Uri.parse(url_str);
						}
						else {
						    u_uri = Uri.parse("http://" + url_str);
						}
						// The intent is started from the main activity held by FlowLogic, not from
						// this fragment.
						FlowLogic.shared().BSK_mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, u_uri));
					}
				return false; //false, to trigger onClick event
				}
			});
		}

		// Loading starts only after both clients are set, so the first load already reaches
		// onPageStarted and onReceivedError.
		webView.loadUrl( Main.shared().currentURLContent.url );//Load URL into WebView object
		
		return _view;
	}

	// Hands the captured photo back to the page's file input
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		DebugLog.i("LOG: before onActivityResult: " + requestCode + " : " + resultCode );
        // filePath here is the file that takePictureIntent chose for the camera run this result
        // belongs to.
        if(requestCode == FILECHOOSER_RESULTCODE) {
			// The result counts as a photo if the camera reported OK or the target file exists.
			// The path is then inserted into external images through the _data column, and the
			// content Uri that comes back goes to the page; a cancel that left no file sends null.
			if (mUploadMessage != null && (resultCode == Activity.RESULT_OK || new File(filePath).exists())) {
				DebugLog.i("LOG: onActivityResult: " );
				ContentValues values = new ContentValues();
				values.put("_data", filePath);
				mUploadMessage.onReceiveValue(getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
			} else if (mUploadMessage != null) {
				mUploadMessage.onReceiveValue(null);
			}
			// The callback is cleared after it is answered so a later result cannot answer it a
			// second time.
			mUploadMessage = null;
		} else if(requestCode == CAPTURE_RESULTCODE_5) {
			if (mUploadMessage5 != null && (resultCode == Activity.RESULT_OK || new File(filePath).exists())) {
				ContentValues values = new ContentValues();
				values.put("_data", filePath);
				mUploadMessage5.onReceiveValue(new Uri[]{getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)});
			} else if (mUploadMessage5 != null) {
				mUploadMessage5.onReceiveValue(null);
			}
			// Cleared for the same reason as the older callback above.
			mUploadMessage5 = null;
		}
	}

    /**
     * Set by takePictureIntent and read again in onActivityResult; it is the only link between
     * launching the camera and handling its result.
     */
    private String filePath;
    /**
     * Creates a folder named after the BSK_app_name string on external storage if it is missing,
     * then builds a camera intent that writes to a new timestamped file inside it.
     */
    private Intent takePictureIntent() {

        //Create folder
        File file = new File(Environment.getExternalStorageDirectory(), this._view.getResources().getString(R.string.BSK_app_name));
        if (!file.exists()) {
            file.mkdirs();
        }

        // The name comes from the current time in milliseconds, e.g. currentTimeMillis 12345 gives
        // IMG_12345.jpg in that folder.
        filePath = file + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
        file = new File(filePath);
        DebugLog.i("onActivity: file: " + file.getAbsolutePath() );

        final Intent ii = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera writes its image to this file, so onActivityResult looks at
        // the file path rather than the returned intent.
        ii.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

        return ii;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Each resume clears contentFromURL on the shared Main; currentURLContent, which this
		// fragment shows, is left as it is.
		Main.shared().contentFromURL = null;
	}
	
	//Close the preview or toggle the side menu
	public void goBack() {
		// Outside SDK mode the host main activity decides: off the preview screen the side menu is
		// toggled, on the preview screen the same menu item is selected again. In SDK mode the
		// delegate is asked to close the preview only if it has that method and the preview screen
		// is current; otherwise nothing happens.
		if (!WLSConfig.BSKIS_SDK) {
			if (FlowLogic.shared().mainActivityDelegate != null) {
				if (FlowLogic.shared().current_screen != FlowLogic.CURRENT_SCREEN_PREVIEW) { //go to the Leftmenu
				    ((BSKMainActivity)FlowLogic.shared().mainActivityDelegate).sidebarToggle();
				}
				else {
				    ((BSKMainActivity)FlowLogic.shared().mainActivityDelegate).selectSameMenuItem();
				}
			}
		}
		else {
			if (Main.hasBSKDelegateMethod("BSK_ShouldCloseContentPreview" ) &&  (FlowLogic.shared().current_screen == FlowLogic.CURRENT_SCREEN_PREVIEW) ) {
				JalmetixSDK.shared().delegate.BSK_ShouldCloseContentPreview();
			}
		}
	}
	
	//Show/Hide the action bar
	public void setActionBarVisible(Boolean visible) {
		// getActivity() must be non-null here, so this is called only while the fragment is
		// attached; show and hide run only when the state would actually change.
		ActionBar actionBar = getActivity().getActionBar();
		if (actionBar != null) {
			if ((visible) && (!actionBar.isShowing())) { 
							actionBar.show(); 
			}
			else if ( (!visible) && (actionBar.isShowing()) ) { actionBar.hide(); }	
		}
	}
	
	//Share this content
	@Override
	public void share() {

		// Without the share module this returns without doing anything.
		if (!WLSConfig.BSKHAS_SHARE_MODULE) { return; }


		// Sends plain text with the title as subject and the URL as body, through a system chooser
		// titled with the CONTENT_SHARE_WITH string.
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, Main.shared().currentURLContent.title);
		shareIntent.putExtra(Intent.EXTRA_TEXT, Main.shared().currentURLContent.url);

		startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.CONTENT_SHARE_WITH)));
	}
	
	//Setup other UI parts
	public void setupThemeUI(View _view) {
		// The same guard as in onCreateView; the views found below are assumed to exist in the
		// layout.
		if ((Main.shared().currentURLContent == null) || (Main.shared().currentURLContent.url == null) || (Main.shared().currentURLContent.url.isEmpty()) ) { return; }
		URLContentModel content = Main.shared().currentURLContent;

		TextView titleTV = (TextView) _view.findViewById(R.id.titleTV);
		titleTV.setText(  content.title  ); 
		
		TextView subtitleTV = (TextView) _view.findViewById(R.id.subtitleTV);
		subtitleTV.setText(  content.url  );

        TextView textTV = (TextView) _view.findViewById(R.id.textTV);
        textTV.setText(  content.description  );
		
		titleTV.setTypeface(Main.font_Black);
	    // setTextSize with one argument uses scale-independent pixels, so these sizes follow the
	    // user's font scale.
	    titleTV.setTextSize(21);
	    
	    subtitleTV.setTypeface(Main.font_Light);
        subtitleTV.setTextSize(16);

        textTV.setTypeface(Main.font_Light);
        textTV.setTextSize(16);
	    
	    TextView _ice3TextView = (TextView) _view.findViewById(R.id.headerTitle);
		String host;
		try {
			final URL url = new URL(content.url);
			host = url.getHost();
			_ice3TextView.setVisibility(View.VISIBLE);
			_ice3TextView.setText(  host  );
			_ice3TextView.setTypeface(Main.font_Regular);
		    _ice3TextView.setTextSize(17);
		} catch (MalformedURLException e) {
			_ice3TextView.setVisibility(View.INVISIBLE);
		}


		// This reads the field _view, not the parameter; when called from onCreateView both refer
		// to the same view.
		HighlightButton openBrowserButton = (HighlightButton) this._view.findViewById(R.id.open_browser_btn);
		openBrowserButton.setTypeface(Main.font_Regular);
	}




}
