/*
 * Fragment that speaks typed sentences, or a fixed yes or no, through Info.speak in the current
 * profile's language. Its view is inflated once in onCreate, and onCreateView returns it. The text
 * field offers autocomplete from an adapter keyed by the language code. A spoken sentence is
 * cleared from the field and passed to DB.addAutoComplete along with the profile's language.
 */
package com.eldalor;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

public class Talk extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener {

    AutoCompleteTextView atv;
    Language language;
    ImageButton botaoFalar;
    Button botaoSim, botaoNao;
    AutoCompleteAdapter adapter;
    View root;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated with the application context and no parent, so every onCreateView call returns
        // this same view.
        root = LayoutInflater.from(App.getContext()).inflate(R.layout.talk, null);
        // The language is read once here from the current profile, so the button labels and
        // suggestions do not follow later profile changes.
        language = Info.getInstance().languages.get(Info.getInstance().profile.language);

        // botao frase
        botaoFalar = (ImageButton) root.findViewById(R.id.talkBotaoFrase);
        botaoFalar.setOnClickListener(this);

        // botao sim
        botaoSim = (Button)  root.findViewById(R.id.talkBotaoSim);
        botaoSim.setText(language.yes);
        botaoSim.setOnClickListener(this);
        botaoNao = (Button)  root.findViewById(R.id.talkBotaoNao);
        botaoNao.setText(language.no);
        botaoNao.setOnClickListener(this);

        // autocomplete
        atv = (AutoCompleteTextView) root.findViewById(R.id.talkText);
        atv.setOnItemClickListener(this);
        adapter = new AutoCompleteAdapter(language.code);
        atv.setAdapter(adapter);
        atv.setDropDownVerticalOffset(0); // deixar colado por baixo do textfield
        atv.setOnEditorActionListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return root;
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.talkBotaoFrase){
            falar();
        } else if(v.getId()==R.id.talkBotaoSim){
            Info.getInstance().speak(language.yes);
        } else if(v.getId()==R.id.talkBotaoNao) {
            Info.getInstance().speak(language.no);
        }
    }

    /**
     * Empty text is ignored. Otherwise the sentence is spoken, then the field is cleared, then the
     * sentence is recorded.
     */
    public void falar() {
        String frase = atv.getText().toString();
        if(!frase.equals("")){
            Info.getInstance().speak(frase);
            atv.setText("");
            DB.getInstance().addAutoComplete(frase, Info.getInstance().profile.language);
        }
    }

    /**
     * Picking a suggestion speaks the field at once, so one tap both completes the sentence and
     * says it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        falar();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // IME_NULL covers a hardware Enter key and IME_ACTION_DONE covers the soft keyboard's
        // Done. Returning false lets the default editor handling still run.
        if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
            falar();
            Estaticos.hideSoftKeyboard(getActivity());
        }
        return false;
    }
}
