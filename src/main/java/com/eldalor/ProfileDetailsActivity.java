/*
 * Shows ProfileDetails on a screen of its own; the fragment comes from the layout and reads the
 * selected profile from Info.temp itself.
 */
package com.eldalor;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/******************************************************************************************
 ** 
 ** Actividade com os detalhes de um perfil
 **
 */
public class ProfileDetailsActivity extends AppCompatActivity
{
	ProfileDetails detalhes;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);			
	    setContentView(R.layout.perfil_detalhes_activity);
	    detalhes = (ProfileDetails) getSupportFragmentManager().findFragmentById(R.id.perfilPesquisaDetalhes);
	}
	
}
