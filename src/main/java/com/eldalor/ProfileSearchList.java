/*
 * Wraps a single-choice ListView for the search screen, which sets its adapter, click listener and
 * checked row through these methods. The view is inflated in onCreate, so listView already exists
 * for those setters, and onCreateView simply returns it.
 */
package com.eldalor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ProfileSearchList extends Fragment
{
	ListAdapter adapter;
	View rootView;
	ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	    // Inflated without a parent; the same view is returned every time onCreateView is called.
	    rootView = LayoutInflater.from(App.getContext()).inflate(R.layout.perfil_pesquisa_lista_fragment, null);
	    listView = (ListView) rootView.findViewById(R.id.perfilPesquisaListaFragmentLista);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
	    return rootView;
	}
	
	public void setListAdapter(ListAdapter adapter)
	{
		this.adapter = adapter;
		listView.setAdapter(adapter);
		// Single choice lets setItemChecked keep exactly one row highlighted.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
	{
		listView.setOnItemClickListener(listener);
	}
	
	public void setItemChecked(int position)
	{
		listView.setItemChecked(position, true);
	}

}
