package com.ralrovan.obdlogiclite.errors;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.LinearLayout;

import com.ralrovan.obdlogiclite.R;
import com.ralrovan.obdlogiclite.main.App;
import com.ralrovan.obdlogiclite.main.Main;

/**
 * This class makes UI updates in the connection Thread easier.
 * call it: m.runOnUiThread(new UpdateUi(m));	to clear the layout, or
 *          m.runOnUiThread(new UpdateUi(m, View v));	to add a new item to the layout
 * or       m.runOnUiThread(new UpdateUi(m, boolean r));	to set refreshing state
 */

class UpdateUi implements Runnable {
	private LinearLayout llErrors;
	private View item;
	private boolean removeAllViews;
	private boolean isRefreshing;
	private SwipeRefreshLayout swipeLayout;

	/**
	 * UI updater for clearing the errors layout
	 * @param m reference to the Main Activity
	 */
	UpdateUi(Main m) {
		removeAllViews = true;
		llErrors = m.findViewById(R.id.llErrors);
	}

	/**
	 * UI updater for adding items to the errors layout
	 * @param m reference to the Main Activity
	 * @param item View to be added
	 */
	UpdateUi(Main m, View item) {
		this.item = item;
		llErrors = m.findViewById(R.id.llErrors);
	}

	/**	UI updater for setting refreshing state.
	 *
	 * @param m reference to the Main Activity
	 * @param refresh true to show the progress bar, false to hide it.
	 */
	UpdateUi(Main m, boolean refresh) {
		// llErrors stays null here, so run() always reaches the refresh branch.
		swipeLayout = m.findViewById(R.id.slErrors);
		isRefreshing = refresh;
	}

	@Override
	public void run() {
		try {
			// Each instance does one action, chosen by its constructor: clearing wins over adding,
			// and the refresh branch runs only when no layout was looked up. A view ID that is not
			// found makes the call do nothing.
			if (removeAllViews && llErrors != null) {
				llErrors.removeAllViews();
			} else if (item != null && llErrors != null) {
				llErrors.addView(item);
			} else if (swipeLayout != null) {
				swipeLayout.setRefreshing(isRefreshing);
			}
		} catch (Exception e) {
			App.e(e);
		}
	}
}
