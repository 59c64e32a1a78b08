/*
 * Processes the user data returned after login and decides how the app starts. If "myPhone" is
 * missing or not an integer, the account is rebuilt locally from the reply. Otherwise the device
 * matching that id and this user is looked up; if its IMEI equals this phone's, the reply is
 * persisted and the main screen opens. A different IMEI asks the user to confirm moving the
 * account, handled by ConfirmPhoneChangeListener or CancelPhoneChangeListener.
 */
package com.gardera.MySafety;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;

import com.gardera.ineltec.conn.CompleteAsyncTaskCallBack;
import com.gardera.ineltec.services.BluetoothService;
import com.gardera.ineltec.utils.Constants;
import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.Device;
import com.gardera.ineltec.vo.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LoginResultCallback implements CompleteAsyncTaskCallBack {
	final LoginActivity activity;
	
	LoginResultCallback(LoginActivity parent) {
		activity = parent;
	}
	@Override
	public void resultCallback(String result) {
		try {
			// Kept on the activity because ConfirmPhoneChangeListener later reads the user id from
			// it.
			activity.response = new JSONObject(result);
			Long currentId = activity.response.getLong("id");
			// An explicit JSON null, a value sent as a string, or a number too large for an
			// Integer all take this rebuild branch.
			if (!activity.response.has("myPhone") || activity.response.isNull("myPhone") || !(activity.response.get("myPhone") instanceof Integer)) {
				Log.e("MySafety_WS", "My Phone veio vazio, provavelmente cadastro anterior nunca conseguiu sincar completamente!");
				User user = new User();
				user.setId(currentId);
				user.setName(activity.response.getString("name"));
				user.setEmail(activity.response.getString("email"));
				user.setCpf(activity.response.getString("cpf"));
				user.setPassword(activity.response.getString("password"));
				Utils utils = new Utils(activity.getApplicationContext());
				// Both start-up paths end the same way: register the alarm, broadcast a service
				// refresh, start BluetoothService, open ParentActivity flagged as just logged in,
				// then finish this activity.
				utils.createInitialUserData(user);
				utils.registerAlarm();
				activity.sendBroadcast(Constants.ACTION_SERVICE_REFRESH);
				activity.startService(new Intent(activity, BluetoothService.class));
				Intent intent = new Intent(activity.getApplicationContext(),
						ParentActivity.class);
				intent.putExtra(Constants.JUSTLOGGEDIN, true);
				activity.startActivity(intent);
				activity.finish();
				return;
			}
			Long myPhone = activity.response.getLong("myPhone");
			Device myDevice = null;
			JSONArray devices = activity.response.getJSONArray("devices");
			// A device counts only if its id equals myPhone and its owner is the current user; the
			// first such entry wins.
			for (int i = 0; i < devices.length(); i++) {
				Device aux = new Device(devices.getJSONObject(i));
				if (aux.getId().equals(myPhone) && currentId.equals(aux.getIdUser())) {
					myDevice = aux;
					break;
				}
			}
			// No match means the reply is inconsistent, and it is reported as an error rather than
			// treated as a phone change.
			if (myDevice == null) {
				onErrorCallback("Dados inconsistentes", new IllegalArgumentException("Nenhum celular encontrado"));
				return;
			}
			
			if (myDevice != null && myDevice.getImei().equals(
					Utils.imeiGetter(activity.getApplicationContext()))) {
				Utils utils = new Utils(activity.getApplicationContext());
				if (utils.persistUserData(activity.response)) {
					utils.setMaxCount();
					utils.registerAlarm();
					activity.sendBroadcast(Constants.ACTION_SERVICE_REFRESH);
					activity.startService(new Intent(activity,
							BluetoothService.class));
					Intent intent = new Intent(activity.getApplicationContext(),
							ParentActivity.class);
					intent.putExtra(Constants.JUSTLOGGEDIN, true);
					activity.startActivity(intent);
					activity.finish();
	
				} else {
					// The failure is forwarded in the same JSON shape with an "error" key that web
					// replies use.
					JSONObject obj = new JSONObject();
					obj.put("error", Constants.ErrorCodes.InvalidWebResponseError.name());
					onErrorCallback(obj.toString(), null);
				}
			} else {
				// The negative button finishes the activity; the positive one sends the change
				// request, whose reply returns to the activity's loginCallback.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						activity);
				builder.setNegativeButton(R.string.btn_cancelar, new CancelPhoneChangeListener(this));
				builder.setPositiveButton(R.string.btn_continuar, new ConfirmPhoneChangeListener(this));
				builder.setTitle(R.string.dialog_t_confirmar_novo_celular);
				builder.setMessage(R.string.dialog_m_change_phone);
				builder.create().show();
			}
		} catch (JSONException e) {
			Log.e("MySafety_WS", "Erro com novos dados de usuário", e);
			onErrorCallback("Json error", e);
		}
	}
	@Override
	public void onErrorCallback(String error, Exception e) {
		activity.onErrorEvent(error, e);
	}
	@Override
	public void onDismisDialog(boolean isCancelled) {
	}
}
