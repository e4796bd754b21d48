/*
 * Receives one activity result together with the activity that got it.
 */
package com.dornetia;

import android.content.Intent;

public interface ResultCallback {
	public void onActivityResult(LeverAppActivity activity, int requestCode, int resultCode, Intent data);
}
