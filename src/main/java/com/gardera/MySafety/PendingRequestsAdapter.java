/*
 * Binds each JSON request to a row showing its user's name. Rows are recycled through convertView,
 * and each gets a click listener carrying the request and its position.
 */
package com.gardera.MySafety;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardera.ineltec.adapter.JsonArrayAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//lista as solicitações de acesso pendentes do portão; o clique abre a resposta
class PendingRequestsAdapter extends JsonArrayAdapter {
	final ManagePendingAuthorizationRequestFragment fragment;

	PendingRequestsAdapter(ManagePendingAuthorizationRequestFragment fragment, JSONArray requests) {
		super(requests);
		this.fragment = fragment;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.item_pending_request, parent, false);
		JSONObject request = (JSONObject) getItem(position);
		// When user or name is missing, the exception is printed and a recycled row keeps its
		// previous text.
		try {
			((TextView) view.findViewById(R.id.tvName)).setText(request.getJSONObject("user").getString("name"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Replaced at every bind, so a recycled row never keeps the listener of an earlier
		// request.
		view.setOnClickListener(new AccessRequestClickListener(this, request, position));
		return view;
	}
}
