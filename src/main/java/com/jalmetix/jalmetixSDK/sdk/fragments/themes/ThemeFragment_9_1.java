/*
 * Renders a loyalty yes/no question from the current process's content and sends the chosen answer
 * as loyalty points. setupThemeUI reads the shared Main process (content, language content,
 * loyalty, spot and user). It fills the image, title, answer buttons and terms link, and wires
 * touch and editor listeners that all capture the same spot and loyalty objects. Pressing yes or
 * no records 1 or 2 in _points; when the loyalty requires a PIN, the PIN panel collects it and its
 * Done action submits instead of the button. refreshContent reposts setupThemeUI on the main
 * thread with the last view set up, so the whole UI and its listeners are rebuilt each time.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments.themes;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalmetix.jalmetixSDK.R;
import com.jalmetix.jalmetixSDK.sdk.core.BSKAppLogic;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.Styling;
import com.jalmetix.jalmetixSDK.sdk.fragments.ThemeFragmentBase;
import com.jalmetix.jalmetixSDK.sdk.logic.APILogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.models.ContentLangModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentModel;
import com.jalmetix.jalmetixSDK.sdk.models.ContentsDataArrayItem;
import com.jalmetix.jalmetixSDK.sdk.models.LoyaltyModel;
import com.jalmetix.jalmetixSDK.sdk.models.SpotModel;
import com.jalmetix.jalmetixSDK.sdk.models.UserModel;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mustafaferhan.debuglog.DebugLog;

import java.io.File;
import java.util.ArrayList;

/**
 * Loyalties yes/no
 */
public class ThemeFragment_9_1 extends ThemeFragmentBase {


