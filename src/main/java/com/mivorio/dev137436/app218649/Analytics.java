package com.mivorio.dev137436.app218649;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

public final class Analytics {
	static final String PACKAGE_NAME = "com.mivorio.dev137436.app218649";

	// Log page views that the user visits.
	public static void trackPageView(String activityName) {
		if (a.a()) {
			Map<String, String> pagesValueMap = new HashMap<String, String>();
			pagesValueMap.put("package_name", PACKAGE_NAME);
			
			// Null or empty names are left out, so the event then carries only the package name.
			if (activityName != null && !activityName.equals("")) {
				pagesValueMap.put("activity_type", activityName);				
			}
			
			a.a("page_view", pagesValueMap);
		}
	}
	
	// Log the number of times the user sees a banner ad.
	public static void trackBannerAd() {
		if (a.a()) {
			Map<String, String> pagesValueMap = new HashMap<String, String>();
			pagesValueMap.put("package_name", PACKAGE_NAME);
			
			a.a("banner_ad", pagesValueMap);
		}
	}
	
	// Returns whether analytics is enabled.
	public static boolean isEnabled() {
		return a.a();
	}

	/**
	 * The session end call is skipped under the same check that guards every event.
	 */
	public static void endSession() {
		if (a.a()) {
			a.b();
		}
	}
}
