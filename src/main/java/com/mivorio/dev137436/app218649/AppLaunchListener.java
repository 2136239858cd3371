package com.mivorio.dev137436.app218649;

import com.flurry.android.a;
import com.flurry.android.b;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchListener implements b {
	@Override
	public void a() {
		// The package name goes out twice: once as a key/value pair and once inside the launch
		// event's map.
		a.a("package_name", Analytics.PACKAGE_NAME);
		
		Map<String, String> launchesValueMap = new HashMap<String, String>();
		launchesValueMap.put("package_name", Analytics.PACKAGE_NAME);
		
		// Log the number of times the user launched this app using a flurry event.
		a.a("app_launch", launchesValueMap);
	}
}
