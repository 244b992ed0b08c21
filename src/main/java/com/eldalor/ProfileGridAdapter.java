/*
 * Feeds a grid with a profile's action tree, held as a stack of action vectors whose bottom level
 * is profile.actions. openSub pushes a sub-list and goBack pops one, and the grid always shows the
 * top vector. Each change goes through notifyDataSetChanged, which first sets the main back button
 * through Info, enabled only below the root level. getTitle names the level on display by finding
 * its parent action in the level beneath it.
 */
package com.eldalor;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.Stack;
import java.util.Vector;

public class ProfileGridAdapter implements ListAdapter
{
	Context context;
	public boolean checkedLanguage = false;
	private final DataSetObservable mDataSetObservable = new DataSetObservable();
	/**
	 * Every level of the tree is a Vector of actions; the top of the stack is the level on
	 * display.
	 */
	Stack<Vector<ProfileAction>> stack = new Stack<Vector<ProfileAction>>();
	ProfileAction current;
	Profile profile;

	public ProfileGridAdapter(Context context, Profile profile)
	{
		this.context = context;
		setProfile(profile);
		// Starts with only the root level, or with an empty stack when profile is null.
		reset();
	}
	
	public void setProfile(Profile profile)
	{
		this.profile = profile;		
		// A new profile resets the flag that callers use to track whether the language was
		// checked.
		checkedLanguage = false;
	}
	
	public void reset()
	{
		stack.removeAllElements();

		if (profile != null)
			stack.add(profile.actions);
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}



	@Override
	public boolean isEnabled(int position) {
		return true;
	}



	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		
		mDataSetObservable.registerObserver(observer);
		
	}



	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mDataSetObservable.unregisterObserver(observer);
		
	}

	@Override
	public int getCount() 
	{
		if (stack.size()>0)
			return stack.peek().size();
		else
			return 0;
	}

	@Override
	public Object getItem(int position) {
		
		// Requires a non-empty stack; position indexes the top level.
		return stack.peek().get(position);
	}

	@Override
	public long getItemId(int position) {
		
		ProfileAction a = (ProfileAction) getItem(position);
		
		if (a != null)
			return a.id;
		else
			return 0;
	}
	
	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final ProfileAction profileAction = (ProfileAction) getItem(position);
		
		// A new row view is inflated on every call, and convertView is never reused.
		View v = LayoutInflater.from(App.getContext()).inflate(R.layout.perfil_grelha_item, null);
		TextView texto = (TextView) v.findViewById(R.id.item_grelha_texto);
		texto.setSelected(true);
		ImageView icon = (ImageView) v.findViewById(R.id.item_grelha_icon);
		
		texto.setText(profileAction.text);
		icon.setImageDrawable(Estaticos.getImageByIconId(profileAction.icon));
			
		return v;
	}


	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return (getCount()==0);
	}
	
	
	public void notifyDataSetChanged()
	{
		// The back button state is set before observers redraw.
		checkBack();
	    mDataSetObservable.notifyChanged();
	}
	
	public void notifyDataSetInvalidated() {
	    mDataSetObservable.notifyInvalidated();
	}
	
	public void openSub(Vector<ProfileAction> sub)
	{		
		stack.push(sub);		
		notifyDataSetChanged();
	}
	
	public void openRoot()
	{
		reset();
		notifyDataSetChanged();
	}
	
	public void goBack()
	{
		stack.pop();
		notifyDataSetChanged();
	}
	
	public void checkBack()
	{
		if (isRoot())
			Info.getInstance().setMainBackButtonStatus(false);
		else
			Info.getInstance().setMainBackButtonStatus(true);
	}
	
	public boolean isRoot()
	{
		// True only when exactly one level is on the stack.
		return (stack.size()==1);
	}
	
	public String getTitle()
	{
		if (profile == null)
			return App.getContext().getString(R.string.welcome);
		
		if (stack.size()<=1)
			return profile.name;
		else
		{
			// All items on a sub-level share one parent id, so item 0 is enough to find it, and
			// the level below must hold that parent. For example, with a stack [root, sub] and sub
			// items whose parent is 5, the title of root's action 5 is returned, or "" if no
			// action has that id.
			int parent = ((ProfileAction) getItem(0)).parent;
			Vector<ProfileAction> acoes = stack.get(stack.size()-2);
			
			for (ProfileAction a : acoes)
			{				
				if (a.id == parent)
					return a.title;
			}
			
			return "";
		}
	}
}
