/*
 * Lists the user's product licenses in a ListView backed by ListProductsAdapter, with an
 * empty-state view, a button that opens PanicLicenseListActivity through associateLicenses, and an
 * HTML link text taken from resources. The options menu offers a refresh that runs SyncUI with a
 * ProductsSyncCallback for this fragment. The adapter and dbFacade are created in onCreateView and
 * closed in onDestroyView.
 */
package com.gardera.MySafety;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.gardera.ineltec.adapter.ListProductsAdapter;
import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.utils.Utils;

public class MyProductsFragment extends Fragment {

	DBFacade dbFacade;
	ListView licensesList;
	ListProductsAdapter productsAdapter;
	Utils utils;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.frag_my_products, container,
				false);
		Button manageLicensesBtn = (Button) view
				.findViewById(R.id.manage_panic);
		manageLicensesBtn
				.setOnClickListener(new AssociateLicensesClickListener(this));

		dbFacade = new DBFacade(getActivity());
		licensesList = (ListView) view.findViewById(R.id.listLicenses);
		licensesList.setEmptyView(view.findViewById(R.id.emptyElement));

		utils = new Utils(getActivity());
		productsAdapter = new ListProductsAdapter(getActivity());
		licensesList.setAdapter(productsAdapter);
		
		TextView getMoreLisencesLink = (TextView) view.findViewById(R.id.getMoreLicenses);
		// Html.fromHtml turns the resource text into spans, and LinkMovementMethod makes its links
		// respond to taps; without the movement method the link would only be displayed.
		getMoreLisencesLink.setText(Html.fromHtml(getString(R.string.url_buy_new_licenses)));
		getMoreLisencesLink.setMovementMethod(LinkMovementMethod.getInstance());
		setHasOptionsMenu(true);	
		return view;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.products, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Clears and re-inflates the products menu on every prepare with the activity's inflater,
		// so the menu is rebuilt from the resource each time it is shown.
		menu.clear();
		Activity activity = getActivity();
		MenuInflater menuInflater = activity.getMenuInflater();
		menuInflater.inflate(R.menu.products, menu);
		
		super.onPrepareOptionsMenu(menu);
	}

	public void associateLicenses() {
		Activity activity = getActivity();
		Intent panicListIntent = new Intent(activity,
				PanicLicenseListActivity.class);
		activity.startActivity(panicListIntent);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean bRet= false;
		// Refresh starts SyncUI and reports the item as handled. Home finishes the activity and
		// then falls through into default, so its return value comes from the superclass.
		switch (item.getItemId()) {
		case R.id.refresh:
			new SyncUI(getActivity(), new ProductsSyncCallback(this)).execute();
			bRet = true;
			
			break;
		case android.R.id.home:
			getActivity().finish();
		default:
			bRet = super.onOptionsItemSelected(item);
			break;
		}
		
		
		return bRet;
		
	}
	@Override
	public void onDestroyView() {
		// Each close has its own empty catch, so a failure closing the adapter does not stop
		// dbFacade from closing, and super.onDestroyView still runs.
		try{
			productsAdapter.close();
		} catch (Exception e) {}
		try{
			dbFacade.close();
		} catch (Exception e) {}
		
		super.onDestroyView();
	}
}
