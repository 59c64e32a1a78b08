/*
 * Lists a gate's pending access requests and sends accept or reject updates for them. onCreateView
 * takes the current gate from GateViewActivity before onActivityCreated starts loader 0. That
 * loader is an HttpLoader that GETs the requests URL for the gate id on a background thread.
 * onLoadFinished closes the progress dialog and swaps the requests array into the adapter, or
 * shows a connectivity toast, and the refresh menu item forces the same loader again. Updates go
 * out through a separate WebServicesClient whose result arrives in AuthorizationCallback.
 */
package com.gardera.MySafety;

import android.app.Fragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.gardera.ineltec.adapter.JsonArrayAdapter;
import com.gardera.ineltec.conn.WebServicesClient;
import com.gardera.ineltec.conn.WebServicesClientThread;
import com.gardera.ineltec.utils.Constants;
import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.Gate;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManagePendingAuthorizationRequestFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<JSONObject> {

	JSONArray requests;
	JsonArrayAdapter adapter;

	String unusedText;

	Gate gate;

	private ProgressDialog dialog;

	/**
	 * Sent to the server by constant name, so ACCEPTED becomes the string "ACCEPTED".
	 */
	static public enum AuthorizationState {
		ACCEPTED, REJECTED, PENDING
	}

	private ListView requestList;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The fragment instance is retained across configuration changes, but this method still
		// runs again for each new activity and resets requests below.
		setRetainInstance(true);

		requests =  new JSONArray();

		setupAdapter();

		// initLoader reuses loader 0 if it already exists, so the call here and the one in
		// setupAdapter share one loader.
		getLoaderManager().initLoader(0, null, this);

	}

	final void setupAdapter() {
		adapter = new PendingRequestsAdapter(this, requests);

		getLoaderManager().initLoader(0, null, this);

	}

	void sendRequestUpdate(final AuthorizationState state, int requestId,
			int user, long profile, String comment) {

		WebServicesClient wsClient = new WebServicesClient(getActivity(), true,
				Constants.UPDATE_REQUEST);

		AuthorizationCallback callback = new AuthorizationCallback(this, user);

		JSONObject requestParams = new JSONObject();
		try {
			requestParams.put("id", requestId);
			requestParams.put("comment", comment);
			requestParams.put("idProfile", profile);
			requestParams.put("idProfileUser", new Utils(getActivity())
					.getUserId());
			// A JSONException from any put is only printed, so the request is still sent with the
			// fields added before it.
			requestParams.put("state", state.name());
		} catch (JSONException e) {

			e.printStackTrace();
		}

		wsClient.setOnComplete(callback);

		// The JSON text goes to execute, and the outcome is delivered later to
		// AuthorizationCallback, which was given the user id.
		wsClient.execute(requestParams.toString());

	}

	static public class HttpLoader extends AsyncTaskLoader<JSONObject> {

		private String url;

		public HttpLoader(Context context, String url) {
			super(context);
			this.url = url;
		}

		@Override
		public JSONObject loadInBackground() {

			WebServicesClientThread wsClient = new WebServicesClientThread(url,
					getContext(), WebServicesClientThread.HttpMethod.GET);

			JSONObject result = null;

			// Any IOException or JSONException leaves result null, which onLoadFinished handles
			// the same way as an error reply.
			try {
				String resultStr = wsClient.executeSynchronously("");

				result = new JSONObject(resultStr);
			} catch (JSONException e) {

				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			}

			return result;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(
				R.layout.frag_gate_pending_requests, container, false);

		// Read here because onCreateView runs before onActivityCreated, which creates the loader
		// whose URL is built from gate.getId().
		gate = GateViewActivity.getCurrentGate();

		requestList = (ListView) rootView.findViewById(R.id.pendingRequests);

		requestList.setAdapter(adapter);

		requestList.setEmptyView(rootView.findViewById(R.id.emptyElement));

		dialog = new ProgressDialog(getActivity());

		dialog.setTitle(getActivity().getString(R.string.dialog_t_loading_info));
		dialog.setMessage(getActivity().getString(R.string.dialog_m_loading_access_requests));

		setHasOptionsMenu(true);

		return rootView;
	}

	void reloadRequests() {

		Loader apiLoader = getLoaderManager().getLoader(0);

		apiLoader.forceLoad();

		// Dismissed again in onLoadFinished once the forced load delivers.
		dialog.show();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean retValue = false;
		switch (item.getItemId()) {
		case R.id.refresh:

			reloadRequests();

			retValue = true;
			break;

		default:
			retValue = super.onOptionsItemSelected(item);
			break;
		}

		return retValue;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first stops items from an earlier inflation stacking up with this menu.
		// onPrepareOptionsMenu repeats the same clear-and-inflate.
		menu.clear();
		inflater.inflate(R.menu.gate_pending_requests, menu);
		super.onCreateOptionsMenu(menu, inflater);

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.gate_pending_requests,
				menu);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		HttpLoader load = new HttpLoader(getActivity(),
				Constants.WEB_GET_AUTHORIZATION_REQUESTS + gate.getId());

		// Starts the background load right away, because an AsyncTaskLoader doesn't begin loading
		// on its own.
		load.forceLoad();

		return load;
	}

	@Override
	public void onLoadFinished(Loader loader, JSONObject data) {

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		if (data != null && !data.has("error")) {
			try {
				// A reply without a requests key throws here and leaves the previous list shown.
				requests = data.getJSONArray("requests");

				adapter.setArray(requests);
				adapter.notifyDataSetChanged();
				requestList.setAdapter(adapter);
			} catch (JSONException e) {

				e.printStackTrace();
			}
		} else {
			// No reply, or an error reply: the list is not left looking empty without a word.
			Toast.makeText(getActivity(), R.string.err_connectivity_issues, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Empties the list when the loader is torn down, so the adapter keeps no data from it.
		adapter.setArray(new JSONArray());;
		adapter.notifyDataSetChanged();
	}
}
