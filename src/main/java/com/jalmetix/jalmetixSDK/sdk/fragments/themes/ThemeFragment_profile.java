/*
 * Fills a contact card for the current process's profile and builds its action buttons.
 * setupThemeUI shows the photo, name, company and any email, phone and web address. It then builds
 * CTA button models, choosing them by whether the profile is pending, and hands them to
 * ActionsLogic to bind onto the view. It finally sets FlowLogic's backFromProfilePreview flag.
 * refreshContent does nothing, so the card changes only when setupThemeUI runs again.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments.themes;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalmetix.jalmetixSDK.R;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.fragments.ThemeFragmentBase;
import com.jalmetix.jalmetixSDK.sdk.logic.ActionsLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.models.CTAActionModel;
import com.jalmetix.jalmetixSDK.sdk.models.CTACallModel;
import com.jalmetix.jalmetixSDK.sdk.models.ProfileModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ThemeFragment_profile extends ThemeFragmentBase {

	private View _container = null;

	@Override
	public void setupThemeUI(View parent) 
	{
		if (Main.shared().currentProcess == null) return;
		if (Main.shared().currentProcess.profile == null) return;

		// A null parent reuses the view kept from an earlier call.
		if (parent != null) _container = parent; 

		View s = _container;
		ProfileModel p = Main.shared().currentProcess.profile; 

		// Display image if available
		ImageView iv = (ImageView) s.findViewById(R.id.contentIV);
		// A photo file is cropped to fill the view, while the placeholder is centred inside it
		// without cropping.
		if (p.imgFile != null) {
			Base.setImageFileForID(s, R.id.contentIV, p.imgFile); 
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		else {
			iv.setImageResource(R.drawable.profile_content_nophoto);
			iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}

		// Set header title
		TextView ht = (TextView) s.findViewById(R.id.headerTitle); 
		ht.setTypeface(Main.font_Regular);
		ht.setTextSize(17);

		// Set person name
		TextView tv = (TextView) s.findViewById(R.id.titleTV);
		// Missing name parts become empty strings, so a profile with only a surname shows a
		// leading space before it, and one with only a name ends in a trailing space.
		tv.setText((p.name != null ? p.name : "") + " " + (p.surname != null ? p.surname : ""));

		TextView ct = (TextView) s.findViewById(R.id.subtitleTV);
		TextView em = (TextView) s.findViewById(R.id.emailTV);
		TextView ph = (TextView) s.findViewById(R.id.phoneTV);
		TextView ww = (TextView) s.findViewById(R.id.wwwTV);

		ImageView emIcon = (ImageView) s.findViewById(R.id.emailIV); 
		ImageView phIcon = (ImageView) s.findViewById(R.id.phoneIV); 
		ImageView wwIcon = (ImageView) s.findViewById(R.id.wwwIV); 

		// Set contact items
		ct.setText(((p.company != null) ? p.company : ""));

		// Each missing contact item hides both its text and icon with INVISIBLE rather than GONE,
		// so the rows keep their places in the layout.
		if (p.email != null && ! p.email.isEmpty()) {
			em.setText(p.email);
			em.setVisibility(View.VISIBLE);
			emIcon.setVisibility(View.VISIBLE);
		} else {
			em.setVisibility(View.INVISIBLE);
			emIcon.setVisibility(View.INVISIBLE);
		}

		if (p.phone != null && ! p.phone.isEmpty()) {
			ph.setText(p.phone);
			ph.setVisibility(View.VISIBLE);
			phIcon.setVisibility(View.VISIBLE);
		} else {
			ph.setVisibility(View.INVISIBLE);
			phIcon.setVisibility(View.INVISIBLE);
		}

		if (p.www != null && ! p.www.isEmpty()) {
			ww.setText(p.www);
			ww.setVisibility(View.VISIBLE);
			wwIcon.setVisibility(View.VISIBLE);
		} else {
			ww.setVisibility(View.INVISIBLE);
			wwIcon.setVisibility(View.INVISIBLE);
		}

		// Font styling
		tv.setTypeface(Main.font_Black);
		tv.setTextSize(23);
		ct.setTypeface(Main.font_Regular);
		ct.setTextSize(19);
		em.setTypeface(Main.font_Regular);
		em.setTextSize(14);
		ph.setTypeface(Main.font_Regular);
		ph.setTextSize(14);
		ww.setTypeface(Main.font_Regular);
		ww.setTextSize(14);

		// Set up action buttons
		long id = p.deviceID;
		long currentDeviceID = Main.shared().deviceID.longValue();
		ArrayList<CTACallModel> buttons = new ArrayList<CTACallModel>();

		// A pending profile gets a single add-to-contacts button, whose action type 12 carries the
		// profile's device ID as its parameter, plus the pending header. Otherwise, call and email
		// buttons are added only for a non-empty phone or email, each passing that value as its
		// parameter; with neither, the list stays empty.
		if (p.pending) {
			CTACallModel b = new CTACallModel();
			b.type = 3;

			Map<String,String> style = new HashMap<String, String>();
			style.put("color", "0");
			style.put("title", this.getResources().getString(R.string.theme_profile_add_to_contacts_button));

			b.style = style;

			CTAActionModel a = new CTAActionModel();
			a.type = 12;

			ArrayList<String> ps = new ArrayList<String>();
			ps.add(String.valueOf(p.deviceID));

			a.params = ps;
			a.eventName = ""; 
			b.action = a;

			buttons.add(b);

			String headerTitle = (String) this.getResources().getString(R.string.theme_profile_header_title_pending);
			ht.setText(headerTitle);
		} else {

			if (p.phone != null && ! p.phone.isEmpty()) {
				CTACallModel b = new CTACallModel();
				b.type = 3;

				Map<String,String> style = new HashMap<String, String>();
				style.put("color", "0");
				style.put("title", this.getResources().getString(R.string.theme_profile_call_button));

				b.style = style;

				CTAActionModel a = new CTAActionModel();
				a.type = 4;

				ArrayList<String> ps = new ArrayList<String>();
				ps.add(p.phone);

				a.params = ps;
				a.eventName = ""; 
				b.action = a;

				buttons.add(b);
			}

			if (p.email != null && ! p.email.isEmpty()) {
				CTACallModel b = new CTACallModel();
				b.type = 3;

				Map<String,String> style = new HashMap<String, String>();
				style.put("color", "10");
				style.put("title", this.getResources().getString(R.string.theme_profile_email_button));

				b.style = style;

				CTAActionModel a = new CTAActionModel();
				a.type = 5;

				ArrayList<String> ps = new ArrayList<String>();
				ps.add(p.email);

				a.params = ps;
				a.eventName = ""; 
				b.action = a;

				buttons.add(b);
			}

			String headerTitle = (String) this.getResources().getString(R.string.theme_profile_header_title);
			ht.setText(headerTitle);
		}

		// Button action 
		ActionsLogic.shared().setupButtonActionsForCTAs(this.getActivity(), buttons, s);

		FlowLogic.shared().backFromProfilePreview = true; 
	}





	@Override
	public String layoutThemeID() {
		return "profile"; 
	}

	/**
	 * Left empty, so a refresh request leaves the shown profile as it is.
	 */
	@Override
	public void refreshContent() {
		
	}

}
