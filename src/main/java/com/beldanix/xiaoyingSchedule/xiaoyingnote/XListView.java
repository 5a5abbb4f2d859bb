/*
 * Turns vertical drags into a growing header row. While the list is at its top, each move changes
 * the header height, and release either starts a refresh or collapses the header. The refreshing
 * and loading flags block a second refresh or load until the caller ends it with stopRefresh or
 * stopLoadMore.
 */
package com.beldanix.xiaoyingSchedule.xiaoyingnote;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list with a pull-to-refresh header row and, once enabled, a footer row that loads more.
 * Pulling the header down past its height and releasing calls onRefresh; tapping the footer calls
 * onLoadMore.
 */
public class XListView extends ListView {
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener listener;
	private final TextView header;
	private final TextView footer;
	/**
	 * The height is 60dp in pixels, so density 2 gives 120. Pulling past it arms a refresh, and
	 * the header rests at this height while refreshing.
	 */
	private final int headerHeight;
	private int pulled;
	/**
	 * -1 means no touch is being tracked. Release resets it, so the next gesture starts fresh.
	 */
	private float lastY = -1;
	private boolean refreshing;
	private boolean loading;
	private String refreshTime = "";

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headerHeight = (int) (60 * getResources().getDisplayMetrics().density);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		// The header is adapter position 0, so data rows start at position 1.
		addHeaderView(header, null, false);

		footer = new TextView(context);
		footer.setGravity(Gravity.CENTER);
		footer.setPadding(0, 30, 0, 30);
		footer.setText("查看更多");
		footer.setVisibility(GONE);
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!loading && listener != null) {
					loading = true;
					// loading is set before the callback, so taps during a load are ignored until
					// stopLoadMore.
					footer.setText("正在加载…");
					listener.onLoadMore();
				}
			}
		});
		addFooterView(footer, null, false);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public void setPullLoadEnable(boolean enable) {
		footer.setVisibility(enable ? VISIBLE : GONE);
	}

	public void setRefreshTime(String time) {
		refreshTime = time;
	}

	public void stopRefresh() {
		refreshing = false;
		setPulled(0);
	}

	public void stopLoadMore() {
		loading = false;
		footer.setText("查看更多");
	}

	private void setPulled(int height) {
		// The height is clamped at 0, so pushing up past collapsed never gives a negative height.
		pulled = Math.max(0, height);
		ViewGroup.LayoutParams lp = header.getLayoutParams();
		lp.height = pulled;
		header.setLayoutParams(lp);
		// While refreshing, the label keeps the refreshing text set just before this call.
		if (!refreshing) {
			header.setText((pulled > headerHeight ? "松开刷新" : "下拉刷新") + "\n最近更新：" + refreshTime);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// If ACTION_DOWN never arrived here, the first move sets lastY, so dy starts at 0.
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastY = ev.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				float dy = ev.getRawY() - lastY;
				lastY = ev.getRawY();
				// pulled > 0 lets an opened header be pushed back up. Returning true keeps the
				// list from scrolling meanwhile.
				if (!refreshing && getFirstVisiblePosition() == 0 && (pulled > 0 || dy > 0)) {
					// Dividing by 1.8 adds drag resistance: a 90-pixel finger move grows the
					// header by 50.
					setPulled(pulled + (int) (dy / 1.8f));
					return true;
				}
				break;
			// Any action other than down or move, such as up or cancel, ends the gesture.
			default:
				lastY = -1;
				// With headerHeight 120, a release at pulled 130 starts a refresh and snaps the
				// header to 120. A release at 100 collapses it to 0.
				if (!refreshing && pulled > headerHeight && listener != null) {
					refreshing = true;
					header.setText("正在刷新…");
					setPulled(headerHeight);
					listener.onRefresh();
				} else if (!refreshing) {
					setPulled(0);
				}
				break;
		}
		return super.onTouchEvent(ev);
	}
}
