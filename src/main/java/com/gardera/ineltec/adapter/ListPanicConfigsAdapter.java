package com.gardera.ineltec.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardera.MySafety.R;
import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.vo.PanicActivator;
import com.gardera.ineltec.vo.PanicTrigger;
import com.gardera.ineltec.vo.PanicTriggerType;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists panic triggers. Loading also marks unpaired triggers and activators as removed and writes
 * them to the database.
 */
public class ListPanicConfigsAdapter extends BaseAdapter {
	Context context;
	List triggers;
	DBFacade db;
public void close() {
	if (db!=null)
		db.close();
}
	public ListPanicConfigsAdapter(Context c) {
		context = c;
		db = new DBFacade(context);
		// Because loading runs here, just building the adapter can already persist removals.
		loadTriggers();
	}

	private void loadTriggers() {
		triggers = new ArrayList();
		// buscando todos os PanicTrigger do sistema
		List allTriggers = db.listPanicTriggers();

		// buscando todos os PanicActivator do sistema para associarmos ao
		// PanicTrigger
		List allActivators = new ArrayList();
		SQLiteDatabase d = db.getReadableDatabase();
		try {
			// Only activators with _deleted = 0 are read.
			Cursor c = d.query("Panic_Activator", null, "_deleted = 0", null, null, null, null);
			// An empty result skips the loop. moveToFirst is needed because a fresh cursor sits
			// before the first row.
			if (c.getCount() > 0) {
				c.moveToFirst();
				do {
					PanicActivator activator = new PanicActivator(c);
					allActivators.add(activator);
					// a lista de disparos (SMS e E-mail) nao tem necessariamente
					// uma referencia direta ao seu criador(activator). Caso tenha
					// o telefone do activator esta contido no param do PanicTrigger
					// (activators keep digits only, so the param is compared by its digits)
					for (Object o : allTriggers)
						if (((PanicTrigger) o).getType() == PanicTriggerType.SMS
								&& ((PanicTrigger) o).getParam().replaceAll("[^0-9]", "").indexOf(activator.getPhoneNumber()) != -1) {
							((PanicTrigger) o).activator = activator;
							// An SMS trigger pairs with every activator whose phone occurs in its
							// param. A later match overwrites an earlier one, but both get
							// hasTrigger. An empty phone number matches every SMS trigger, because
							// indexOf("") is 0.
							activator.hasTrigger = true;
						}
				} while (c.moveToNext());
			}
			c.close();
		} catch (SQLException e1) {
			// If the query fails, no pairing happens, and the next pass removes every non-email
			// trigger left without an activator.
			e1.printStackTrace();
		}

		// iterando e excluindo todos os triggers (exceto e-mail) sem activator
		for (Object o : allTriggers) {
			PanicTrigger t = (PanicTrigger) o;
			// Email triggers are kept without an activator. Any other unpaired trigger is marked
			// removed, persisted and left out of the list.
			if (t.activator == null && t.getType()!=PanicTriggerType.EMAIL) {
				t.setRemoved();
				db.persistPanicTrigger(t, false);
			} else
				triggers.add(t);
		}
		// iterando e excluindo todos os activators sem trigger
		for (Object o : allActivators) {
			PanicActivator pa = (PanicActivator) o;
			// Runs after the pairing pass, so hasTrigger is final here.
			if (!pa.hasTrigger) {
				pa.setRemoved();
				db.persistPanicActivator(pa, false);
			}
		}
	}

	@Override
	public int getCount() {
		return triggers.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the element as is. An index out of range throws rather than returning null.
		return triggers.get(position) != null ? triggers.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		PanicItemHolder holder = new PanicItemHolder();

		if (convertView == null) {
			// Get a new instance of the row layout view
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			view = inflater.inflate(R.layout.panic_item, parent, false);

			holder.nameView = (TextView) view.findViewById(R.id.panic_name);
			holder.paramView = (TextView) view.findViewById(R.id.panic_param);
			holder.typeView = (TextView) view.findViewById(R.id.panic_type);
			
			// Hold onto the PanicItemHolder as a tag
			view.setTag(holder);
		} else {
			view = convertView;
			// Get the ItemHolder back to speed up elements
			holder = (PanicItemHolder) convertView.getTag();
		}

		// Set the text in the views
		PanicTrigger t = (PanicTrigger) getItem(position);

		if (t != null) {
			// getParam and getName must be non-null. A name equal to its param shows "-" instead.
			holder.paramView.setText(t.getParam().toString());
			if (t.getName().equals(t.getParam()))
				holder.nameView.setText("-");
			else
				holder.nameView.setText(t.getName().toString());
			
			// Types other than EMAIL and SMS leave typeView as it was, so a recycled row keeps its
			// old label.
			switch (t.getType()) {
			case EMAIL:
				holder.typeView.setText(R.string.email);
				break;
			case SMS:
				holder.typeView.setText(R.string.sms);
				break;
			default:
				break;
			}
		}

		return view;
	}

	static class PanicItemHolder {
		public TextView nameView;
		public TextView paramView;
		public TextView typeView;
	}

	/**
	 * Reloading reruns the pruning, so each refresh may persist removals before the list updates.
	 */
	public void changeData() {
		loadTriggers();
		notifyDataSetChanged();
	}

	public ListPanicConfigsAdapter getCurrentAdapter() {
		return this;
	}
}
