/*
 * Passes the registration_id extra of each received broadcast straight to DealsManager; a
 * broadcast without that extra passes null.
 */
package com.nortafen.extra2.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the push registration's answer to DealsActivity's REGISTER intent and hands the id to
 * DealsManager.
 */
public class RegistrationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		DealsManager.getInstance().saveGCMRegistrationId(intent.getStringExtra("registration_id"));
	}
}
