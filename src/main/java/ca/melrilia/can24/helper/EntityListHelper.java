/*
 * Builds a centered, bold, medium-size TextView that shows a given message, adds it to the parent
 * of a ListView or GridView, and returns it. The two overloads run the same steps and differ only
 * in the widget type. Neither one ties the view to the list or hides it.
 */
package ca.melrilia.can24.helper;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

public class EntityListHelper {

	public static TextView EntityListIsEmptyText(ListView listview, String text) {
		TextView emptyView = new TextView(listview.getContext());

		// MATCH_PARENT on both axes lets the text fill the parent, so CENTER gravity places it in
		// the middle of the list area.
		emptyView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		emptyView.setText(text);
		emptyView.setTextAppearance(listview.getContext(), android.R.style.TextAppearance_Medium);
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setTypeface(null, Typeface.BOLD);

		((ViewGroup) listview.getParent()).addView(emptyView);

		// The list must already be attached to a ViewGroup, since a null parent makes the addView
		// cast fail.
		return emptyView;
	}

	public static TextView EntityListIsEmptyText(GridView gridview, String text) {
		TextView emptyView = new TextView(gridview.getContext());

		emptyView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		emptyView.setText(text);
		emptyView.setTextAppearance(gridview.getContext(), android.R.style.TextAppearance_Medium);
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setTypeface(null, Typeface.BOLD);

		((ViewGroup) gridview.getParent()).addView(emptyView);

		return emptyView;
	}

}
