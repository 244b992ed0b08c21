/*
 * Backs a list with profile search results fetched in the background, and shows a single status
 * row while loading, on error or when there is nothing to show. setQuery or refresh starts a
 * ProfileSearchAsync task. The task builds the request parameters on a worker thread, gets the
 * response text from Cache, and hands it to parseJson on the UI thread. parseJson picks the state
 * through setTipo, which records the state and message and notifies observers. getCount, getItem,
 * getItemId and getView all branch on that state.
 */
package com.eldalor;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

@SuppressWarnings("deprecation")
public class ProfileSearchListAdapter implements ListAdapter {

	
	/**
	 * Holds the last non-empty result set. It is read only while tipo is RESULTADOS, so older
	 * entries stay hidden behind the status row in every other state.
	 */
	public Vector<Profile>profiles;
	
	/**
	 * Own observer list, because the class implements ListAdapter directly. setTipo notifies
	 * through it.
	 */
	private final DataSetObservable mDataSetObservable;
	
	public Tipo tipo;
	
	/**
	 * Text for the status row. setTipo replaces it only when given a string resource id, so
	 * LOADING keeps the previous message, and getView shows the loading string instead.
	 */
	public String mensagem;
	
	
	/**
	 * Starts empty, so calling setQuery with an empty string does not start a search.
	 */
	public String query;
	
	public boolean myProfiles;
	
	
	public ProfileSearchListAdapter(boolean myProfiles) {
		mDataSetObservable = new DataSetObservable();
		profiles = new Vector<>();
		
		this.query = "";
		
		tipo = Tipo.LOADING;
		mensagem = App.getContext().getString(R.string.loading);
		
		this.myProfiles=myProfiles;
	}

	
	@Override
	public int getCount() {
		// Every non-result state shows exactly one status row. parseJson only switches to
		// RESULTADOS after adding at least one profile.
		if (tipo!=Tipo.RESULTADOS)
			return 1;
		else
			return profiles.size();
	}


	@Override
	public Object getItem(int position) {
		if (tipo!=Tipo.RESULTADOS) {
			return mensagem;
		} else {
			return profiles.get(position);
		}
	}


	@Override
	public long getItemId(int position) {
		// Each status state has its own negative id, for example -2 while loading. Result rows use
		// the profile's own id.
		switch (tipo) {
			case ERRO : {
				return -1;
			}
			case LOADING : {
				return -2;
			}
			case INFO : {
				return -3;
			}
			default : {
				return profiles.get(position).id;
			}
		}
	}


	@Override
	public int getItemViewType(int position) {
		if (tipo!=Tipo.RESULTADOS) {
			return 1;
		} else {
			return 0;
		}
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		if (tipo!=Tipo.RESULTADOS) {
			ProgressBar loading;
			ImageView erro;
			TextView texto;
			
			// A fresh status view is inflated on every call, and convertView is not reused. Each
			// case hides whichever of the progress bar or error icon it does not need.
			v = LayoutInflater.from(App.getContext()).inflate(R.layout.lista_erro_loading, null);
			loading = (ProgressBar)v.findViewById(R.id.listaLoading);
			erro = (ImageView)v.findViewById(R.id.listaErro);
			texto = (TextView)v.findViewById(R.id.listaErroLoadingTexto);
			
			switch (tipo) {
				case ERRO : {
					loading.setVisibility(View.GONE);
					texto.setText(mensagem);
					break;
				}
				case LOADING : {
					erro.setVisibility(View.GONE);
					texto.setText(R.string.loading);
					break;
				}
				case INFO : {
					loading.setVisibility(View.GONE);
					// INFO reuses the error icon slot and shows the info drawable in it.
					erro.setImageDrawable(v.getResources().getDrawable(R.drawable.ic_info));
					texto.setText(mensagem);
					break;
				}
			}
		} else {
			Profile p = profiles.get(position);
			v=Estaticos.getProfileListItem(p);
			// The profile is stored as the row's tag so it can be read back from the view itself.
			v.setTag(p);
		}
		
		return v;
	}

	

	@Override
	public int getViewTypeCount() {
		return 3;
	}


	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		// A status row stands in whenever there are no results, so the adapter never reports
		// itself empty.
		return false;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mDataSetObservable.registerObserver(observer);
		
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mDataSetObservable.unregisterObserver(observer);
		
	}
	
	public void notifyDataSetChanged() {
        mDataSetObservable.notifyChanged();
    }
	
	public void notifyDataSetInvalidated() {
        mDataSetObservable.notifyInvalidated();
    }


	@Override
	public boolean areAllItemsEnabled() {
		// Status rows cannot be clicked. Only result rows are enabled.
		return tipo==Tipo.RESULTADOS;
	}


	@Override
	public boolean isEnabled(int position) {
		return tipo==Tipo.RESULTADOS;
	}
	
	
	public void setQuery(String q) {
		// An unchanged query does not start another search; refresh reloads the same query.
		if (!query.equals(q)) {
			query=q;
			refresh();
		}
	}
	
	
	public void refresh() {
		String language;
		// The search language is read from Info at the moment of each refresh.
		language = Info.getInstance().getIdiomaPesquisa();
		// Each call starts a new task and earlier tasks are not cancelled, so whichever task
		// finishes last decides the state shown.
		new ProfileSearchAsync().execute(query,language);
	}
	
	public class ProfileSearchAsync extends AsyncTask<Object, Void, String> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the request and switches the list to its loading row.
			setTipo(Tipo.LOADING);
		}
		
		@Override
		protected String doInBackground(Object... o) {
			ArrayList<NameValuePair>params;
			
			params = new ArrayList<>();
			params.add(new BasicNameValuePair("action","search"));
			params.add(new BasicNameValuePair("query",(String)o[0]));
			params.add(new BasicNameValuePair("language",(String)o[1]));
			
			// The myprofiles flag is sent only when myProfiles was set in the constructor.
			if (myProfiles) {
				params.add(new BasicNameValuePair("myprofiles","1"));
			}
			
			// A blocking fetch on the worker thread. parseJson treats a null result as no
			// connection.
			return (Cache.getInstance().get(params));
		}
		
		@Override
		protected void onPostExecute(String json) {
			parseJson(json);
		}
	}
	
	public void parseJson(String json) {
		JSONArray array;
		
		// A null response becomes the no-internet error row.
		if (json==null) {
			setTipo(Tipo.ERRO, R.string.error_no_internet);
			return;
		}
		
		try {
			array = new JSONArray(json);
			
			// An empty array keeps the previous profiles but shows the no-results info row.
			if (array.length()==0) {
				setTipo (Tipo.INFO, R.string.profile_search_no_results);
				return;
			}
			
			// Cleared only after a non-empty array parses. If an element fails part way through
			// the loop, the vector is left partly filled, but it stays hidden behind the ERRO
			// state.
			profiles.removeAllElements();
			for (int a = 0 ; a < array.length() ; a++) {
				profiles.add(Profile.fromJSON(array.getJSONObject(a)));
			}
			
			setTipo(Tipo.RESULTADOS);
		} catch (JSONException e) {
			e.printStackTrace();
			setTipo(Tipo.ERRO,R.string.error_parsing);
			return;
		}
	}
	
	public void setTipo(Tipo t) {
		setTipo(t,null);
	}
	
	public void setTipo(Tipo t, Integer erroId) {
		// Every call notifies observers, even when the state is unchanged.
		tipo = t;
		if (erroId != null) {
			mensagem = App.getContext().getString(erroId);
		}

		notifyDataSetChanged();
	}
	
	public enum Tipo {
		INFO, ERRO, LOADING, RESULTADOS
	}
}
