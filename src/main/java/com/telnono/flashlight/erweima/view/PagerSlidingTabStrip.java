/*
 * The constructor builds the horizontal tab container and reads styled attributes over dp
 * defaults. setViewPager must come first: it hooks PageListener onto the pager and builds one
 * TextView tab per adapter page. PageListener writes currentPosition and currentPositionOffset and
 * scrolls the strip; onDraw reads them to draw the indicator between the current and the next tab.
 * The setters re-style or redraw the existing tabs.
 */
package com.telnono.flashlight.erweima.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnono.flashlight.R;

/**
 * A row of tabs over a ViewPager: one tab per page title, a tap selects its page, and the
 * indicator line under the tabs follows the page as it scrolls.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	private LinearLayout tabsContainer;
	private ViewPager pager;

	/**
	 * Number of tabs built by notifyDataSetChanged; 0 before setViewPager, which makes drawing and
	 * scrolling do nothing.
	 */
	private int tabCount;
	private int currentPosition = 0;
	/**
	 * Fraction from 0 up to 1 of the way from currentPosition to the next page, as reported by
	 * onPageScrolled.
	 */
	private float currentPositionOffset = 0f;

	private Paint rectPaint;
	private Paint dividerPaint;

	private int indicatorColor = 0xFF666666;
	private int underlineColor = 0x1A000000;
	private int dividerColor = 0x1A000000;
	private int indicatorHeight;
	private int underlineHeight;
	private int dividerPadding;
	private int tabPadding;
	/**
	 * Pixels kept to the left of the target tab when scrolling, so part of the tab before it stays
	 * visible.
	 */
	private int scrollOffset;
	private int tabBackgroundResId = 0;
	private boolean shouldExpand = false;
	private boolean textAllCaps = false;

	private int tabTextSize = 12;
	private int tabTextColor = 0xFF666666;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Fill-viewport stretches the container to the full width when the tabs are narrower,
		// which shouldExpand's weights need.
		setFillViewport(true);
		// Without this the scroll view skips onDraw, and no indicator, underline or divider would
		// appear.
		setWillNotDraw(false);

		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		addView(tabsContainer);

		// dp defaults, used unless the layout's attributes below override them.
		indicatorHeight = dp(3);
		underlineHeight = dp(1);
		dividerPadding = dp(12);
		tabPadding = dp(24);
		scrollOffset = dp(52);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PagerSlidingTabStrip);
		indicatorColor = a.getColor(R.styleable.PagerSlidingTabStrip_pstsIndicatorColor, indicatorColor);
		underlineColor = a.getColor(R.styleable.PagerSlidingTabStrip_pstsUnderlineColor, underlineColor);
		dividerColor = a.getColor(R.styleable.PagerSlidingTabStrip_pstsDividerColor, dividerColor);
		indicatorHeight = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsIndicatorHeight, indicatorHeight);
		underlineHeight = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsUnderlineHeight, underlineHeight);
		dividerPadding = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsDividerPadding, dividerPadding);
		tabPadding = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsTabPaddingLeftRight, tabPadding);
		scrollOffset = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsScrollOffset, scrollOffset);
		tabBackgroundResId = a.getResourceId(R.styleable.PagerSlidingTabStrip_pstsTabBackground, tabBackgroundResId);
		shouldExpand = a.getBoolean(R.styleable.PagerSlidingTabStrip_pstsShouldExpand, shouldExpand);
		textAllCaps = a.getBoolean(R.styleable.PagerSlidingTabStrip_pstsTextAllCaps, textAllCaps);
		// The TypedArray must be recycled once all attributes have been read.
		a.recycle();

		rectPaint = new Paint();
		rectPaint.setAntiAlias(true);
		rectPaint.setStyle(Paint.Style.FILL);
		dividerPaint = new Paint();
		dividerPaint.setAntiAlias(true);
		dividerPaint.setStrokeWidth(dp(1));
	}

	/**
	 * Converts dp to pixels and truncates. At density 1.5, dp(3) gives 4.5, which becomes 4.
	 */
	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		if (pager.getAdapter() == null) {
			// Tabs are built from the adapter, so a pager without one is rejected before any
			// listener is set.
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		// setOnPageChangeListener replaces any listener already set on the pager.
		pager.setOnPageChangeListener(new PageListener());
		notifyDataSetChanged();
	}

	/**
	 * Rebuilds the tabs from the adapter's page titles.
	 */
	public void notifyDataSetChanged() {
		// Clearing first makes repeated calls rebuild the tabs rather than append to them.
		tabsContainer.removeAllViews();
		tabCount = pager.getAdapter().getCount();
		for (int i = 0; i < tabCount; i++) {
			CharSequence title = pager.getAdapter().getPageTitle(i);
			addTab(i, title == null ? "" : title.toString());
		}
		currentPosition = pager.getCurrentItem();
		// Styles are applied only after all tabs exist, since updateTabStyles walks tabCount
		// children.
		updateTabStyles();
	}

	private void addTab(final int position, String title) {
		TextView tab = new TextView(getContext());
		tab.setText(title);
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine();
		tab.setFocusable(true);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The final position is captured per tab, so each tab selects its own page.
				pager.setCurrentItem(position);
			}
		});
		tabsContainer.addView(tab, position);
	}

	private void updateTabStyles() {
		for (int i = 0; i < tabCount; i++) {
			TextView tab = (TextView) tabsContainer.getChildAt(i);
			// With shouldExpand, width 0 and weight 1 give every tab an equal share of the width;
			// otherwise each tab wraps its text.
			tab.setLayoutParams(shouldExpand
					? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
					: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			tab.setPadding(tabPadding, 0, tabPadding, 0);
			// 0 means no background resource was set.
			if (tabBackgroundResId != 0) {
				tab.setBackgroundResource(tabBackgroundResId);
			}
			// TextView.setTextSize(float) takes sp.
			tab.setTextSize(tabTextSize);
			tab.setTextColor(tabTextColor);
			tab.setAllCaps(textAllCaps);
		}
	}

	private void scrollToChild(int position, int offset) {
		if (tabCount == 0) {
			return;
		}
		// Example: with a tab left of 300, an offset of 40 and a scrollOffset of 52, the strip
		// scrolls to 288. The first tab at offset 0 scrolls to its left edge with no subtraction.
		int newScrollX = tabsContainer.getChildAt(position).getLeft() + offset;
		if (position > 0 || offset > 0) {
			newScrollX -= scrollOffset;
		}
		scrollTo(newScrollX, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isInEditMode() || tabCount == 0) {
			return;
		}
		final int height = getHeight();

		// The indicator runs under the current tab, moved towards the next by the scroll offset.
		rectPaint.setColor(indicatorColor);
		View currentTab = tabsContainer.getChildAt(currentPosition);
		float lineLeft = currentTab.getLeft();
		float lineRight = currentTab.getRight();
		// Example: current tab 0..100, next tab 100..220, offset 0.5 gives an indicator from 50 to
		// 160. The last tab has no next tab, so it is skipped.
		if (currentPositionOffset > 0f && currentPosition < tabCount - 1) {
			View nextTab = tabsContainer.getChildAt(currentPosition + 1);
			lineLeft += currentPositionOffset * (nextTab.getLeft() - lineLeft);
			lineRight += currentPositionOffset * (nextTab.getRight() - lineRight);
		}
		canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, rectPaint);

		rectPaint.setColor(underlineColor);
		// The underline spans the whole container, not only the visible part.
		canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, rectPaint);

		dividerPaint.setColor(dividerColor);
		// tabCount - 1 dividers, one at the right edge of each tab except the last.
		for (int i = 0; i < tabCount - 1; i++) {
			View tab = tabsContainer.getChildAt(i);
			canvas.drawLine(tab.getRight(), dividerPadding, tab.getRight(), height - dividerPadding, dividerPaint);
		}
	}

	private class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			currentPosition = position;
			currentPositionOffset = positionOffset;
			// The page offset is turned into pixels of the current tab's width, so the strip
			// scrolls along with the swipe.
			scrollToChild(position, (int) (positionOffset * tabsContainer.getChildAt(position).getWidth()));
			invalidate();
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				// Once the swipe settles, the strip snaps to the selected page with no offset.
				scrollToChild(pager.getCurrentItem(), 0);
			}
		}

		@Override
		public void onPageSelected(int position) {
			currentPosition = position;
			currentPositionOffset = 0f;
			// Only a redraw is needed, because the indicator is painted rather than being a view.
			invalidate();
		}
	}

	public void setShouldExpand(boolean shouldExpand) {
		this.shouldExpand = shouldExpand;
		// Before setViewPager, tabCount is 0, so only the value is kept and it takes effect when
		// the tabs are built.
		updateTabStyles();
	}

	public void setTextColor(int textColor) {
		this.tabTextColor = textColor;
		updateTabStyles();
	}

	/**
	 * Text size of the tab titles in sp.
	 */
	public void setTextSize(int textSizeSp) {
		this.tabTextSize = textSizeSp;
		updateTabStyles();
	}

	public void setIndicatorColor(int indicatorColor) {
		this.indicatorColor = indicatorColor;
		// The indicator color is read only in onDraw, so a redraw is enough.
		invalidate();
	}

}