	private View _parent;
	private LinearLayout _btnsView; 
	private ProgressBar _progress;
	/**
	 * Set only after the content checks in setupThemeUI pass, so a refresh does nothing until one
	 * full setup has run. It also supplies the window token when the close button hides the
	 * keyboard.
	 */
	private View __selfView;

	
	/**
	 * Bound to the main looper, so refreshContent may be called from any thread while setupThemeUI
	 * still touches views on the UI thread.
	 */
	private final Handler __refreshHandler = new Handler(BSKAppLogic.getContext().getMainLooper());
	private final Runnable __refreshRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (__selfView != null) {
				setupThemeUI(__selfView);
			}
		}
	};
	

	@Override
	public void refreshContent() {
		__refreshHandler.post(__refreshRunnable);
	}
	
	@Override
	public String layoutThemeID() {
		return "9_1"; 
	}

	/**
	 * Answer waiting to be sent: 1 for yes, 2 for no, -1 before any press, and 0 after each
	 * submission. The PIN Done handler sends whatever value the last button press stored here.
	 */
	private int _points = -1;

	@Override
	public void setupThemeUI(View parent) 
	{
		_parent = parent; 
		// Returning here leaves __selfView unset, so refreshContent cannot redraw until content is
		// available on a later call.
		if (Main.shared().currentProcess == null) return;
		if (Main.shared().currentProcess.content == null) return;

		ContentLangModel cont = Main.shared().currentProcess.content.contentLang(); 
		if (cont == null) return;
		if (cont.dataArray == null) return;

		__selfView = parent; 
		
		// Display image if available
		File file = Main.getCurrentContentImgFile(); 


		DebugLog.i("L3: survey yes/no theme refresh");
		if (file == null ||  ! Base.setImageFileForID(parent, R.id.contentIV, file)){
			Base.setImageDrawableForID(parent, R.id.contentIV, R.drawable.theme_0_no_img);
			((TextView)parent.findViewById(R.id.noImgInfo)).setVisibility(View.VISIBLE);
		} else {
			parent.findViewById(R.id.noImgInfo).setVisibility(View.GONE);
		}

		LinearLayout allSpaceContainer =(LinearLayout) parent.findViewById(R.id.content_container);
		// The container is made at least as tall as the screen above the navigation bar; for
		// example, a 1920 px display with a 144 px bar gives 1776.
		int minHeight = Base.displayMetrics(getActivity()).heightPixels - Base.navigationBarHeight(getActivity());
		allSpaceContainer.setMinimumHeight(minHeight);

		// Set title of theme
		final TextView titleTV = (TextView)parent.findViewById(R.id.titleTV);
		titleTV.setText(cont.title);
		
		_progress =( ProgressBar) parent.findViewById(R.id.progressBar);
		RelativeLayout textsContainer = (RelativeLayout) parent.findViewById(R.id.textsContainer);
		_btnsView = (LinearLayout) parent.findViewById(R.id.btnsView);
		final Button yesBtn = (Button) parent.findViewById(R.id.yesBtn);
		final Button noBtn = (Button) parent.findViewById(R.id.noBtn);
		final EditText pinConfirmTF = (EditText) parent.findViewById(R.id.pinConfirmTF);

		LoyaltyModel loyalty = Main.shared().currentProcess.loyalty;

		final ContentModel currentContent = Main.shared().currentProcess.content;
		final LoyaltyModel currentLoyalty = loyalty;
		final SpotModel currentSpot = Main.shared().currentProcess.spot;


		if (currentSpot != null) 
		{
			// The spot object is updated in place from the content's parent spot, so the captured
			// currentSpot passed to addLoyaltyPoints carries these values.
			currentSpot.ID = currentContent.parentSpotID; 
			currentSpot.type = currentContent.parentSpotType;
			currentSpot.content = currentContent;  
		}

		if (Main.shared().currentProcess.loyalty != null)
		{
			if (Main.shared().currentProcess.content.themeID.equalsIgnoreCase("9_1"))
			{
					ArrayList<ContentsDataArrayItem> dataArray = (ArrayList<ContentsDataArrayItem>) cont.dataArray;
				
					// Captions come from the first two answers only. With fewer than two items, or
					// a null item, the layout's own button text stays.
					if ((dataArray != null) && (dataArray.size() >= 2)) {
						
						if (dataArray.get(0) != null) {
							yesBtn.setText(dataArray.get(0).answer);
						}
						if (dataArray.get(1) != null) {
							noBtn.setText(dataArray.get(1).answer);
						}
						
					}
			}
			
			// Points above -1 mean the answer state is known, so the buttons show. A value of 0
			// leaves both buttons active. Any positive value locks both and dims the unchosen one,
			// with 1 marking yes and any other positive value marking no. Otherwise the spinner
			// shows in place of the buttons.
			if (Main.shared().currentProcess.loyalty.points > -1) 
			{
				_btnsView.setVisibility(View.VISIBLE); 
				_progress.setVisibility(View.GONE); 

				if (Main.shared().currentProcess.loyalty.points > 0) 
				{
					yesBtn.setEnabled(false);
					noBtn.setEnabled(false);

					if (Main.shared().currentProcess.loyalty.points == 1)	
					{
						//yes
						yesBtn.setAlpha(1.0f);
						noBtn.setAlpha(0.25f);
					}
					else
					{
						//no
						yesBtn.setAlpha(0.25f);
						noBtn.setAlpha(1.0f);
					}
				}
			}
			else
			{
				_btnsView.setVisibility(View.GONE); 
				_progress.setVisibility(View.VISIBLE); 
			}
		}

		final RelativeLayout pinConfirmView = (RelativeLayout) parent.findViewById(R.id.pinConfirmView);
		final TextView verCodeView = (TextView) parent.findViewById(R.id.verCodeTV);		

		
		yesBtn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				// Acts on ACTION_DOWN, so the choice is taken as soon as the finger lands; any
				// other action (move, up, cancel) just restores full opacity. Returning false
				// leaves the button's own touch handling in place.
				if (ev.getAction()!= MotionEvent.ACTION_DOWN) {
					v.setAlpha(1.0f);
				} else if (Main.shared().currentProcess.loyalty != null) {
					v.setAlpha(0.5f);
					_points = 1;



					// With pinConfirm, the answer is only stored and the PIN panel opens with the
					// keyboard. Without it, the answer is sent at once and the buttons swap for
					// the spinner.
					if (Main.shared().currentProcess.loyalty.pinConfirm) {
						pinConfirmView.setVisibility(View.VISIBLE);
						pinConfirmTF.setText("");

						pinConfirmTF.requestFocus();
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(pinConfirmTF, InputMethodManager.SHOW_IMPLICIT);
					} else {
						_btnsView.setVisibility(View.GONE); 
						_progress.setVisibility(View.VISIBLE); 
						APILogic.shared().addLoyaltyPoints(currentLoyalty, currentSpot, _points, true, true);
						_points = 0;
					}
				}

				return false;

			}
		});

		noBtn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent ev) {

				if (ev.getAction()!= MotionEvent.ACTION_DOWN) {
					v.setAlpha(1.0f);
				} else if (Main.shared().currentProcess.loyalty != null) {
					v.setAlpha(0.5f);
					// Same flow as the yes button, but storing 2 instead of 1.
					_points = 2;
					if (Main.shared().currentProcess.loyalty.pinConfirm) {
						pinConfirmView.setVisibility(View.VISIBLE);
						pinConfirmTF.setText("");

						pinConfirmTF.requestFocus();
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(pinConfirmTF, InputMethodManager.SHOW_IMPLICIT);
					} else {
						_btnsView.setVisibility(View.GONE); 
						_progress.setVisibility(View.VISIBLE); 
						APILogic.shared().addLoyaltyPoints(currentLoyalty, currentSpot, _points, true, true);
						_points = 0;
					}
				}

				return false;

			}
		});


		pinConfirmTF.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the Done action is consumed (returns true); other editor actions fall
				// through to default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE){

					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(pinConfirmTF.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					pinConfirmTF.clearFocus();					

					String pinCode = ""; 
					UserModel user = Main.shared().currentProcess.content.user;
					if (user != null) pinCode = user.pinCode;

					// The PIN match ignores case, and a missing user or an empty stored PIN never
					// matches, so such a user stays on the panel.
					Boolean pinConfirm = ((pinCode != null) && ( ! pinCode.isEmpty()) && (pinConfirmTF.getText().toString().equalsIgnoreCase(pinCode)));

					if (pinConfirm) {

						pinConfirmView.setVisibility(View.GONE);
						_btnsView.setVisibility(View.GONE); 
						_progress.setVisibility(View.VISIBLE); 

						APILogic.shared().addLoyaltyPoints(currentLoyalty, currentSpot, _points, true, true);
						_points = 0;


					} else {
						// On a mismatch the field shakes for 400 ms and the keyboard reopens for
						// another try; the panel stays open and nothing is sent.
						YoYo.with(Techniques.Shake)
						.duration(400)
						.playOn(pinConfirmTF);
						
						InputMethodManager imm2 = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm2.showSoftInput(pinConfirmTF, InputMethodManager.SHOW_IMPLICIT);
						pinConfirmTF.requestFocus();

						
					}
					return true;
				} 
				return false;
			}
		});


		// Shows the localized label, a space, then the device ID.
		verCodeView.setText(Base.localizedString("loyalties_verification_code") +" "+ Main.shared().deviceID);
		
		titleTV.setTypeface(Main.font_Light);
		titleTV.setTextSize(23);
		yesBtn.setTextColor(0xFFFFFFFF);
		yesBtn.setTypeface(Main.font_Regular);
		noBtn.setTextColor(0xFFFFFFFF);
		noBtn.setTypeface(Main.font_Regular);
		verCodeView.setTypeface(Main.font_Light);
		verCodeView.setTextSize(14);


		Button termsLnk = (Button) parent.findViewById(R.id.termsBtn);
		termsLnk.setTypeface(Main.font_Regular);
		termsLnk.setTextSize(14);
		// The link colour follows the content's theme color as resolved by Styling.
		int themeClr = Styling.getThemeColor(Main.shared().currentProcess.content.themeColor);    		
		termsLnk.setTextColor(themeClr);

		termsLnk.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				if (ev.getAction()!= MotionEvent.ACTION_DOWN) {
					v.setAlpha(1.0f);
				} else {
					v.setAlpha(0.5f);
					termsLink();
				}

				return false;
			}
		});

		// INVISIBLE rather than GONE keeps the link's space in the layout when no terms link is
		// set.
		if (cont.termsLink != null && (! cont.termsLink.isEmpty()) ) {
			termsLnk.setVisibility(View.VISIBLE); 
		} else {
			termsLnk.setVisibility(View.INVISIBLE); 
		}




		TextView enterPinLbl = (TextView) parent.findViewById(R.id.enterPinLabel);
		enterPinLbl.setTypeface(Main.font_Regular);
		enterPinLbl.setTextSize(26);
		pinConfirmTF.setTypeface(Main.font_Regular);
		pinConfirmTF.setTextSize(53);

		final ImageButton closeBtn = (ImageButton) parent.findViewById(R.id.closeBtn);
		closeBtn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				if (ev.getAction()!= MotionEvent.ACTION_DOWN) {
					v.setAlpha(1.0f);
				} else {
					v.setAlpha(0.5f);
					// Closing the panel clears the typed PIN and hides the keyboard; nothing is
					// sent.
					pinConfirmView.setVisibility(View.GONE);
					pinConfirmTF.setText("");
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null)
						imm.hideSoftInputFromWindow(__selfView.getApplicationWindowToken(),
			                    InputMethodManager.HIDE_NOT_ALWAYS);
				}

				return false;
			}
		});


		/**
		 * Hide menu
		 */
		if (FlowLogic.shared().bottomBarFragmentDelegate != null) 
			FlowLogic.shared().bottomBarFragmentDelegate.hideMenuItemByActionId(-5, true); 

	}

	private void termsLink()
	{
		ContentLangModel cont = Main.shared().currentProcess.content.contentLang();
		if (cont == null) return;

		String u = cont.termsLink; 
		if (u == null) return; 
		if (! u.startsWith("http://") && ! u.startsWith("https://")) u = "http://" + u;

		// Launch link
		Main.shared().isLaunchActionURL = false;
		FlowLogic.shared().displayUrl(u); 
	}

}
