/*
 * Shows license text with clickable links, plus a list of source URLs fetched as JSON. onCreate
 * finds the views, fills in the license text and builds the sources URL from the "searchUrl"
 * intent extra. Each onStart downloads the JSON and fills the list from its "sources" array.
 * Tapping a row opens that URL with an ACTION_VIEW intent.
 */
package org.velsarel.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.velsarel.android.util.DownloadJSON;

public class ShowInfoActivity extends Activity {

	private TextView licenseText;
	private ListView sourceList;
	private String sourcesUrl;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_info);

		findAllViewsById();

		// Derives the sources URL by swapping the action in the search URL. For example,
		// "...?action=search&q=x" becomes "...?action=search_sources&q=x".
		sourcesUrl = getIntent().getExtras().getString("searchUrl").replace("action=search", "action=search_sources");

		// LinkMovementMethod makes the links in the HTML license text respond to taps.
		licenseText.setMovementMethod(LinkMovementMethod.getInstance());
		licenseText.setText(Html.fromHtml(getString(R.string.license_text)),
		                    TextView.BufferType.SPANNABLE);
		sourceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Get URL from list_item_view
				String url = ((TextView) view).getText().toString();
				// Each row's text is the URL itself, so it is parsed directly as the link target.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
	}

	protected void onStart()
	{
		super.onStart();
		// This runs every time the activity becomes visible, so the list is fetched again each
		// time. A null result or a missing "sources" key throws, the error is logged, and the list
		// keeps its previous contents.
		new DownloadJSON(this) {
			@Override
			protected void onPostExecute(JSONObject result) {
				try {
					showSources(result.getJSONArray("sources"));
				} catch (Exception e) {
					Log.e("search", "Show sources failed", e);
				}
			}
		}.execute(sourcesUrl);
	}

	/**
	 * Populates license source objects (links) to the view.
	 * @param sources - array of links for each license source.
	 */
	protected void showSources(JSONArray sources) throws JSONException {
		String[] sourceUrls = new String[sources.length()];
		for (int i = 0; i < sources.length(); ++i) {
			sourceUrls[i] = sources.getString(i);
		}
		// Each row is inflated from the source_link resource and shows one URL. The click handler
		// casts that row to a TextView.
		sourceList.setAdapter(new ArrayAdapter<String>(this, R.drawable.source_link, sourceUrls));
	}

	/**
	 * Finds the license text and license source list views.
	 */
	private void findAllViewsById() {
		licenseText = (TextView) findViewById(R.id.license_text);
		sourceList = (ListView) findViewById(R.id.source_list);
	}

	/**
	 * Handles the back button by going back.
	 * @param source - source of the event
	 */
	public void backButtonClicked(View source) {
		onBackPressed();
	}
}
