/*
 * onTouchEvent tracks the finger against mLastY and mFooterPull, sets the header height and the
 * header and footer states, and on release calls startRefresh or startLoadMore. Those set
 * mPullRefreshing or mPullLoading, which block a second start until the caller's stopRefresh or
 * stopLoadMore clears them. Scroll callbacks always come to this class first, which forwards them
 * to any listener the caller set.
 */
package com.e23.ajn.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.e23.ajn.R;

/**
 * 带下拉刷新头和加载更多脚的 ListView。头和脚是 ListView 自己的头尾行（适配器 id 为 -1）。
 * 下拉超过头的高度后松手，交给 {@link IXListViewListener#onRefresh()}；
 * 在底部上拉，或点脚，交给 {@link IXListViewListener#onLoadMore()}。
 * 结果回来后调用方用 stopRefresh / stopLoadMore 收起。
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	/** 列表的下拉刷新和加载更多由实现者完成。 */
	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	/**
	 * Shared by header and footer: NORMAL is idle, READY means releasing now would trigger, and
	 * LOADING means a refresh or load is running.
	 */
	private static final int STATE_LOADING = 2;

	/** 手指移动距离按此比例拉开头/脚，手感更“重”。 */
	private static final float OFFSET_RADIO = 1.8f;
	/** 上拉超过此距离（像素）松手即加载更多。 */
	private static final int PULL_LOAD_MORE_DELTA = 50;

	private IXListViewListener mListViewListener;
	private OnScrollListener mScrollListener;

	private LinearLayout mHeaderView;
	private View mHeaderContent;
	private ImageView mHeaderArrow;
	private ProgressBar mHeaderProgress;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private int mHeaderHeight;
	private int mHeaderState = STATE_NORMAL;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;

	private View mFooterView;
	private ProgressBar mFooterProgress;
	private TextView mFooterHint;
	private boolean mEnablePullLoad = false;
	private boolean mPullLoading = false;
	/** 脚上平时显示的字（调用方 setFooterText 设定），加载中时换成“正在加载”，收起后还原。 */
	private String mFooterText;

	/**
	 * -1 means no gesture is being tracked; the next event seeds it.
	 */
	private float mLastY = -1;
	/**
	 * Upward pull built up at the bottom, already damped; reset on finger down and on release.
	 */
	private int mFooterPull = 0;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// The overridden setOnScrollListener only stores the caller's listener, so super is called
		// here to keep this class as the real listener that forwards events.
		super.setOnScrollListener(this);
		LayoutInflater inflater = LayoutInflater.from(context);

		mHeaderView = (LinearLayout) inflater.inflate(R.layout.xlistview_header, this, false);
		mHeaderContent = mHeaderView.findViewById(R.id.xlistview_header_content);
		mHeaderArrow = (ImageView) mHeaderView.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = (ProgressBar) mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
		mHeaderHeight = getResources().getDimensionPixelSize(R.dimen.xlistview_header_height);
		setHeaderVisibleHeight(0);
		// Added in the constructor, before any adapter is set, which older ListView versions
		// require; false keeps the row from being selectable.
		addHeaderView(mHeaderView, null, false);

		mFooterView = inflater.inflate(R.layout.xlistview_footer, this, false);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterText = context.getString(R.string.xlistview_footer_hint_normal);
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(mFooterView, null, false);
		setPullLoadEnable(false);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mScrollListener = l;
	}

	/** 关掉后下拉只回弹，不再刷新。 */
	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// INVISIBLE rather than GONE keeps the space, so a pull still stretches the empty header.
		mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	/** 打开时显示加载更多的脚（字为“查看更多”）；关掉时脚收起，直到 setFooterText 再让它显示文字（不可加载）。 */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (!enable) {
			mPullLoading = false;
			mFooterView.setVisibility(View.GONE);
		} else {
			mPullLoading = false;
			// Enabling resets the footer text to the default, dropping any text set earlier.
			mFooterText = getContext().getString(R.string.xlistview_footer_hint_normal);
			mFooterView.setVisibility(View.VISIBLE);
			setFooterState(STATE_NORMAL);
		}
	}

	/** 脚上显示的字；不可加载时也显示出来（如“没有更多了”）。 */
	public void setFooterText(String text) {
		mFooterText = text;
		mFooterView.setVisibility(View.VISIBLE);
		// While loading, the text is only stored; setFooterState shows it when stopLoadMore
		// returns the footer to NORMAL.
		if (!mPullLoading) {
			mFooterHint.setText(text);
		}
	}

	/** 头上的“最后更新”时间；空串时不显示那一行。 */
	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
		mHeaderTime.setVisibility(time == null || time.length() == 0 ? View.GONE : View.VISIBLE);
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
		}
		setHeaderState(STATE_NORMAL);
		setHeaderVisibleHeight(0);
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
		}
		setFooterState(STATE_NORMAL);
	}

	private void startLoadMore() {
		// Guards both the tap and the release path: nothing starts while loading is disabled or a
		// load is still running.
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		setFooterState(STATE_LOADING);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	private void startRefresh() {
		if (mPullRefreshing) {
			return;
		}
		mPullRefreshing = true;
		setHeaderState(STATE_LOADING);
		// The header is held open at exactly its full height while loading, whatever the pull
		// distance was.
		setHeaderVisibleHeight(mHeaderHeight);
		if (mListViewListener != null) {
			mListViewListener.onRefresh();
		}
	}

	private void setHeaderVisibleHeight(int height) {
		if (height < 0) {
			height = 0;
		}
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
		lp.height = height;
		mHeaderContent.setLayoutParams(lp);
	}

	private int getHeaderVisibleHeight() {
		return mHeaderContent.getLayoutParams().height;
	}

	private void setHeaderState(int state) {
		if (state == mHeaderState) {
			return;
		}
		mHeaderArrow.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
		mHeaderProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
		switch (state) {
		case STATE_READY:
			mHeaderHint.setText(R.string.xlistview_header_hint_ready);
			mHeaderArrow.setRotation(180);
			break;
		case STATE_LOADING:
			mHeaderHint.setText(R.string.xlistview_header_hint_loading);
			break;
		default:
			mHeaderHint.setText(R.string.xlistview_header_hint_normal);
			mHeaderArrow.setRotation(0);
			break;
		}
		mHeaderState = state;
	}

	private void setFooterState(int state) {
		mFooterProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
		if (state == STATE_LOADING) {
			mFooterHint.setText(R.string.xlistview_footer_hint_loading);
		} else if (state == STATE_READY) {
			mFooterHint.setText(R.string.xlistview_footer_hint_ready);
		} else {
			mFooterHint.setText(mFooterText);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			mFooterPull = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header branch runs at the top when no refresh is running and the finger moves
			// down, or moves either way while the header is already open, so pushing up shrinks
			// it. The move is damped: 90 pixels of finger travel add 50 to the height.
			if (getFirstVisiblePosition() == 0 && !mPullRefreshing
					&& (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				// 顶部下拉：拉开头
				int h = getHeaderVisibleHeight() + (int) (deltaY / OFFSET_RADIO);
				setHeaderVisibleHeight(h);
				if (mEnablePullRefresh) {
					setHeaderState(h > mHeaderHeight ? STATE_READY : STATE_NORMAL);
				}
				setSelection(0);
				// Returning true keeps the list itself from scrolling while the header stretches,
				// and setSelection(0) pins it to the top.
				return true;
			} else if (isAtBottom() && mEnablePullLoad && !mPullLoading
					&& (mFooterPull > 0 || deltaY < 0)) {
				// 底部上拉：累计上拉距离
				mFooterPull = Math.max(0, mFooterPull - (int) (deltaY / OFFSET_RADIO));
				// deltaY is negative when moving up, so subtracting adds to the pull: a 100-pixel
				// push up gives 55, just past 50, which is READY.
				setFooterState(mFooterPull > PULL_LOAD_MORE_DELTA ? STATE_READY : STATE_NORMAL);
			}
			break;
		default:
			// 松手
			mLastY = -1;
			if (getHeaderVisibleHeight() > 0 && !mPullRefreshing) {
				// With a 60-pixel header height, a release at 70 starts a refresh and holds 60
				// open, while a release at 40 collapses the header to 0.
				if (mEnablePullRefresh && getHeaderVisibleHeight() > mHeaderHeight) {
					startRefresh();
				} else {
					setHeaderVisibleHeight(0);
				}
			}
			if (mFooterPull > 0) {
				boolean load = mFooterPull > PULL_LOAD_MORE_DELTA;
				mFooterPull = 0;
				if (load) {
					startLoadMore();
				} else if (!mPullLoading) {
					setFooterState(STATE_NORMAL);
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private boolean isAtBottom() {
		// The adapter returned here includes the header and footer rows, so this is true once the
		// footer row is on screen.
		return getAdapter() != null && getLastVisiblePosition() >= getAdapter().getCount() - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mScrollListener != null) {
			mScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		if (mScrollListener != null) {
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
}
