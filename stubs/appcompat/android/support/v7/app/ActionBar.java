// Stand-in for appcompat-v7's ActionBar: a thin wrapper over the platform android.app.ActionBar
// with only the members the app calls.
package android.support.v7.app;

import android.content.Context;
import android.view.View;

public class ActionBar {

	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	public void setTitle(CharSequence title) {
		bar.setTitle(title);
	}

	public void hide() {
		bar.hide();
	}

	public Context getThemedContext() {
		return bar.getThemedContext();
	}

	public void setDisplayShowCustomEnabled(boolean enabled) {
		bar.setDisplayShowCustomEnabled(enabled);
	}

	public void setDisplayShowHomeEnabled(boolean enabled) {
		bar.setDisplayShowHomeEnabled(enabled);
	}

	public void setDisplayShowTitleEnabled(boolean enabled) {
		bar.setDisplayShowTitleEnabled(enabled);
	}

	public void setCustomView(View view) {
		bar.setCustomView(view);
	}
}
