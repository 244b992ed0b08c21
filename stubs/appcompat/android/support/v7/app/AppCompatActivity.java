// Stand-in for appcompat-v7's AppCompatActivity, which no registry here serves: the real v4
// FragmentActivity with the support action bar handed on to the platform action bar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * No theme check here, unlike appcompat, which throws IllegalStateException without a
 * Theme.AppCompat theme.
 */
public class AppCompatActivity extends FragmentActivity {

	public ActionBar getSupportActionBar() {
		android.app.ActionBar bar = getActionBar();
		return bar == null ? null : new ActionBar(bar);
	}
}
