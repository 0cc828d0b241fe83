/*
 * Plain stand-in for the install tracker: the install is only logged.
 */
package com.nortafen.cookiemonster;

import android.content.Context;
import android.util.Log;

public class CookieMonster {

	public static void trackInstall(Context context, String playerId) {
		Log.d("CookieMonster", "install of player " + playerId);
	}
}
