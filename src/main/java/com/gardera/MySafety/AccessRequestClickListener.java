/*
 * Handles a tap on one pending access request in the PendingRequestsAdapter list. It counts the
 * devices already tied to the fragment's gate. When that count exceeds half the license's maximum
 * elements, it only shows a limit dialog. Otherwise it shows the requester's name with accept,
 * reject and back buttons, and passes the request JSON and list position to AcceptAccessListener
 * or RejectAccessListener.
 */
package com.gardera.MySafety;

import android.app.AlertDialog;
import android.view.View;

import com.gardera.ineltec.db.DBFacade;

import org.json.JSONException;
import org.json.JSONObject;

//lida com o clique em uma solicitação de acesso pendente
class AccessRequestClickListener implements View.OnClickListener {
	final PendingRequestsAdapter parentListener;
	private final JSONObject requestJson;
	private final int index;
	AccessRequestClickListener(PendingRequestsAdapter parent, final JSONObject request, final int position) {
		this.parentListener  = parent;
		this.requestJson = request;
		this.index = position;
	}
	@Override
	public void onClick(View v) {
		DBFacade db = null;
		try {
			db = new DBFacade(parentListener.fragment.getActivity());
			int currentGateElementsCount = db.listGateDevicesForGate(
					parentListener.fragment.gate.getId()).size();
			// With getMaxElements() of 10 the cap is 10 / 2 = 5, so the limit dialog appears only
			// at 6 or more devices; exactly 5 still lets the request be answered.
			if (parentListener.fragment.gate.getLicense()
					.getMaxElements() / 2 < currentGateElementsCount) {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
						parentListener.fragment.getActivity());
				dialogBuilder
						.setTitle(R.string.dialog_license_limit_achieved);
				dialogBuilder.setMessage(parentListener.fragment
						.getActivity().getString(R.string.max_elements_associated_to_gate,
										(int) (parentListener.fragment.gate
												.getLicense()
												.getMaxElements() / 2)));
				dialogBuilder.setNeutralButton(R.string.btn_ok, null);
				dialogBuilder.create().show();
			} else {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
						parentListener.fragment.getActivity());
				dialogBuilder.setTitle(R.string.dialog_t_access_request);
				// A missing "user" or "name" key only skips the message; the dialog still opens
				// with its title and buttons.
				try {
					dialogBuilder.setMessage(parentListener.fragment.getActivity().getString(R.string.dialog_m_request_access_from,
									this.requestJson.getJSONObject("user").getString(
											"name")));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				dialogBuilder.setPositiveButton(R.string.btn_aceitar,
						new AcceptAccessListener(this, this.requestJson,
								this.index));
				dialogBuilder.setNegativeButton(R.string.btn_recusar,
						new RejectAccessListener(this,
								this.requestJson, this.index));
				dialogBuilder.setNeutralButton(R.string.btn_voltar, null);
				dialogBuilder.create().show();
			}
		} finally {
			if(db != null) {
				db.close();
			}
		}
	}

}
