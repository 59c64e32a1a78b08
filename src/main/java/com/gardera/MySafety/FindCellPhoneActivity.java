/*
 * Makes the phone ring loudly until it is found. onCreate raises the ring stream to its maximum
 * and picks the default ringtone, falling back to the alarm sound and then the notification sound.
 * It starts the sound and schedules stopRunnable for 20 seconds later. The found button's listener
 * gets the audio manager, the stream and the volume read before raising it. Pausing stops the
 * sound only while the screen is on, and a new intent restarts it unless the find_me_playing
 * preference is set.
 */
package com.gardera.MySafety;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Button;

public class FindCellPhoneActivity extends Activity
{
	Ringtone ringtone;
	int ringtoneType = RingtoneManager.TYPE_RINGTONE;
	Handler handler = new Handler();
	/**
	 * Built with this activity; it is posted in onCreate and removed in onPause when the sound is
	 * stopped there.
	 */
	Runnable stopRunnable = new StopAlarmRunnable(this);

	@Override
	protected void onStart() {
		super.onStart();
	}


	@Override
	public void onBackPressed() {
		try
		{
			if (ringtone != null &&
				ringtone.isPlaying())
			{
				ringtone.stop();
			}
		}
		catch (Exception e)
		{
			Log.e("MySafety_UI", "6-FindCellPhoneActivity" + e);
		}

		super.onBackPressed();
	}

	/**
	 * Replays the same ringtone only if it exists, is not playing and find_me_playing is false.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		SharedPreferences myPreferences =
			   PreferenceManager.getDefaultSharedPreferences(this);
		boolean findMePlaying = myPreferences.getBoolean("find_me_playing", false);
		try
		{
			if (ringtone != null &&
				!ringtone.isPlaying() &&
				!findMePlaying)
			{
				ringtone.play();
			}
		}
		catch (Exception e)
		{
			Log.e("MySafety_UI", "5-FindCellPhoneActivity" + e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_findcell);

		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The volume before the change is read first so it can be handed to the stop listener.
		int old = audioManager.getStreamVolume(AudioManager.STREAM_RING);
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
		// The volume is raised only when it is below the maximum, with flags that allow ringer
		// mode changes and play a sound.
		if (audioManager.getStreamVolume(AudioManager.STREAM_RING) < maxVolume)
			audioManager.setStreamVolume(AudioManager.STREAM_RING, maxVolume, AudioManager.FLAG_ALLOW_RINGER_MODES | AudioManager.FLAG_PLAY_SOUND);

		try
		{
			Button okButton =
					(Button) findViewById(R.id.found);

			okButton.setOnClickListener(new FindCellPhoneStopListener(this, audioManager, AudioManager.STREAM_RING, old));

			ringtone = RingtoneManager.getRingtone(FindCellPhoneActivity.this,
					RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));

			// Vamos tentar outro tipo caso seja null
			if (ringtone==null)
			{
				Log.d("MySafety_UI", "****falhou TYPE_RINGTONE");
				ringtone = RingtoneManager.getRingtone(FindCellPhoneActivity.this,
						RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
				if (ringtone==null)
				{
					Log.d("MySafety_UI", "****falhou TYPE_ALARM");
					ringtone = RingtoneManager.getRingtone(FindCellPhoneActivity.this,
							RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				}
				else
				{
					Log.d("MySafety_UI", "****usando TYPE_ALARM");
				}
			}
			else
			{
				Log.d("MySafety_UI", "****usando TYPE_RINGTONE");
			}

			// Sanidade
			if (ringtone != null)
			{
				// 20000 ms, so stopRunnable runs 20 seconds after playback starts unless onPause
				// has removed it.
				handler.postDelayed(stopRunnable, 20000);

				ringtone.play();
			}
			else
			{
				Log.e("MySafety_UI", "FindCellPhoneActivity ringer null?????????????");
			}
		}
		catch (Exception e)
		{
			Log.e("MySafety_UI", "2-FindCellPhoneActivity" + e);

		}

	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onPause()
	{
		// When the pause comes from the screen turning off, the ringtone keeps playing and the
		// timed stop stays scheduled.
		if (((PowerManager) getSystemService(POWER_SERVICE)).isScreenOn())
		{
			try
			{
				if (ringtone != null &&
					ringtone.isPlaying())
				{
					ringtone.stop();

					handler.removeCallbacks(stopRunnable);
				}
			}
			catch (Exception e)
			{
				Log.e("MySafety_UI", "3-FindCellPhoneActivity" + e);
			}
		}

		super.onPause();

	}


}
