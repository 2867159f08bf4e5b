/*
 * A search field that loads autocomplete suggestions for the current source and target languages,
 * shows a clear icon, and starts searches. initialize wires a text watcher and a touch listener
 * that both call loadAutocomplete. That method answers from an LRU cache keyed by language ids and
 * left-trimmed text when it can, and otherwise calls downloadAutocomplete. Downloads are throttled
 * by a list of requests in flight and a single pending slot. Replies are shown only if the text is
 * unchanged and no search started after the request. Whether shown or not, replies go into the
 * cache. initialize must run after the view has layout params and before any text change, because
 * it sets the language spinners that loadAutocomplete reads.
 */
package org.velsarel.android.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.util.LruCache;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.velsarel.android.R;
import org.velsarel.android.VelsarelActivity;
import org.velsarel.android.dictionary.Language;
import org.velsarel.android.util.DownloadJSON;
import org.velsarel.android.util.Text;

public class SearchBox extends AutoCompleteTextView {
    /**
     * Holds up to 60 suggestion lists keyed "sourceId|targetId|trimmedText". An empty list records
     * that a query had no results, and loadAutocomplete's prefix search relies on that.
     */
    private final LruCache<String, List<AutocompleteSuggestion>> cache = new LruCache<String, List<AutocompleteSuggestion>>(60);
    /**
     * Downloads started and not yet answered. Each is removed in its onPostExecute, and the size
     * decides whether a new download waits in nextPending.
     */
    private List<DownloadJSON> inFlightRequests = Collections.synchronizedList(new ArrayList<>());

    /**
     * Set by notifySearch; a reply whose request started before this time is cached but not shown.
     */
    private long lastSearchTime;

    private LanguageSpinner sourceLanguage, targetLanguage;
    // Number of autocomplete hosts; a host is picked by hashing the query
    private static final int AUTOCOMPLETE_HOST_COUNT = 2;
    /**
     * Checked by the text watcher; setText(String, boolean) and onRestoreInstanceState switch it
     * temporarily so programmatic text changes don't trigger loads.
     */
    private boolean autocompleteEnabled = false;

    public SearchBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void showDropDown() {
        Rect r = new Rect();
        getWindowVisibleDisplayFrame(r);

        int[] location = new int[2];
        getLocationOnScreen(location);

        int listTop = location[1] + getHeight();
        // Space between the bottom of this box and the bottom of the visible window. For example,
        // a frame bottom of 1200 and a list top of 500 give 700, so maxHeight is 540. Below 10 the
        // previous drop-down height is kept.
        int maxHeightSpace = r.bottom - listTop;

        int maxHeight = maxHeightSpace - 10 * 16/* bottom margin */;
        if (maxHeight >= 10) {
            setDropDownHeight(maxHeight);
        }
        super.showDropDown();
    }

