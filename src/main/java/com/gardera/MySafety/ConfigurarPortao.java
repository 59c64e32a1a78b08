/*
 * Pushes an edited gate to the Bluetooth service off the UI thread and reports the outcome when
 * done. doInBackground first gets the service connection, then sends params[0] through updateGate.
 * A missing service becomes TIMEOUT and any exception becomes INTERNAL_ERROR. onPostExecute closes
 * the progress dialog, shows an error dialog for any non-OK result and unbinds the service from
 * the activity.
 */
package com.gardera.MySafety;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.gardera.ineltec.vo.Gate;

public class ConfigurarPortao
extends BleServiceAsyncTask<Gate, Void, GateOperationResult>
{
	private Activity activity;

	public ConfigurarPortao(Activity context) {
		activity = context;
	}

	@Override
	protected void onPostExecute(GateOperationResult result)
	{
		try
		{

			progressDialog.dismiss();

			if (!GateOperationResult.OK.equals(result))
			{
				final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.dialog_t_config_gate);
				builder.setMessage(R.string.err_configuring_gate);
				builder.setPositiveButton(R.string.btn_fechar, null);
				builder.create().show();
			}

			// Unbinding runs for every result, but only if dismissing the progress dialog and
			// showing the error dialog above did not throw.
			activity.unbindService(serviceConnection);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected GateOperationResult doInBackground(Gate... params)
	{
		GateOperationResult result = null;
		getBleServiceConnection();
		try
		{
			if (bleService == null)
			{
				result = GateOperationResult.TIMEOUT;
			}
			else
			{
				bleService.updateGate(params[0]);
				result = GateOperationResult.OK;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = GateOperationResult.INTERNAL_ERROR;
		}

		return result;
	}

	@Override
	protected CharSequence getProgressDialogMessage()
	{
		return getActivityContext().getString(R.string.act_t_config_gate);
	}

	@Override
	protected CharSequence getProgressDialogTitle()
	{
		return getActivityContext().getString(R.string.dialog_enviando_comando);
	}

	@Override
	protected Context getActivityContext()
	{
		return activity;
	}

}
