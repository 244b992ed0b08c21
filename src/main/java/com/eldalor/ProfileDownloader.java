package com.eldalor;

import android.os.AsyncTask;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/******************************************************************************************
 ** 
 ** Faz o download de um perfil completo, incluindo os icons que faltarem.
 ** Nota: Não faz download de comentários.
 **
 */

public class ProfileDownloader
{
	// Lista de referências a listeners de quando um perfil termina o download
	private List<WeakReference<ProfileDownloadedListener>> listeners;
	
	// Lista de perfis que estão para download
	private LinkedList<Integer> ids = new LinkedList<Integer>();
	
	// Tarefa de download detalhado de perfis
	private ProfileDownloaderTask task = new ProfileDownloaderTask();
	
	
	public ProfileDownloader()
	{
		listeners = new ArrayList<WeakReference<ProfileDownloadedListener>>();
	}
	

	
	/*********************************************************************************************
	 ** 
	 ** Métodos de controlo do download
	 **
	 */
	
	public void downloadProfile(Profile profile)
	{
		// Só dá download se o perfil não estiver em toda a informação,
		// e não estiver para download
		if (DB.getInstance().getDownloadOrUpdate(profile) == DB.ProfileDownloadUpdate.DO_NOTHING || ids.contains(profile.id))
			return;
		
		ids.add(profile.id);		
		
		// An AsyncTask runs only once: a pending task is started, a finished one is replaced, and
		// a running one will poll the id just added.
		switch (task.getStatus())
		{
		   case PENDING:
		       task.execute();
		       break;
		   
		   case FINISHED:
			   task = new ProfileDownloaderTask();
			   task.execute();
			   break;
		}
	}
	
	
	/*********************************************************************************************
	 ** 
	 ** Classe para fazer o download do perfil.
	 ** Nesta task, faz-se download de todos os ícones faltantes
	 ** e de toda a informação de cada perfil
	 **
	 */
	public class ProfileDownloaderTask extends AsyncTask<Void, Profile, Boolean>
	{
		/*********************************************************************************************
		 ** 
		 ** Descarrega os icones que faltarem à DB
		 **
		 */
		public void downloadMissingIcons()
		{
			Vector<Integer> icons = DB.getInstance().getIconsToDownload();
			
			if (icons.size()>0)
			{
				for (int i=0;i<icons.size();i++)
					Estaticos.downloadIcon(icons.get(i));
			}
		}
		
		
		/*********************************************************************************************
		 ** 
		 ** Pede o perfil ao servidor e actualiza a DB
		 **
		 */
		public Profile getProfile(int id)
		{
			WebService ws = new WebService();
			String json = ws.getProfile(id);
			Profile profile = null;
			
			if (json != null)
			{
				try
				{
					JSONObject profileJson = new JSONObject(json);
	
					profile = Profile.fromJSON(profileJson);
					DB.getInstance().addProfile(profile);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}

			return profile;
		}
		
		
		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Drains the shared queue, so ids added while this runs are processed by the same
			// task.
			while (ids.size()>0)
			{
				Integer id = ids.poll();	
								
				Profile profile = getProfile(id);
				
				// A failed fetch or parse gives null and the id is dropped silently.
				if (profile != null)
				{
					// Pede à DB se existem icons para donwload
					downloadMissingIcons();				
					publishProgress(profile);
					
				}
			}
			
			return true;
		}

		@Override
		protected void onProgressUpdate(Profile... p)
		{
			Profile temp = p[0];
			
			// Runs on the main thread, so listeners may touch views.
			fireProfileDownloaded(temp);
			Toast.makeText(App.getContext(), App.getContext().getResources().getString(R.string.profile_downloaded,temp.name), Toast.LENGTH_SHORT).show();
		}
		
	}
	
	
	/*********************************************************************************************
	 ** 
	 ** Os métodos a seguir servem para a Cache notificar depois do download,
	 ** um perfil, ter terminado corretamente.
	 **
	 */
	
	// Adiciona um listener de, quando o download do perfil terminou
	public synchronized void addEventListener(ProfileDownloadedListener listener)  
	{
		listeners.add(new WeakReference<ProfileDownloadedListener>(listener));
	}

	// Remove um listener de, quando o download do perfil terminou
 	public synchronized void removeEventListener(ProfileDownloadedListener listener)   
	{
 		// Also removes entries whose referent was collected; removing while counting up skips the
 		// element after each removal.
 		for (int i=0;i<listeners.size();i++)
 		{
 			WeakReference<ProfileDownloadedListener> r = listeners.get(i);
 			
 			if (r == null || r.get() == null || r.get().equals(listener))
 				listeners.remove(i);
 		}
	}
 	
 	// Avisa todos os listeners de que o download de um perfil terminou
	public synchronized void fireProfileDownloaded(Profile source) 
	{
		// Cria o evento
	    ProfileDownloadedEvent event = new ProfileDownloadedEvent(source);	    
		
		// Notifica os listeners, à procura de null's
	    for (int i=listeners.size()-1;i>=0;i--)
	    {
	    	WeakReference<ProfileDownloadedListener> referencia = listeners.get(i);
	    	    	
	    	if (referencia==null || referencia.get() == null)
 				listeners.remove(i);
	    	else
	    		referencia.get().profileDownloaded(event);
	    }
	}	
	
}
