/*
 * ListAdapter over the profiles that DB returns for the current user. ChangeProfile builds it and
 * also serves as its click listener and context-menu host. refresh reloads the list and notifies
 * registered observers through the adapter's own DataSetObservable. Each row shows the name, the
 * language's display name, a radio button marking the active profile, and grey text when that
 * language's TTS voice is unavailable.
 */
package com.eldalor;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Locale;
import java.util.Vector;

public class ChangeProfileListAdapter implements ListAdapter{

	ChangeProfile a;

	Vector<Profile> profiles = new Vector<Profile>();
	
	public ChangeProfileListAdapter(ChangeProfile a){
		
		this.a = a;
		
		refresh();
		
	}
	
	public void refresh(){
		profiles = DB.getInstance().getDownloadedProfiles();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return profiles.size();
	}

	@Override
	public Object getItem(int index) {
		return profiles.elementAt(index);
	}

	@Override
	public long getItemId(int index) {
		// The profile id doubles as the row id, which is why hasStableIds reports true.
		return profiles.elementAt(index).id;
	}

	@Override
	public int getItemViewType(int index) {
		return 0;
	}

	@Override
	public View getView(int index, View view, ViewGroup parent) {

		Profile p = (Profile) getItem(index);

		// A new row is inflated on every call; the recycled view passed in is not reused.
		View v = LayoutInflater.from(a).inflate(R.layout.perfil_downloads_lista_item, null);
		
		TextView nome = (TextView) v.findViewById(R.id.perfilDownloadsListaItemNome);
		nome.setText(p.name);
		
		TextView idioma = (TextView) v.findViewById(R.id.perfilDownloadsListaItemIdioma);
		idioma.setText(new Locale(p.language).getDisplayName());
		
		RadioButton radio = (RadioButton) v.findViewById(R.id.perfilDownloadsListaItemRadio);
		radio.setChecked(p.equals(Info.getInstance().profile));
		radio.setClickable(false); // deixa preso no item.
		
		if(Info.getInstance().isTTSLanguageAvailable(p.language) == false){
			nome.setTextColor(a.getResources().getColor(R.color.textoDisabled));
			idioma.setTextColor(a.getResources().getColor(R.color.textoDisabled));
		}

		// The tag holds the Profile so ChangeProfile's onClick and onCreateContextMenu can read it
		// back from the row.
		a.registerForContextMenu(v);
		v.setTag(p);
		v.setClickable(true);
		v.setOnClickListener(a);
		
		return v;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return profiles.size() == 0;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mDataSetObservable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mDataSetObservable.unregisterObserver(observer);
	}
	

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int pos) {
		return true;
	}

	private final DataSetObservable mDataSetObservable = new DataSetObservable();

	public void notifyDataSetChanged() {
		mDataSetObservable.notifyChanged();
	}

	public void notifyDataSetInvalidated() {
		mDataSetObservable.notifyInvalidated();
	}

	/**
	 * Linear search over the loaded list; returns null if the id is absent, e.g. after a refresh
	 * dropped it.
	 */
	public Profile getProfileById(int id){
		for (Profile p: profiles) {
			if(p.id == id){
				return p;
			}
		}

		return null;
	}
}
