/*
 * Shows one profile in detail: the profile is read from the shared Info.temp field, and when that
 * field is null a single placeholder text is shown instead. With a profile, the layout is
 * inflated, its fields are filled, and a ProfileComments task fetches the comments through Cache.
 * The task builds one View per comment in the background and hands the list back to setComments on
 * the UI thread through a weak reference. The download button's state comes from
 * DB.getDownloadOrUpdate and is re-evaluated each time Cache reports a finished download to
 * profileDownloaded.
 */
package com.eldalor;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/******************************************************************************************
 ** 
 ** Painel com os detalhes de um perfil
 **
 */
public class ProfileDetails extends Fragment implements View.OnClickListener, ProfileDownloadedListener
{
	/**
	 * These view fields are set only by init and stay null when initTemp builds the placeholder,
	 * so setValues and the comment methods may run only after init.
	 */
	RemoteImageView avatar;
	TextView user, update, votos, descricao, iconComentarios, nome;
	RatingBar rating;
	View rootView;
	LinearLayout comentarios;
	
	Button botaoDownload;

	/**
	 * Profile on display; it is null when nothing is selected, and profileDownloaded checks for
	 * that case.
	 */
	Profile profile;
		
	Info info = Info.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registers with Cache as a download listener, so profileDownloaded can refresh the button
		// once a download finishes.
		Cache.getInstance().addProfileDownloadedListener(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
	    // ProfileSearch sets Info.temp before it loads this fragment or starts
	    // ProfileDetailsActivity, so the selection arrives through that shared field.
	    profile = Info.getInstance().temp;

	    if (profile == null)
	    	initTemp();
	    else
	    {
	    	// init must run before setValues, because setValues writes into the views that init
	    	// looks up.
	    	init();
	    	setValues();
	    }
	    
	    return rootView;
	}

	
	// Painel temporário quando nenhum perfil está selecionado
	public void initTemp()
	{
		TextView temp = new TextView(getActivity());
		temp.setText(R.string.select_a_profile);
		// getDimension returns a float in pixels and intValue truncates it, so for example 12.75
		// becomes 12.
		int p = Float.valueOf(getResources().getDimension(R.dimen.listaItemPadding)).intValue();
		temp.setPadding(p, p, p, p);
		rootView = temp;
	}
	

	// Inicia o painel principal
	public void init()
	{
	    rootView = LayoutInflater.from(App.getContext()).inflate(R.layout.perfil_detalhes_fragment, null);
	    
	    nome = (TextView) rootView.findViewById(R.id.perfilDetalhesTitulo);
	    
	    user = (TextView) rootView.findViewById(R.id.perfilDetalhesUser);
	    update = (TextView) rootView.findViewById(R.id.perfilDetalhesUpdate);
	    votos = (TextView) rootView.findViewById(R.id.perfilDetalhesVotos);
	    iconComentarios = (TextView) rootView.findViewById(R.id.perfilDetalhesIconComentarios);
	    descricao = (TextView) rootView.findViewById(R.id.perfilDetalhesDescricao);
	    rating = (RatingBar) rootView.findViewById(R.id.perfilDetalhesRating);
	    avatar = (RemoteImageView) rootView.findViewById(R.id.perfilDetalhesAvatar);
	    comentarios = (LinearLayout) rootView.findViewById(R.id.perfilDetalhesComentarios);
	    
	    botaoDownload = (Button) rootView.findViewById(R.id.perfilDetalhesBotaoDownload);
	}
	
	
	
