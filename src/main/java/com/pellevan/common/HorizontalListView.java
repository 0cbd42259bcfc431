/*
 * Lays out one child view per adapter item side by side and scrolls them horizontally. A
 * GestureDetector drives all touch handling: drags move the scroll position directly, flings hand
 * it to an OverScroller that computeScroll steps each frame, and taps map to the child under the
 * finger. Layout rebuilds every child only when the adapter reported a change, records the total
 * content width that bounds all scrolling, and then brings a pending selection into view. Scroll
 * positions are always clamped to the range 0..content width minus view width.
 */
package com.pellevan.common;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

/**
 * A horizontal strip of the adapter's views, laid out left to right and scrolled by a drag or a
 * fling. A tap on an item clicks it and makes it the selected item.
 */
public class HorizontalListView extends AdapterView<ListAdapter>
{
	protected ListAdapter mAdapter;
	/**
	 * Serves both as the adapter position and as the child index, because layout creates one child
	 * for every item in order.
	 */
	private int mSelectedPosition = 0;
	/**
	 * Starts true so the first layout builds the children; the observer and setAdapter set it
	 * again to force a rebuild.
	 */
	private boolean mDataChanged = true;
	/**
	 * Set by setSelection and cleared by the next layout once a selected child exists, so the item
	 * is scrolled into view only after the children have positions.
	 */
	private boolean mScrollToSelection = false;
	/**
	 * Sum of all child widths plus left and right padding, written on each rebuild; maxScroll
	 * derives the scroll limit from it.
	 */
	private int mContentWidth = 0;
	private final OverScroller mScroller;
	private final GestureDetector mGesture;

	/**
	 * Any change or invalidation of the adapter's data marks the children stale and asks for a new
	 * layout, which rebuilds them.
	 */
	private final DataSetObserver mObserver = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			mDataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated()
		{
			onChanged();
		}
	};

	public HorizontalListView(Context context)
	{
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mScroller = new OverScroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				// Touching the strip stops a running fling at once. Returning true makes the
				// detector keep following the gesture, so the scroll, fling and tap callbacks can
				// fire.
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				// distanceX is positive when the finger moves left, so adding it moves the content
				// along with the finger; scrollTo clamps the result.
				scrollTo(getScrollX() + (int) distanceX, 0);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				// Negating the velocity turns a leftward swipe into increasing scroll. The fling
				// is bounded to 0..maxScroll horizontally with no vertical travel.
				mScroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, maxScroll(), 0, 0);
				// Schedules a redraw, whose computeScroll call starts stepping the fling.
				postInvalidateOnAnimation();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				// Converts the tap into content coordinates. A tap at x 30 with the strip scrolled
				// by 100 lands at 130, which falls inside the second of several 80-wide items,
				// whose span is 80..160.
				int x = (int) e.getX() + getScrollX();
				for (int i = 0; i < getChildCount(); i++)
				{
					View child = getChildAt(i);
					if (x >= child.getLeft() && x < child.getRight())
					{
						// The child index is also the adapter position here, because every item
						// has exactly one child.
						long id = mAdapter.getItemId(i);
						performItemClick(child, i, id);
						// A tap both clicks and selects; the selection listener is called here,
						// unlike in setSelection.
						mSelectedPosition = i;
						if (getOnItemSelectedListener() != null)
							getOnItemSelectedListener().onItemSelected(HorizontalListView.this, child, i, id);
						return true;
					}
				}
				return false;
			}
		});
		// Taps in quick succession are separate taps, not a double tap.
		mGesture.setOnDoubleTapListener(null);
	}

	@Override
	public ListAdapter getAdapter()
	{
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter)
	{
		// Detaching the observer from the old adapter stops its later changes from triggering
		// layouts of this view.
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (mAdapter != null)
			mAdapter.registerDataSetObserver(mObserver);
		// A new adapter starts scrolled to its beginning and forces a full rebuild through the
		// observer.
		scrollTo(0, 0);
		mObserver.onChanged();
	}

	@Override
	public int getCount()
	{
		return mAdapter == null ? 0 : mAdapter.getCount();
	}

	@Override
	public int getSelectedItemPosition()
	{
		return mSelectedPosition;
	}

	@Override
	public View getSelectedView()
	{
		// Returns null when the selected position has no child, for example before the first
		// layout or past the last item.
		return getChildAt(mSelectedPosition);
	}

	/**
	 * Selects the item and brings it into view. The OnItemSelectedListener is not called.
	 */
	@Override
	public void setSelection(int position)
	{
		mSelectedPosition = position;
		mScrollToSelection = true;
		requestLayout();
	}

	public void setSelection(int position, boolean animate)
	{
		setSelection(position);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// The height available to children once vertical padding is removed; every child is
		// measured to exactly this height.
		int height = bottom - top - getPaddingTop() - getPaddingBottom();
		if (mDataChanged)
		{
			mDataChanged = false;
			// Every child is recreated from the adapter with no convertView, so a rebuild costs
			// one getView call per item.
			removeAllViewsInLayout();
			int x = getPaddingLeft();
			for (int i = 0; i < getCount(); i++)
			{
				View child = mAdapter.getView(i, null, this);
				ViewGroup.LayoutParams lp = child.getLayoutParams();
				if (lp == null)
					lp = generateDefaultLayoutParams();
				addViewInLayout(child, -1, lp, true);
				// A positive width in the child's layout params is used exactly. WRAP_CONTENT or
				// MATCH_PARENT, which are negative, lets the child measure at its natural width.
				int widthSpec = lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
						: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				child.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + height);
				x += child.getMeasuredWidth();
			}
			mContentWidth = x + getPaddingRight();
			// The content may have shrunk, so the current scroll position is pushed back through
			// the clamp.
			scrollTo(getScrollX(), 0);
		}
		View selected = getSelectedView();
		// Scrolls only as far as needed. If the item starts left of the viewport, its left edge is
		// aligned with the view's left edge; if it ends past the right side, its right edge is
		// aligned with the view's right edge. For example, an item spanning 80..160 in a 100-wide
		// view at scroll 0 moves the scroll to 60.
		if (mScrollToSelection && selected != null)
		{
			mScrollToSelection = false;
			if (selected.getLeft() < getScrollX())
				scrollTo(selected.getLeft(), 0);
			else if (selected.getRight() > getScrollX() + getWidth())
				scrollTo(selected.getRight() - getWidth(), 0);
		}
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams()
	{
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	private int maxScroll()
	{
		// For example, content 1920 wide in a 480-wide view allows scrolling up to 1440; content
		// narrower than the view gives 0, so it cannot scroll.
		return Math.max(0, mContentWidth - getWidth());
	}

	@Override
	public void scrollTo(int x, int y)
	{
		// Every scroll path passes through here, including drags, flings, layout and setAdapter,
		// so x always stays within 0..maxScroll and y is forced to 0.
		super.scrollTo(Math.max(0, Math.min(x, maxScroll())), 0);
	}

	@Override
	public void computeScroll()
	{
		// Advances a running fling one frame at a time, re-posting itself until the scroller
		// reports that it has finished.
		if (mScroller.computeScrollOffset())
		{
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidateOnAnimation();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Every touch goes to the gesture detector, whose callbacks above perform all scrolling
		// and tapping.
		return mGesture.onTouchEvent(event);
	}
}
