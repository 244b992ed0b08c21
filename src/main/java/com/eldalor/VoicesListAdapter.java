/*
 * Builds one flat list from the raw voices JSON that mixes language headers (String) and voice
 * entries (JSONObject), for each language in Info.languages that the JSON contains. Headers are
 * disabled and use view type 0; voices use type 1 and get preview and buy buttons. Each button
 * carries its voice object as a tag and sends clicks to the Voices activity. The list is filled
 * once in the constructor.
 */
package com.eldalor;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoicesListAdapter extends BaseAdapter {

    Vector<Object> vozes;
    Voices activity;

    public VoicesListAdapter(Voices activity) {
        super();
        this.activity = activity;
        vozes = new Vector<>();
        getAndParseJson();
    }


    /**
     * Order follows the key set of Info.languages. For example, if the JSON is {"en":[a,b]} and
     * the device locale is English, the list becomes ["ENGLISH", a, b]. The header text depends on
     * the device locale.
     */
    public void getAndParseJson() {
        String file = Estaticos.readRawString(R.raw.voices);
        try {
            JSONObject json = new JSONObject(file);
            Iterator<String> keys = Info.getInstance().languages.keySet().iterator();
            while(keys.hasNext()) {
                String lang = keys.next();
                if(json.has(lang)) {
                    vozes.add(new Locale(lang).getDisplayLanguage().toUpperCase());
                    JSONArray vozesLang = json.getJSONArray(lang);
                    for(int i=0; i<vozesLang.length(); i++) {
                        JSONObject voz = vozesLang.getJSONObject(i);
                        vozes.add(voz);
                    }
                }

            }
        } catch (Exception e) {
            // Any exception stops parsing; entries added before it remain in the list.
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return vozes.size();
    }

    @Override
    public Object getItem(int position) {
        return vozes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Header strings cannot be selected, which is why areAllItemsEnabled returns false.
     */
    @Override
    public boolean isEnabled(int position) {
        if(getItem(position) instanceof String)
            return false;
        else
            return true;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, which stay stable because the list never changes after construction.
        return true;
    }

    @Override
    public boolean isEmpty() {
        return vozes.size() == 0;
    }

    @Override
    public int getItemViewType(int position) {
        if(getItem(position) instanceof String)
            return 0;
        else
            return 1;
    }

    /**
     * convertView is not reused: a new row is inflated, without a parent, on every call.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object o = getItem(position);
        View view = null;
        if(o instanceof String) {
            view = LayoutInflater.from(App.getContext()).inflate(R.layout.vozes_lista_separador, null);
            ((TextView)view.findViewById(R.id.vozesListaSeparadorTexto)).setText((String)o);
        } else {
            JSONObject voz = (JSONObject) o;
            try {
                view = LayoutInflater.from(App.getContext()).inflate(R.layout.vozes_lista_item, null);
                ((TextView) view.findViewById(R.id.vozesListaItemTextoPrincipal)).setText(voz.getString("voice"));
                ((TextView) view.findViewById(R.id.vozesListaItemTextoSub)).setText(voz.getString("language"));

                Button btnPreview = (Button) view.findViewById(R.id.vozesListaItemBotaoPreview);
                // The tags let the Voices click handler tell which voice a button belongs to.
                btnPreview.setTag(voz);
                btnPreview.setOnClickListener(activity);

                Button btnBuy = (Button) view.findViewById(R.id.vozesListaItemBotaoBuy);
                btnBuy.setTag(voz);
                btnBuy.setOnClickListener(activity);

                view.setTag(voz);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return view;
    }
}
