/*
 * Stand-in for ActionBar-PullToRefresh (not served by any registry here): only the members that the app calls.
 */
package uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * A downward drag that starts while the pulled child is at its top and goes beyond the threshold starts one
 * refresh, which lasts until setRefreshComplete().
 */
public class PullToRefreshLayout extends FrameLayout {
	private OnRefreshListener listener;
	private boolean refreshing;
	private View pulled;
	private float startY;

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	public void setRefreshComplete() {
		refreshing = false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			pulled = childAtTop();
			startY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float threshold = 3 * ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (pulled != null && !refreshing && listener != null && event.getY() - startY > threshold) {
				refreshing = true;
				listener.onRefreshStarted(pulled);
			}
			break;
		default:
			pulled = null;
			break;
		}
		return super.dispatchTouchEvent(event);
	}

	private View childAtTop() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == VISIBLE && !child.canScrollVertically(-1)) {
				return child;
			}
		}
		return null;
	}
}
