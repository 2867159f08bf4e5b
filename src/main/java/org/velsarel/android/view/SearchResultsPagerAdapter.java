/*
 * Supplies the pages of a pager: page 0 is a homepage whose privacy-policy text is HTML with
 * clickable links, and each later page renders one history entry into a search-results layout.
 * getCount ties the page count to the history size plus one, so with 3 entries there are 4 pages
 * and page 2 shows history.get(1). Each page's view is returned as its own key, and it is added to
 * and removed from the pager directly.
 */
package org.velsarel.android.view;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.velsarel.android.R;
import org.velsarel.android.SearchHistory;

public class SearchResultsPagerAdapter extends PagerAdapter {

	private final LayoutInflater inflater;
	private final SearchHistory history;
	private final String privacyPolicyHtml;
	
	public SearchResultsPagerAdapter(FragmentActivity velsarelActivity, SearchHistory history) {
		// Read once here; every homepage instance renders this same HTML.
		privacyPolicyHtml = velsarelActivity.getString(R.string.privacy_policy);
		
		this.inflater = (LayoutInflater) velsarelActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.history = history;
	}

	@Override
	public int getCount() {
		return history.size() + 1;
	}

	@Override
	public Object instantiateItem(View collection, int position) {
		View view;
		if (position == 0) {
			view = inflater.inflate(R.layout.homepage, null);
			((ViewPager) collection).addView(view, 0);
	        
			TextView tv = (TextView)view.findViewById(R.id.privacyPolicy);
	        tv.setText(Html.fromHtml(privacyPolicyHtml));
	        tv.setMovementMethod(LinkMovementMethod.getInstance());
	        
		} else {			
			view = inflater.inflate(R.layout.search_results, null);
			
	        ViewGroup content = (ViewGroup)view.findViewById(R.id.content);
	        // Each history entry fills the results container itself through its perform call.
	        history.get(position - 1).perform(content, inflater);
	        
			((ViewPager) collection).addView(view, 0);
		}
		return view;
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
	}

	@Override
	public void finishUpdate(View container) {
	}

	@Override
	public int getItemPosition(Object view) {
		// Reporting every page as gone makes the pager destroy and rebuild all pages on each data
		// change, so the pages stay in line with the history list.
		return POSITION_NONE; // force a reset
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Works because instantiateItem returns the inflated view as the page key.
		return view == object;
	}
	
	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		// No pager state is saved, and restoreState ignores what it is given; pages are rebuilt
		// from the history.
		return null;
	}

	@Override
	public void startUpdate(View container) {
	}

}
