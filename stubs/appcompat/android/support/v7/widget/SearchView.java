// Stand-in for appcompat-v7's SearchView: the platform SearchView, whose OnQueryTextListener and
// OnCloseListener it inherits.
package android.support.v7.widget;

import android.content.Context;

public class SearchView extends android.widget.SearchView {

	/**
	 * No (Context, AttributeSet) constructor, unlike appcompat's, so layout XML can't inflate
	 * this.
	 */
	public SearchView(Context context) {
		super(context);
	}
}
