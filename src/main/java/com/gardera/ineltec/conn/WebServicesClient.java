/*
 * Runs one web-service request as an AsyncTask and reports the outcome through
 * CompleteAsyncTaskCallBack. onPreExecute shows an optional spinner and loads the stored user's
 * email and password. doInBackground hands the request to
 * WebServicesClientThread.executeSynchronously and parses the reply as JSON. onPostExecute closes
 * the spinner and sends the JSON to either the error or the result callback. Failures never escape
 * doInBackground; they become a JSON object with error_code "local" and an error name, and
 * setOnComplete must be called before execute for the outcome to reach anyone.
 */
package com.gardera.ineltec.conn;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.gardera.MySafety.R;
import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.utils.Constants;
import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.User;

import java.io.IOException;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServicesClient extends AsyncTask<String, Void, JSONObject> {

	ProgressDialog progressDialog;
	private int messageResId;
	private String endpoint;
	private String email;
	private String password;
	private boolean usePost;
	private Context context;
	private CompleteAsyncTaskCallBack completeCallback;
	private boolean showDialog = true;
	private Utils utils;
	private DBFacade dbFacade;
	/**
	 * Holds the exception from the latest doInBackground run, or null after success; it is passed
	 * to onErrorCallback alongside the JSON text.
	 */
	Exception lastError;

	public void setEmail(String email) {
		this.email = email;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Uses R.string.connecting as the spinner message and always shows the dialog, by chaining
	 * down to the five-argument constructor.
	 */
	public WebServicesClient(final Context context, final boolean usePost,
			final String endpoint) {
		this(context, usePost, endpoint, R.string.connecting);
		this.context = context;

	}

	public WebServicesClient(final Context context, final boolean usePost,
			final String endpoint, boolean showDialog) {
		this(context, usePost, endpoint, R.string.connecting, showDialog);
		this.context = context;

	}

	public WebServicesClient(final Context context, final boolean usePost,
			final String endpoint, final int messageResId) {

		this(context, usePost, endpoint, messageResId, true);
		this.context = context;

	}

	/**
	 * The ProgressDialog is only created when showProgress is true, so every later use of
	 * progressDialog and messageResId is guarded by showDialog.
	 */
	public WebServicesClient(final Context context, final boolean usePost,
			final String endpoint, final int messageResId,
			final boolean showProgress) {
		this.context = context;
		this.usePost = usePost;
		this.endpoint = endpoint;
		this.showDialog = showProgress;
		if (showDialog) {
			progressDialog = new ProgressDialog(this.context);
			this.messageResId = messageResId;
		}
		dbFacade = new DBFacade(context);
		utils = new Utils(context);
	}

	@Override
	protected void onPreExecute() {
		if (showDialog) {
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(context.getString(messageResId));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		// A value of -1 from utils.getUserId means no logged-in user; the email and password then
		// stay as set through the setters, possibly null.
		if (utils.getUserId() != -1) {
			User user = dbFacade.getUser(utils.getUserId());
			if (user != null) {
				setEmail(user.getEmail());
				setPassword(user.getPassword());
			}
		}

	}

	@Override
	protected JSONObject doInBackground(final String... params) {
		// With no argument, the request body is an empty string.
		String dadosJson = params.length > 0 ? params[0] : "";
		if (Log.isLoggable("MySafety_WS", Log.DEBUG)) {
			Log.d("MySafety_WS", "Executando " + this.endpoint);
			if (params.length > 0) {
				Log.d("MySafety_WS", "Paramentros " + params[0]);
			}
		}

		WebServicesClientThread ws = new WebServicesClientThread(this.endpoint,
				this.email, this.password, this.context,
				(this.usePost ? WebServicesClientThread.HttpMethod.POST
						: WebServicesClientThread.HttpMethod.GET));
		// Starts as an empty object so the catch blocks have somewhere to write the error. If the
		// reply is not valid JSON, the JSONException lands in the last catch and this same empty
		// object gets the error Unknown.
		JSONObject jsonObj = new JSONObject();
		try {
			lastError = null;
			String data = ws.executeSynchronously(dadosJson);
			jsonObj = new JSONObject(data);

		} catch (HttpHostConnectException e) {
			// Refused connections and other I/O failures are reported as ConnectivityError. This
			// includes the empty IOException that fetchResponse throws when no server address is
			// reachable.
			e.printStackTrace();
			lastError = e;
			try {
				jsonObj.put("error_code", "local");
				jsonObj.put("error",
						Constants.ErrorCodes.ConnectivityError.name());

			} catch (JSONException e1) {
				e1.printStackTrace();
				// A null result makes onPostExecute call onErrorCallback with an empty string.
				jsonObj = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			lastError = e;
			try {
				jsonObj.put("error_code", "local");
				jsonObj.put("error",
						Constants.ErrorCodes.ConnectivityError.name());
			} catch (JSONException e1) {
				e1.printStackTrace();
				jsonObj = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			lastError = e;
			try {
				jsonObj.put("error_code", "local");
				jsonObj.put("error", Constants.ErrorCodes.Unknown.name());
			} catch (JSONException e1) {
				e1.printStackTrace();
				jsonObj = null;
			}
		}

		return jsonObj;
	}

	@Override
	protected void onPostExecute(final JSONObject result) {
		if (showDialog) {
			progressDialog.dismiss();
		}
		if (Log.isLoggable("MySafety_WS", Log.DEBUG)) {
			Log.d("MySafety_WS", "Resultado: " + result);
		}

		// Without a callback, the outcome is only logged.
		if (this.completeCallback != null) {

			// verificar qual status
			if (result == null || !result.isNull("error")) {
				// Any non-null error value counts as failure. For example, a 401 reply arrives as
				// {"error":"INVALID_USER_OR_PASSWORD"} and goes to onErrorCallback with lastError
				// null, while a reply with no error key goes to resultCallback.
				if (result == null) {
					completeCallback.onErrorCallback("", lastError);
				} else {
					completeCallback.onErrorCallback(result.toString(),
							lastError);
				}

			} else {
				completeCallback.resultCallback(result.toString());
			}

		}

	}

	public void setOnComplete(CompleteAsyncTaskCallBack onCompleteCallback) {
		this.completeCallback = onCompleteCallback;

	}

}