    public void initialize(final VelsarelActivity velsarelActivity, LanguageSpinner sourceLanguage, LanguageSpinner targetLanguage) {
        autocompleteEnabled = true;
        this.sourceLanguage = sourceLanguage;
        this.targetLanguage = targetLanguage;
        final Drawable image = getResources().getDrawable(R.drawable.clear_text);
        // The icon is two thirds of the layout height, e.g. 96 px gives 64 px. getLayoutParams
        // must already be set, so this is called after inflation.
        final int clearIconSize = (int) (getLayoutParams().height / 1.50);
        image.setBounds(0, 0, clearIconSize, clearIconSize);

        final AutocompleteAdapter adapter = new AutocompleteAdapter(velsarelActivity, R.layout.autocomplete_suggestion, R.id.autocomplete_text) {
            // The adapter's contents are filled by loadAutocomplete, not by this filter. Filtering
            // only reports how many items are already present and refreshes the list when there
            // are any, so the drop-down shows what was loaded.
            private Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    if (constraint != null) {
                        filterResults.count = getCount();
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    if (results != null && results.count > 0) {
                        notifyDataSetChanged();
                    }
                }

                @Override
                public CharSequence convertResultToString(Object resultValue) {
                    // Gives the text inserted into the box when a suggestion is chosen.
                    return ((AutocompleteSuggestion) resultValue).getText();
                }
            };

            @Override
            public Filter getFilter() {
                return filter;
            }
        };
        // With automatic notification off, each batch of clear and add calls is published by one
        // explicit notifyDataSetChanged.
        adapter.setNotifyOnChange(false);
        setAdapter(adapter);

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // No load happens when the box is empty, while a chosen suggestion is being
                // written in, or while autocomplete is switched off; in those cases the list is
                // emptied.
                if (s.length() > 0 && !isPerformingCompletion() && autocompleteEnabled) {
                    // True only when exactly one character was removed and nothing inserted, e.g.
                    // a single backspace. downloadAutocomplete then delays the request.
                    boolean deleted = count == 0 && before == 1;
                    loadAutocomplete(velsarelActivity, adapter, s.toString(), deleted);
                } else {
                    adapter.clear();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Set an X-image to the right.
                setCompoundDrawables(null, null, s.length() == 0 ? null : image, null);
            }
        });

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // An ACTION_UP within clearIconSize of the right padding edge counts as a tap
                    // on the clear icon. Any other tap on non-empty text reloads suggestions.
                    // Returning false keeps the default cursor and keyboard handling.
                    if (event.getX() > getWidth() - getPaddingRight() - clearIconSize) {
                        setText("");
                        setCompoundDrawables(null, null, null, null);
                    } else if (getText().length() > 0) {
                        loadAutocomplete(velsarelActivity, adapter, getText().toString(), false);
                    }
                }
                return false;
            }
        });

        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The search key passes null, while choosing a suggestion passes this view.
                    velsarelActivity.search(null);
                }
                return false;
            }
        });
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                velsarelActivity.search(SearchBox.this);
            }
        });
        setDropDownBackgroundResource(R.drawable.autocomplete_dropdown);
    }

    /**
     * Fills the adapter for text from the cache when possible, otherwise downloads. deleted marks
     * a one-character deletion.
     */
    private void loadAutocomplete(VelsarelActivity activity, final AutocompleteAdapter adapter, String text, boolean deleted) {
        // The cache uses the left-trimmed text, so "  cat" and "cat" share an entry. The URL and
        // the prefix match still use the untrimmed text.
        final String key = sourceLanguage.getLanguage().getId() + "|" + targetLanguage.getLanguage().getId() + "|";
        String trimmedText = Text.trimLeft(text);
        final String cacheKey = key + trimmedText;

        List<AutocompleteSuggestion> cachedSuggestions = cache.get(cacheKey);
        if (cachedSuggestions != null) {
            showCachedSuggestions(adapter, cachedSuggestions, text, false);
            return;
        }

        // Look for the longest cached prefix. Download unless a shorter prefix had no
        // results, or the found prefix already has a complete (under 8 items) list.
        boolean forceDownload = true;
        // Walks prefixes from longest to shortest, down to one character; the full text was
        // already checked. For "hello", if "hel" holds 5 items, nothing is downloaded and those
        // starting like "hello" are shown. If "hell" holds 10 items, the loop stops and a download
        // is made. If "he" holds an empty list, the loop goes on to "h" with downloading off.
        for (int i = trimmedText.length() - 1; i > 0; i--) {
            String prefixKey = key + trimmedText.substring(0, i);
            cachedSuggestions = cache.get(prefixKey);
            if (cachedSuggestions == null) {
                continue;
            } else if (cachedSuggestions.size() == 0) {
                forceDownload = false;
                continue;
            } else if (cachedSuggestions.size() < 8) {
                forceDownload = false;
            }
            break;
        }

        if (forceDownload) {
            String url = buildUrl(text);
            try {
                downloadAutocomplete(activity, adapter, text, cacheKey, url, deleted);
                return;
            } catch (Exception e) {
                Log.e("autocomplete", "Failed to download: " + e.getMessage(), e);
                return;
            }
        } else {
            // Reached with no download: either a short list to filter, or a run that met an empty
            // prefix and then a list of 8 or more, which leaves the drop-down empty.
            if (cachedSuggestions != null && cachedSuggestions.size() < 8) {
                showCachedSuggestions(adapter, cachedSuggestions, text, true);
            } else {
                adapter.clear();
            }
            return;
        }
    }

    private String buildUrl(String text) {
        StringBuilder builder = new StringBuilder();
        builder.append("https://");
        builder.append(getAutocompleteHost(text, sourceLanguage.getLanguage(), targetLanguage.getLanguage()));
        builder.append("/?text=");
        // The text is lower-cased with Locale.ROOT and percent-encoded. The device locale is added
        // only for transliterated source languages.
        builder.append(Uri.encode(text.toLowerCase(Locale.ROOT)));
        builder.append("&sourceLanguage=");
        builder.append(sourceLanguage.getLanguage().getId());
        builder.append("&targetLanguage=");
        builder.append(targetLanguage.getLanguage().getId());
        if (sourceLanguage.getLanguage().isTransliterated()) {
            builder.append("&locale=" + getContext().getResources().getConfiguration().locale);
        }
        return builder.toString();
    }

    private String getAutocompleteHost(String text, Language sourceLanguage, Language targetLanguage) {
        // Spreads queries over the hosts by text and language pair. For example, "ab" gives
        // 31*(31*1+97)+98 = 4066. With source id 1 and target id 2, that becomes
        // ((4066*13)+1)*17+2 = 898605, and 898605 % 2 selects host 1.
        int hash = 1;
        for (int i = 0; i < text.length(); ++i) {
            hash = 31 * hash + text.charAt(i);
        }
        int hashCode = (((hash * 13) + sourceLanguage.getId()) * 17) + targetLanguage.getId();
        hashCode = Math.abs(hashCode);
        return "autocomplete-" + hashCode % AUTOCOMPLETE_HOST_COUNT + ".wordlookup.example";
    }

    private void showCachedSuggestions(AutocompleteAdapter adapter, List<AutocompleteSuggestion> cachedSuggestions, String queryText, boolean verifyStartsWith) {
        adapter.clear();
        for (AutocompleteSuggestion s : cachedSuggestions) {
            // When verifyStartsWith is set, only suggestions matching the full query are kept, so
            // a cached prefix list can serve a longer text.
            if (!verifyStartsWith || s.matches(queryText)) {
                adapter.add(s);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void downloadAutocomplete(final VelsarelActivity activity, final AutocompleteAdapter adapter, final String text, final String cacheKey, final String url, boolean deleted) {
        // Compared with getLastSearchTime in the reply to drop results of requests started before
        // the latest search.
        final long start = System.currentTimeMillis();
        final DownloadJSON d = new DownloadJSON(activity) {
            @Override
            protected void onPostExecute(JSONObject result) {
                inFlightRequests.remove(this);
                // Stale replies still parse and fill the cache, but they leave the adapter
                // untouched. That keeps the list from switching to results for text the user has
                // since changed.
                boolean stale = !getText().toString().equals(text) || start < getLastSearchTime();
                try {
                    if (result.getString("status").equals("ok")) {
                        if (!stale) {
                            adapter.clear();
                        }
                        List<AutocompleteSuggestion> suggestions = new ArrayList<>();
                        JSONArray list = result.getJSONArray("words");
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject obj = list.getJSONObject(i);
                            String transliteration = null;
                            if (obj.has("transliteration")) {
                                transliteration = obj.getString("transliteration");
                            }
                            AutocompleteSuggestion suggestion = new AutocompleteSuggestion(obj.getString("text"),
                                    transliteration,
                                    obj.getInt("translation_count"));
                            suggestions.add(suggestion);
                            if (!stale) {
                                adapter.add(suggestion);
                            }
                        }
                        if (!stale) {
                            adapter.notifyDataSetChanged();
                        }
                        // Only "ok" replies are cached, so a failed or non-ok reply is retried on
                        // the next load of the same key.
                        cache.put(cacheKey, suggestions);
                    }
                } catch (Exception e) {
                    Log.e("autocomplete", "Failed to download: " + e);
                }
            }
        };
        // With two or more requests outstanding, the new one waits 750 ms in nextPending and is
        // sent only if no later request replaced it. Typing "b" then "c" quickly drops the "b"
        // request.
        if (inFlightRequests.size() > 1)
        {
            // Too many requests in flight: send only the latest one, after a delay
            nextPending = d;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (nextPending == d) {
                        nextPending = null;
                        inFlightRequests.add(d);
                        d.execute(url);
                    }
                }
            }, 750);
        } else if (deleted) {
        // After a single deleted character, wait and send only if the text is unchanged.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skipped if the user typed again within 500 ms. A newer watcher call has already
                // made its own request for that text.
                if (getText().toString().equals(text)) {
                    inFlightRequests.add(d);
                    d.execute(url);
                }
            }
        }, 500);
        } else
        {
            inFlightRequests.add(d);
            d.execute(url);
        }
    }

    /**
     * The latest request held back by the throttle; each delayed runnable sends its request only
     * while it is still this one.
     */
    private DownloadJSON nextPending = null;

    public void setText(String text, boolean filter) {
        // The text watcher runs during super.setText, so the flag must be switched before that
        // call and restored after it. Passing false puts text in without loading suggestions.
        boolean old = autocompleteEnabled;
        autocompleteEnabled = filter;
        super.setText(text);
        autocompleteEnabled = old;
    }

    public long getLastSearchTime() {
        return lastSearchTime;
    }

    public void notifySearch() {
        this.lastSearchTime = System.currentTimeMillis();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Restored text would otherwise trigger a load. The box is then cleared, and autocomplete
        // is switched on whether or not it was on before.
        autocompleteEnabled = false;
        super.onRestoreInstanceState(state);
        setText("");
        autocompleteEnabled = true;
    }

    @Override
    public void onCommitCompletion(CompletionInfo completion) {
        try {
            super.onCommitCompletion(completion);
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e("autocomplete", e.toString());
        }
    }
}
