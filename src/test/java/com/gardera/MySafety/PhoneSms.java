/*
 * Replaces Robolectric's SMS manager for the app's tests and runs. Texts are split by the
 * framework's own fragmenting. Both send paths pass the call to the parent shadow first, then add
 * one { number, whole text } entry to the static list.
 */
package com.gardera.MySafety;

import android.app.PendingIntent;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The phone's SMS service, a Robolectric shadow given to every test and the start in
 * robolectric.properties (SmsManager's default instance lives as long as the sandbox, so all must
 * share one shadow): Robolectric's SmsManager throws "Sms is not supported" when it splits a text
 * on SDK 35; this splits it as the phone does and keeps every message the app sends, in order.
 */
@Implements(SmsManager.class)
public class PhoneSms extends ShadowSmsManager {
	/** Each message sent: { number, text }. */
	public static final List<String[]> sent = new ArrayList<>();

	@Implementation
	protected ArrayList<String> divideMessage(String text) {
		// Calls the framework's SMS fragmenting directly, so the parts break where the device
		// would break them.
		return SmsMessage.fragmentText(text, 1);
	}

	@Implementation
	@Override
	protected void sendMultipartTextMessage(String to, String from, ArrayList<String> parts,
			ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
		// The parent shadow still records the call, so its last-sent queries keep working
		// alongside the list.
		super.sendMultipartTextMessage(to, from, parts, sentIntents, deliveryIntents);
		// The parts are joined with no separator, so ["Hel", "lo"] sent to 555 gives { "555",
		// "Hello" }, the text as the app wrote it. The list is static, so it holds messages from
		// every test in the same JVM unless something empties it.
		sent.add(new String[] { to, String.join("", parts) });
	}

	@Implementation
	@Override
	protected void sendTextMessage(String to, String from, String text, PendingIntent sentIntent,
			PendingIntent deliveryIntent) {
		super.sendTextMessage(to, from, text, sentIntent, deliveryIntent);
		sent.add(new String[] { to, text });
	}
}