	// Mostra o perfil no painel com informação detalhada
	public void setValues()
	{
		nome.setText(profile.name);		
		
		user.setText(profile.user);
		// Both the update and the creation timestamps are passed; Estaticos.getDateFromTimeStamp
		// decides which one is shown.
		update.setText(getString(R.string.last_update)+": "+Estaticos.getDateFromTimeStamp(profile.d_update,profile.d_create));
		votos.setText("("+profile.votes+" "+getString(R.string.votes)+")");
		descricao.setText(profile.description);
		
		// The badge is capped at "99+", so 150 comments shows "99+" while 7 shows "7".
		if (profile.comments>99)
			iconComentarios.setText("99+");
		else
			iconComentarios.setText(""+profile.comments);

		// A profile with no comments gets a disabled badge.
		iconComentarios.setEnabled(profile.comments != 0);
		
		rating.setRating(Double.valueOf(profile.rating).floatValue());
		avatar.setURL(profile.avatar);
		
		// Only profiles with comments start a network fetch; the rest get the no-comments text at
		// once through setComments(null).
		if (profile.comments>0)
			new ProfileComments(this).execute(profile.id);
		else
			setComments(null);
		
		setBotaoDownload();
	}
	

	// Muda o botão de download ou update consoante a necessidade
	public void setBotaoDownload()
	{
		// Por defeito o botão está activo
		botaoDownload.setEnabled(true);
		// The listener is re-attached on every call because the DO_NOTHING branch removes it.
		botaoDownload.setOnClickListener(this);
		
		// Pede à DB se o perfil é para donwload ou update
		switch (DB.getInstance().getDownloadOrUpdate(profile))
		{
			case DOWNLOAD: 
				botaoDownload.setText(R.string.download_profile); 
				break;
				
			case UPDATE: 
				botaoDownload.setText(R.string.update_profile); 
				break;
				
			case DO_NOTHING: 
				// In this state the button is disabled and loses its listener, so taps have no
				// effect.
				botaoDownload.setEnabled(false);
				botaoDownload.setText(R.string.profile_already_downloaded);
				botaoDownload.setOnClickListener(null);
				break;
		}
	}
	

