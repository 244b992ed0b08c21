/*
 * Supplies autocomplete suggestions for a text field. The filter asks DB on a background thread
 * for phrases containing the typed text in the adapter's language. It then swaps in the result
 * list on the UI thread and notifies observers. getView draws each suggestion with the typed text
 * bold and underlined. The list sits behind a lock because getCount and getItem read it while
 * publishResults replaces it.
 */
package com.eldalor;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.Vector;

public class AutoCompleteAdapter extends BaseAdapter implements Filterable{
	
	private String filtro;
	private String language;
	
	private Filter filter;
	private Vector<String> lista = new Vector<String>();
	private final Object lock = new Object();
	
	/**
	 * Caps how many rows the DB autocomplete query returns.
	 */
	public static int LIMIT = 20;

	public AutoCompleteAdapter(String language) {
		this.language = language;
	}

	@Override
	public int getCount() {
		synchronized (lock) {
			return lista.size();
		}
	}
	
	@Override
	public Object getItem(int position) {
		synchronized (lock) {
			return lista.elementAt(position);
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		String item = (String) getItem(position);

		TextView v = (TextView) LayoutInflater.from(App.getContext()).inflate(R.layout.talk_autocomplete, null);

		if(filtro == null || filtro.equals("")){
			v.setText(item);
		}else{
			// Only exact-case matches get highlighted; e.g. filter "ola" on "ola mundo" gives
			// "<b><u>ola</u></b> mundo".
			String patternString = item.replace(filtro, "<b><u>" + filtro + "</u></b>");
			v.setText(Html.fromHtml(patternString));
		}
		
		return v;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Filter getFilter() {

		if (filter == null) {
			filter = new VectorFilter();
		}

		return filter;
	}

	private class VectorFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			FilterResults results = new FilterResults();
			Vector<String> values = new Vector<String>();

			if (constraint != null){

				// Set on the filtering thread and read later by getView for highlighting; a null
				// constraint keeps the old value and yields an empty list.
				filtro = constraint.toString();
				
				values = DB.getInstance().getAutoComplete(filtro, language);

			}

			results.values = values;
			results.count = values.size();

			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {

			synchronized (lock) {
				lista = (Vector<String>) results.values;
			}

			notifyDataSetChanged();
		}
	}
	
}
