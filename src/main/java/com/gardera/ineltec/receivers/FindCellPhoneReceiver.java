/*
 * Starts FindCellPhoneActivity whenever any broadcast reaches this receiver, without checking the
 * intent's action.
 */
package com.gardera.ineltec.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gardera.MySafety.FindCellPhoneActivity;

public class FindCellPhoneReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent activityIntent = new Intent(context, FindCellPhoneActivity.class);
		// A receiver's context is not an activity, so startActivity needs the new-task flag to
		// launch from here.
		activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(activityIntent);
	}
}
