/*
 * Base list adapter over a JSONArray of JSON objects, whose subclasses must supply getView. Count
 * and emptiness always read the current array, and setArray swaps the array without notifying, so
 * a refresh needs a following notifyDataSetChanged.
 */
package com.gardera.ineltec.adapter;

import android.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Adaptador generico para Json. O array de dados deve ter sempre ter um atributo "id".
public abstract class JsonArrayAdapter extends BaseAdapter {
	private JSONArray array;
	
	public JsonArrayAdapter(JSONArray array) {
		this.array = array;
		}
		
	@Override
	public int getCount() {
		return array.length();
	}

	@Override
	public Object getItem(int position) {
		// An element that is not a JSON object yields null instead of an exception.
		JSONObject o = null;
		try {
			o = array.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o;
	}

	@Override
	public long getItemId(int position) {
		try {
			// A missing or non-numeric id falls back to the position, so item 4 without an id gets
			// id 4.
			return array.getJSONObject(position).getLong("id");
		} catch (JSONException e) {
			e.printStackTrace();
			return position;
		}
	}

	@Override
	public boolean isEmpty() {
		return array.length()==0;
	}

	public void setArray(JSONArray array) {
		this.array = array;
	}
	
}
