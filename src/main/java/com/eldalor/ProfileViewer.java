/*
 * Shows the current profile as a grid of actions. Tapping an action speaks its text, then either
 * opens its sub-actions or returns the grid to the root. The grid and its adapter are built once
 * in onCreate and kept across configuration changes by setRetainInstance, so onCreateView
 * reattaches that same grid. The action bar title follows the adapter's title through a data set
 * observer, and it is refreshed again when Info reports a new profile.
 */
package com.eldalor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import java.util.EventObject;

public class ProfileViewer extends Fragment implements AdapterView.OnItemClickListener, ProfileChangedListener {
    public AppCompatActivity activity;
    ProfileGridAdapter adapter;
    TextView actionBarTitulo;
    GridView grelha;

    public void onCreate(Bundle b) {
        super.onCreate(b);

        // Inflated once here with no parent, so the same view can be handed to each activity that
        // hosts the fragment.
        grelha = (GridView) LayoutInflater.from(App.getContext()).inflate(R.layout.perfil_grelha, null);

        adapter = new ProfileGridAdapter(getActivity(), Info.getInstance().profile);
        grelha.setAdapter(adapter);
        grelha.setOnItemClickListener(this);

        // Keeps the action bar title in step with the adapter's title on every change.
        adapter.registerDataSetObserver(new DataSetObserver() {
            public void onChanged() {
                setTitle(adapter.getTitle());
            }
        });

        // Registers for profile change events, which arrive in profileChanged.
        Info.getInstance().addEventListener(this);

        setRetainInstance(true);
    }

    public void initActionBar() {
        ActionBar bar = activity.getSupportActionBar();
        View custom;

        bar.setDisplayShowCustomEnabled(true);
        bar.setDisplayShowHomeEnabled(false);
        bar.setDisplayShowTitleEnabled(false);

        custom = LayoutInflater.from(App.getContext()).inflate(R.layout.action_bar_titulo, null);

        actionBarTitulo = (TextView) custom.findViewById(R.id.actionBarTitulo);
        actionBarTitulo.setSelected(true);

        bar.setCustomView(custom);
    }

    public void onAttach(Activity activity) {
        // The cast requires the host to be an AppCompatActivity, because initActionBar needs its
        // support action bar.
        this.activity = (AppCompatActivity) activity;
        super.onAttach(activity);
        // Run on every attach, since a retained fragment can move to a new activity whose action
        // bar has no custom title view yet.
        initActionBar();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The retained grid may still sit in the previous activity's layout. A view can have only
        // one parent, so it is detached first.
        if (grelha.getParent() != null) {
            ((ViewGroup) grelha.getParent()).removeView(grelha);
        }
        return grelha;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(adapter.getTitle());
        adapter.checkBack();
    }

    public void onResume() {
        super.onResume();
        // checkedLanguage lives on the retained adapter, so the language warning is shown at most
        // once for that adapter.
        if (!adapter.checkedLanguage) {
            adapter.checkedLanguage = true;
            checkIfLanguageIsAvailable();
        }
    }

    public void onItemClick(AdapterView<?> list, View v, int position, long id) {
        ProfileAction action = (ProfileAction) adapter.getItem(position);

        // Empty action text is not spoken, but the tap still navigates.
        if (action.action.length() > 0) {
            Info.getInstance().speak(action.action);
        }

        // An action with sub-actions opens them. A leaf action sends the grid back to the root
        // level.
        if (action.actions.size() > 0) {
            adapter.openSub(action.actions);
        } else {
            adapter.openRoot();
        }
    }

    public void setTitle(String title) {
        // Before onAttach there is no title view to write to, so the call is dropped.
        if (activity == null) return;
        actionBarTitulo.setText(title);
    }


    public void checkIfLanguageIsAvailable() {
        // With no profile loaded there is no language to check.
        if (adapter.profile == null) {
            return;
        }
        if (!Info.getInstance().isTTSLanguageAvailable(adapter.profile.language)) {
            AlertDialog.Builder builder;

            builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.tts_not_available_alert_title);
            builder.setMessage(getString(R.string.tts_not_available_alert_text));
            // The OK button only dismisses the dialog.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dial, int which) {
                }
            });
            builder.create().show();
        }
    }

    @Override
    public void profileChanged(EventObject e) {
        // The event source carries the new profile. reset and the explicit notify redraw the grid
        // from the top under the new title.
        adapter.setProfile((Profile) e.getSource());
        adapter.reset();
        setTitle(adapter.getTitle());
        adapter.notifyDataSetChanged();
    }
}