	// Adiciona a barra de progresso dos comentários
	public void initComments()
	{
	    // Called from ProfileComments.onPreExecute on the UI thread before the fetch starts;
	    // setComments later replaces this spinner.
	    ProgressBar pb = new ProgressBar(getActivity());
	    pb.setIndeterminate(true);
	    
	    // Clears anything left by an earlier call.
	    comentarios.removeAllViews();
	    
		LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		comentarios.addView(pb,lp);
	}
	
	
	// Adiciona os comentários quando chegam pela Thread ProfileComments
	public void setComments(Vector<View> lista)
	{
		// Removes the spinner added by initComments.
		comentarios.removeAllViews();
		
		// A null list comes from setValues when the count is 0; an empty list comes from the task
		// when there was no response, the JSON failed to parse, or the array was empty. All of
		// these show the same message.
		if (lista == null || lista.size()==0)
		{
			LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER;
						
			View temp = getNoCommentsView();
			int p = Float.valueOf(getResources().getDimension(R.dimen.listaItemPadding)).intValue();
			temp.setPadding(p, p, p, p);
			
			comentarios.addView(temp,lp);
		}
		else
		{
			// Each comment row spans the full width, and rows keep the order in which the task
			// built them.
			for (View v : lista)
				comentarios.addView(v, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		}
	}
	
	// Adiciona um TextView a dizer que o perfil não tem comentários
	public View getNoCommentsView()
	{
		TextView v = new TextView(getActivity());
		v.setText(R.string.no_comments_yet);
		
		return v;
	}

	@Override
	public void onClick(View v)
	{
		// Only the download button is handled; clicks from any other view are ignored.
		switch (v.getId())
		{
			case R.id.perfilDetalhesBotaoDownload:
				downloadProfile();
				break;			
		}		
	}


	// Quando o utilizador selecciona o botão de download/update.
	// O botão fica desactivado enquanto o download decorre.
	public void downloadProfile()
	{
		// Cache decides whether to queue the download; the button is disabled at once, so repeated
		// taps do nothing until profileDownloaded re-evaluates it.
		Cache.getInstance().downloadProfile(profile);
		
		botaoDownload.setEnabled(false);
		botaoDownload.setText(R.string.downloading);
	}

	
	// Depois de terminar o download com sucesso
	@Override
	public void profileDownloaded(EventObject e)
	{
		// Any finished download triggers this method, whichever profile it was for; the DB query
		// in setBotaoDownload then decides the button's state for the profile on display.
		if (profile == null)
			return;
		
		// Actualiza o botão do perfil que está no painel
		setBotaoDownload();		
	}
	
	
	// Vai buscar os comentários e cria as Views todas
	public static class ProfileComments extends AsyncTask<Integer, Integer, Vector<View>>
	{
		/**
		 * A weak reference lets a running task avoid holding the fragment; each callback skips its
		 * work once the reference has been cleared.
		 */
		WeakReference<ProfileDetails> detailsRef;
				
		public ProfileComments(ProfileDetails p) 
		{
			detailsRef = new WeakReference<ProfileDetails>(p);
		}

		@Override
		protected void onPreExecute()
		{
			ProfileDetails p = detailsRef.get();
			if (p != null)
				p.initComments();
		}

		@Override
		protected Vector<View> doInBackground(Integer... n)
		{
			// The vector is returned empty when there is no response, which setComments shows as
			// no comments.
			Vector<View> vector = new Vector<View>();
			
		     ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		     params.add(new BasicNameValuePair("action","comments"));
		     // Only the first id passed to execute is used.
		     params.add(new BasicNameValuePair("id",""+n[0]));
		     String json = Cache.getInstance().get(params);
		     
		     if (json == null)
		    	 return vector;		    		
	    	 
			try
			{
				JSONArray array = new JSONArray(json);
				// Comment views are inflated here in the background with the application context
				// and are attached to the screen only in onPostExecute.
				LayoutInflater infl = LayoutInflater.from(App.getContext());			
				int p = Float.valueOf(App.getContext().getResources().getDimension(R.dimen.listaItemPadding)).intValue();

				for (int i=0;i<array.length();i++)
				{
					JSONObject j = array.getJSONObject(i);					
				    View view = infl.inflate(R.layout.perfil_detalhes_comentario, null);
				    
				    // Backgrounds alternate by index: 0, 2, 4 get the even drawable and 1, 3, 5
				    // get the odd one.
				    if ((i%2) == 0)
					    view.setBackgroundResource(R.drawable.perfil_detalhes_comentario_par);
				    else
				    	view.setBackgroundResource(R.drawable.perfil_detalhes_comentario_impar);
				    
				    view.setPadding(p,p,p,p);
				    
				    TextView user = (TextView) view.findViewById(R.id.perfilDetalhesComentarioUser);
				    TextView data = (TextView) view.findViewById(R.id.perfilDetalhesComentarioData);
				    TextView texto = (TextView) view.findViewById(R.id.perfilDetalhesComentarioTexto);
				    TextView num = (TextView) view.findViewById(R.id.perfilDetalhesComentarioNumero);
				    
				    ((RemoteImageView) view.findViewById(R.id.perfilDetalhesComentarioAvatar)).setURL(j.getString("avatar"));
				    user.setText(j.getString("user"));
				    // The comment date is passed with 0 as the second timestamp.
				    data.setText(Estaticos.getDateFromTimeStamp(j.getInt("date"), 0));
				    				    
				    String comment = j.getString("comment");
				    
				    // Status 0 and status 2 replace the text with a deletion notice; any other
				    // status keeps the original comment.
				    switch (j.getInt("status"))
				    {
					    case 0:
					    	comment = App.getContext().getString(R.string.comment_deleted_by_user);
					    	break;
					    	
					    case 2:
					    	comment = App.getContext().getString(R.string.comment_deleted_by_moderator);
					    	break;
				    }
				    
				    texto.setText(comment);
				    // Field n is shown with a hash prefix, so n = 3 displays "#3".
				    num.setText("#"+j.getInt("n"));
				   
				    vector.add(view);				    
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				// A single parse error drops every row already built, so the list is shown
				// complete or not at all.
				return new Vector<View>();
			}	     
	  					
			return vector;
		}

		@Override
		protected void onPostExecute(Vector<View> result)
		{
			ProfileDetails p = detailsRef.get();
			// Runs on the UI thread, so views can be attached here.
			if (p != null)
				p.setComments(result);
		}
	}
	
}
