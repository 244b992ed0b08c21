/*
 * A sign-in screen. SignInTask sends the email and a hash derived from the password, stores the
 * returned token and user id in Info, and closes the activity on success. The view is inflated
 * once in onCreate and kept across configuration changes, so onCreateView returns the same view
 * every time. While the task runs, a progress bar replaces the sign-in button. A failure shows an
 * alert with the message chosen on the worker thread.
 */
package com.eldalor;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SignIn extends Fragment implements View.OnClickListener {
	EditText email,password;
	Button signIn, register;
	ProgressBar loading;
	View v;
	
	public void onCreate(Bundle b) {
		super.onCreate(b);
		
		v=LayoutInflater.from(App.getContext()).inflate(R.layout.signin, null);
		
		signIn = (Button)v.findViewById(R.id.signinBotao);
		register = (Button)v.findViewById(R.id.signinBotaoRegister);
		email = (EditText)v.findViewById(R.id.signinEmail);
		password = (EditText)v.findViewById(R.id.signinPassword);
		loading = (ProgressBar)v.findViewById(R.id.signinLoading);
		loading.setVisibility(View.GONE);
		
		signIn.setOnClickListener(this);
		register.setOnClickListener(this);
		
		setRetainInstance(true);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return v;
	}
	
	
	public void onClick(View b) {
		if (b.getId()==R.id.signinBotao) {
			signin();
		} else if (b.getId()==R.id.signinBotaoRegister) {
			Estaticos.abrirURL(getActivity(), getString(R.string.url_register));
		}
	}
	
	public void signin() {
		String emailStr, passwordStr;
		
		emailStr = email.getText().toString();
		passwordStr = password.getText().toString();
		
		// Empty fields show an alert without contacting the server. Input made only of spaces
		// passes this check.
		if (emailStr.equals("") || passwordStr.equals("")) {
			Estaticos.showSimpleAlert(getActivity(), R.string.error_title, R.string.please_fill_in_both_fields);
		} else {
			new SignInTask().execute(new String[]{emailStr,passwordStr});
		}
	}
	
	public void finish() {
		getActivity().finish();
	}
	
	public class SignInTask extends AsyncTask<String, Void, Boolean> {

		/**
		 * String resource id of the failure message. It is set on the worker thread and read in
		 * onPostExecute.
		 */
		int erro;
		
		@Override
		protected void onPreExecute() {
			loading.setVisibility(View.VISIBLE);
			signIn.setVisibility(View.GONE);
		}
		
		@Override
		protected Boolean doInBackground(String ... strings) {
			String passwordMd5, auth;
			WebService ws;
			ArrayList<NameValuePair>params;
			JSONObject res;
			String response;
			
			// The plain password is not sent: auth is the md5 of the email followed by the md5 of
			// the password.
			passwordMd5=Estaticos.md5(strings[1]);
			auth=Estaticos.md5(strings[0]+passwordMd5);
			
			ws = new WebService();
			params = new ArrayList<>();
			params.add(new BasicNameValuePair("action","auth"));
			// did carries the device UUID from Info with the login request.
			params.add(new BasicNameValuePair("did",Info.getInstance().getUUID()));
			params.add(new BasicNameValuePair("email",strings[0]));
			params.add(new BasicNameValuePair("auth",auth));
			response = ws.get(params);
			if (response == null) {
				erro = R.string.error_network;
				return false;
			} else {
				try {
					int idUser;
					res = new JSONObject(response);
					
					if (res.has("error")) {
						// Only -2 and -1 are mapped to messages. Any other error code falls
						// through to getString("token"), which throws JSONException when the key
						// is absent, so the user sees the parsing error.
						if (res.getInt("error")==-2) {
							erro = R.string.signin_wrong_password;
							return false;
						} else if (res.getInt("error")==-1) {
							erro = R.string.signin_error_unknown_email;
							return false;
						}
					}
					
					auth = res.getString("token");
					idUser = res.getInt("userId");
					
					// Stored on the worker thread before returning, so Info holds the token before
					// onPostExecute runs.
					Info.getInstance().setAuthToken(auth,idUser);
					
					
					return true;
				} catch (JSONException e) {
					e.printStackTrace();
					erro=R.string.error_parsing_response;
					return false;
				}
			}
		}
		
		@Override
		protected void onPostExecute(Boolean b) {
			loading.setVisibility(View.GONE);
			signIn.setVisibility(View.VISIBLE);
			if (!b) {
				Estaticos.showSimpleAlert(getActivity(), R.string.error_title, erro);
			} else {
				Toast.makeText(getActivity(), R.string.signed_in_successfully, Toast.LENGTH_LONG).show();
				// Ends the host activity once the success toast has been queued.
				finish();
			}
		}
	}
}
