/*
 * Declared for Robolectric's shadow lookup, and never called by the app. The sandbox shadow
 * answers false for every intent, so no started intent is treated as a sandbox activity intent.
 */
package com.dalnovan.sgstockalert;

import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host set-up for Robolectric: Robolectric's own TabHost shadow only stores the tabs' intents,
 * so these empty shadows let the real TabHost create the tab activities.
 */
public class HostShadows {

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class SdkSandboxActivityAuthorityShadow {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
