/*
 * Replaces ContextImpl's check on service intents with one that runs the normal check only when
 * the app targets SDK 21 or later, so a lower target lets an implicit service intent through.
 */
package com.nortafen.extra2;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part: Android refuses an implicit service intent only from target SDK 21 on, while
 * Robolectric refuses it always. DealsActivity's push registration is one, at target 19.
 */
@Implements(className = "android.app.ContextImpl")
public class LegacyServiceIntentShadow extends ShadowContextImpl {

	@Override
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21)
			super.validateServiceIntent(service);
	}
}
