/*
 * Stand-in for ActionBar-PullToRefresh (not served by any registry here): only the members that the app calls.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {
	public static SetupWizard from(Activity activity) {
		return new SetupWizard();
	}

	public static class SetupWizard {
		private OnRefreshListener listener;

		public SetupWizard allChildrenArePullable() {
			return this;
		}

		public SetupWizard listener(OnRefreshListener listener) {
			this.listener = listener;
			return this;
		}

		public void setup(PullToRefreshLayout layout) {
			layout.setOnRefreshListener(listener);
		}
	}
}
