/*
 * Lists profiles through ProfileSearchList and a ProfileSearchListAdapter, showing either search
 * results or the user's own profiles when the launching intent carries myprofiles set to true.
 * Query text, closing the search view and the language submenu all update the adapter and then
 * reset the detail pane. The selected profile is shared through Info.temp. When a visible
 * ProfileDetails is found by FRAGMENT_TAG, a click reloads that pane; otherwise it opens
 * ProfileDetailsActivity, which reads the same field.
 */
package com.eldalor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;

import java.util.Locale;
import java.util.Vector;

/******************************************************************************************
 ** 
 ** Pesquisa de perfis
 **
 */
public class ProfileSearch extends AppCompatActivity implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, AdapterView.OnItemClickListener
{
	/**
	 * Tag under which loadFragment adds ProfileDetails and under which onItemClick looks it up.
	 */
	public static String FRAGMENT_TAG = "perfilPesquisaDetalhes";

	ProfileSearchList list;
	ProfileSearchListAdapter adapter;
	/**
	 * Group id of the language menu items; onOptionsItemSelected uses it to recognise them.
	 */
	private static int GROUP_LANGUAGES = 2;
	SearchView searchView;
	/**
	 * Language codes in menu order, so a menu item's id is its index in this vector.
	 */
	public Vector<String> languages = new Vector<String>();
	
	boolean myProfiles = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.perfil_pesquisa);
	    
	    Bundle b = getIntent().getExtras();
	    
	    // Without extras the screen stays in general search mode.
	    if (b != null)
	    	myProfiles = b.getBoolean("myprofiles");
	    
	    adapter = new ProfileSearchListAdapter(myProfiles);
	    list = (ProfileSearchList) getSupportFragmentManager().findFragmentById(R.id.perfilPesquisaLista);
	    list.setListAdapter(adapter);
	    
	    // Limpa os detalhes de qualquer perfil previamente seleccionado
	    Info.getInstance().temp = null;
	    
	    // The detail container exists only in some layouts; when it is present, an empty
	    // ProfileDetails is loaded and shows the select-a-profile placeholder.
	    if (findViewById(R.id.perfilPesquisaDetalhes)!= null)
	    	loadFragment();
	    
		ActionBar actionBar = getSupportActionBar();
	    
		if (myProfiles)
		    actionBar.setTitle(getString(R.string.menu_my_profiles));
		else
			actionBar.setTitle(getString(R.string.menu_search));
		
		// Loads the first page of the list for the current language and mode.
		adapter.refresh();
		
		list.setOnItemClickListener(this);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		ActionBar actionBar = getSupportActionBar();
		Context context = actionBar.getThemedContext();

		// The SearchView is kept in a field so onQueryTextSubmit can collapse it.
		searchView = new SearchView(context);
		searchView.setQueryHint(getString(R.string.menu_search));
		searchView.setOnQueryTextListener(this);
		searchView.setOnCloseListener(this);
	   
	   MenuItem search = menu.add(R.string.menu_search);
	   search.setIcon(R.drawable.ic_action_search).setActionView(searchView).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

	   SubMenu languages_sub = menu.addSubMenu(R.string.menu_languages);
	   MenuItem languages_item = languages_sub.getItem();
	   languages_item.setIcon(R.drawable.ic_action_languages);
	   languages_item.setTitle(R.string.menu_languages);
	   languages_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	   
	   for (String lang : Info.getInstance().languages.keySet())
	   {	   
		   String languageName = Estaticos.capitalizeFirst(new Locale(lang).getDisplayLanguage());
		   languages.add(lang);
		   // The item's id and order are both the index of lang in languages, and
		   // onOptionsItemSelected uses that index to look the code back up.
		   MenuItem temp = languages_sub.add(GROUP_LANGUAGES,languages.size()-1,languages.size()-1, languageName);
		   
		     if (Info.getInstance().getIdiomaPesquisa().equals(lang))
		    	temp.setChecked(true);		     
	   }
	  
	   // An exclusive checkable group, so checking one language unchecks the others.
	   languages_sub.setGroupCheckable(GROUP_LANGUAGES, true, true);
	   
	   return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query)
	{
		adapter.setQuery(query);
		refreshPainel();
		
		// Submitting an empty query also collapses the search view.
		if (query.equals(""))
			searchView.setIconified(true);
		
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText)
	{
		// Clearing the text resets the list at once; other edits take effect only when submitted.
		if (newText.equals(""))
		{
			adapter.setQuery("");
			refreshPainel();
		}
		
		// Returning false leaves the SearchView's default handling in place.
		return false;
	}

	@Override
	public boolean onClose()
	{		
		adapter.setQuery(""); 
		refreshPainel();

		return false;
	}	


	// Faz refresh da lista e dos detalhes
	public void refresh()
	{
	    adapter.refresh();
		refreshPainel();
	}
	
	// Faz refresh dos detalhes, para quando muda a lista
	public void refreshPainel()
	{
		if (findViewById(R.id.perfilPesquisaDetalhes)!= null)
		{
			// The list has changed, so the selection is cleared and the new fragment shows the
			// placeholder.
			Info.getInstance().temp = null;
			loadFragment();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{		
		if (item.getGroupId()==GROUP_LANGUAGES)
		{
			// The item id is the index into languages assigned in onCreateOptionsMenu.
			Info.getInstance().setIdiomaPesquisa(languages.get(item.getItemId()));
			item.setChecked(true);
			
			refresh();
		}
			
	   return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Se houve algum erro ou foi interrompido
		if (adapter!= null)
		{
			// Reloads only when the adapter last ended in its error state.
			if (adapter.tipo == ProfileSearchListAdapter.Tipo.ERRO)
				refresh();
		}
		
	}
	
	
	/*********************************************************************************************
	 ** 
	 ** Carrega no fragment de detalhes do perfil seleccionado
	 **
	 */
	public void loadFragment()
	{
		ProfileDetails newFragment = new ProfileDetails();
						
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		// Replace whatever is in the fragment_container view with this fragment
		transaction.replace(R.id.perfilPesquisaDetalhes, newFragment, FRAGMENT_TAG);
		// Fades between the old detail fragment and the new one.
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// Commit the transaction
		transaction.commit();

	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Only rows whose tag is a Profile are clickable; any other row is ignored.
		if (!(view.getTag() instanceof Profile))
			return;
		
		Profile p = (Profile) view.getTag();
		
		list.setItemChecked(position);
	    ProfileDetails	details = (ProfileDetails) getSupportFragmentManager().findFragmentByTag(ProfileSearch.FRAGMENT_TAG);
		// Must be set before loadFragment or startActivity, because the new ProfileDetails reads
		// it in onCreateView.
		Info.getInstance().temp = p;
		
		// Existe o fragment que mostra os detalhes, ou seja, é no tablet
		if (details != null && details.isVisible())
		{
			list.listView.setItemChecked(position, true);			
			loadFragment();
		}
		else
			// No smartphone, cria nova actividade, semelhante a esta, mas com aspecto diferente.
			startActivity(new Intent(getApplicationContext(), ProfileDetailsActivity.class));
	}

}
