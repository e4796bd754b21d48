/*
 * Forwards each connectivity broadcast to Network.onStatusChanged, which sends the current type to
 * native code.
 */
package com.dornetia.lever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkStatusReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Network.onStatusChanged();
	}

}
