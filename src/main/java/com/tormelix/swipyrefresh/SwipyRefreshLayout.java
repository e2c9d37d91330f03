/*
 * Frame layout that turns a vertical drag on its first child into paged load requests. The
 * intercept and touch handlers record the down position, and pullOf uses the drag's sign, the
 * allowed direction and whether the child can still scroll to decide whether a pull has begun. On
 * release, a pull of at least triggerDistance calls trigger, which moves a progress bar to the top
 * or bottom, marks the layout refreshing and calls onRefresh with firstIndex or onLoad with the
 * next page. Further pulls are ignored until setRefreshing(false) is called, so the listener must
 * call it when its load ends.
 */
package com.tormelix.swipyrefresh;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.tormelix.R;

/**
 * 下拉刷新、上拉加载布局, 包着一个 ListView 或 WebView.
 * 子视图在顶部时下拉: onRefresh(第一页), 页码从第一页重新计;
 * 子视图在底部时上拉: onLoad(下一页). 方向由属性 direction 决定, 默认双向.
 */
public class SwipyRefreshLayout extends FrameLayout {

	public interface OnRefreshListener {
		void onRefresh(int index);

		void onLoad(int index);
	}

	private final SwipyRefreshLayoutDirection direction;
	private final int touchSlop;
	private final float triggerDistance;
	private ProgressBar indicator;
	private OnRefreshListener listener;
	private boolean refreshing;
	private int firstIndex = 1;
	private int index = 1;
	private float downY;
	/** 1 下拉, -1 上拉, 0 无 */
	private int pulling;

	public SwipyRefreshLayout(Context context) {
		this(context, null);
	}

	public SwipyRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipyRefreshLayout);
		// Falls back to 2 when the attribute is absent; getFromInt turns the int into a direction.
		direction = SwipyRefreshLayoutDirection.getFromInt(
				a.getInt(R.styleable.SwipyRefreshLayout_direction, 2));
		a.recycle();
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 64 dp in pixels, e.g. 128 px at density 2.0; a release must be at least this far from
		// the down point to load.
		triggerDistance = 64 * getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Added after inflation so the XML content stays at child 0, which pullOf reads as the
		// scrolling view.
		indicator = new ProgressBar(getContext());
		indicator.setVisibility(View.GONE);
		addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.CENTER_HORIZONTAL));
	}

	/**
	 * Sets the first page and restarts paging there, e.g. with 0 the first pull up asks for page
	 * 1.
	 */
	public void setFirstIndex(int firstIndex) {
		this.firstIndex = firstIndex;
		this.index = firstIndex;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	/**
	 * Needs onFinishInflate to have run, because indicator is created there. Calling it with false
	 * is the only way to allow new pulls.
	 */
	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
		indicator.setVisibility(refreshing ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
			pulling = 0;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			// Once a move counts as a pull, returning true takes the rest of the gesture from the
			// child, and the following events arrive in onTouchEvent.
			pulling = pullOf(ev.getY() - downY);
		}
		return pulling != 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			pulling = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			// A pull already decided during interception is kept; only a gesture that is still
			// undecided is tested again.
			if (pulling == 0) {
				pulling = pullOf(ev.getY() - downY);
			}
			break;
		case MotionEvent.ACTION_UP:
			// Measured from the down point, e.g. at density 2 a 100 px drag loads nothing while a
			// 130 px drag passes the 128 px threshold.
			if (pulling != 0 && Math.abs(ev.getY() - downY) >= triggerDistance) {
				trigger(pulling);
			}
			pulling = 0;
			break;
		case MotionEvent.ACTION_CANCEL:
			pulling = 0;
			break;
		}
		// Returns true for every event, ACTION_DOWN included, so the layout keeps getting the
		// gesture even when no child consumed it.
		return true;
	}

	/**
	 * Returns 1 for a pull down while the child is at its top, -1 for a pull up while it is at its
	 * bottom, and 0 otherwise. A move within touchSlop, a refresh in progress or a missing
	 * listener also gives 0.
	 */
	private int pullOf(float dy) {
		if (refreshing || listener == null || Math.abs(dy) < touchSlop) {
			return 0;
		}
		View content = getChildAt(0);
		if (dy > 0 && direction != SwipyRefreshLayoutDirection.BOTTOM
				&& !content.canScrollVertically(-1)) {
			return 1;
		}
		if (dy < 0 && direction != SwipyRefreshLayoutDirection.TOP
				&& !content.canScrollVertically(1)) {
			return -1;
		}
		return 0;
	}

	private void trigger(int pull) {
		((LayoutParams) indicator.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL
				| (pull > 0 ? Gravity.TOP : Gravity.BOTTOM);
		indicator.requestLayout();
		// The indicator is shown before the listener runs, so a listener that finishes at once and
		// calls setRefreshing(false) hides it again.
		setRefreshing(true);
		if (pull > 0) {
			// A refresh restarts at firstIndex. A load pre-increments, e.g. from 1 it asks for 2
			// and index stays 2 afterwards whatever the load's outcome.
			index = firstIndex;
			listener.onRefresh(index);
		} else {
			listener.onLoad(++index);
		}
	}
}
