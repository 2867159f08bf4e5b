/*
 * Keeps a stack of Search objects and records, for each add, the current time in whole seconds
 * since the epoch. Callers use this to count how many searches came after a given moment. The
 * stack and its list of times are written to a Parcel and read back together, so the history
 * survives being saved in a Bundle.
 */
package org.velsarel.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class SearchHistory extends Stack<Search> implements Parcelable {

	private static final long serialVersionUID = 1L;
	public static final Creator<SearchHistory> CREATOR = new Creator<SearchHistory>() {
		public SearchHistory createFromParcel(Parcel p) {
			return new SearchHistory(p);
		}
		public SearchHistory[] newArray(int size) {
			return new SearchHistory[size];
		}
	};
	/**
	 * Holds one entry per add call, in call order rather than stack position. Inserting at an
	 * index still appends its time at the end.
	 */
	private final List<Integer> searchTimes = new ArrayList<Integer>();

	public SearchHistory() {
	}

	public SearchHistory(Parcel p) {
		readFromParcel(p);
	}

	@Override
	public void add(int index, Search value) {
		super.add(index, value);
		searchTimes.add((int) (System.currentTimeMillis() / 1000L));
	}

	@Override
	public synchronized boolean add(Search value) {
		boolean ret = super.add(value);
		searchTimes.add((int) (System.currentTimeMillis() / 1000L));
		return ret;
	}

	public int getNumberOfSearches(int earliestSearchTime) {
		int ret = 0;
		for (Integer e: searchTimes) {
			// The comparison is strict. For example, with times 100, 105 and 110 and
			// earliestSearchTime 105, only 110 is counted, so the result is 1.
			if (e > earliestSearchTime) {
				ret += 1;
			}
		}
		return ret;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel parcel, int flags) {
		// Writes the count first, then each Search, then all the times as one array.
		// readFromParcel must read them back in exactly this order.
		parcel.writeInt(size());
		for (int i = 0; i < size(); i++) {
			parcel.writeParcelable(get(i), flags);
		}
		parcel.writeArray(searchTimes.toArray());
	}

	public void readFromParcel(Parcel parcel) {
		int size = parcel.readInt();
		for (int i = 0; i < size; i++) {
			// Calling super.add skips the override, so no new time is recorded here. The saved
			// times are appended in the loop below.
			super.add((Search) parcel.readParcelable(SearchHistory.class.getClassLoader()));
		}

		for (Object e: parcel.readArray(SearchHistory.class.getClassLoader())) {
			searchTimes.add((Integer) e);
		}
	}
}
