/*
 * Hosts the scan-history screen: a ViewPager with two SuperAwesomeCardFragment pages under a tab
 * strip, a type filter spinner, and a title bar with a selection mode. The spinner position is
 * kept in mquerytype and pushed to both pages through ChangeData. changeadpater reloads both pages
 * with that same value, so a reload started from a list row keeps the chosen filter. The clear
 * button unchecks records on both pages. isibilityTitle and isGoneTitle swap the title bar between
 * a selection count and the normal titles with back button.
 */
package com.telnono.flashlight.erweima.history;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telnono.flashlight.R;
import com.telnono.flashlight.erweima.view.PagerSlidingTabStrip;

import java.util.ArrayList;

public class HistoryMemoryActivity extends FragmentActivity implements
		View.OnClickListener {

	private ViewPager pager;
	private PagerSlidingTabStrip tabs;
	/**
	 * viewpager
	 */
	private ArrayList<View> pageViews;
	private ImageView btn_back, clearxuanz;
	private Spinner erweimaspinner;
	private ArrayAdapter<String> spinneradapter;
	private static final String[] mtype = { "所有类型", "联系人", "网站链接", "文本信息" };
	private int mquerytype = 0;  //默认数据库所有类型查询
	// MViewPagerAdapter 实例对象
	MViewPagerAdapter mmviewpage;
	private Fragment mf;
	private View instantiatedPage;
	private TextView textviewall;
	private LinearLayout linertitles;
	private SuperAwesomeCardFragment historyPage, collectPage;
	private ImageView imageView1233;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before setContentView; once content is added
		// the request is rejected.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.historymemory);
		init();
		pageViews = new ArrayList<View>();
		// historyPage backs the first tab, 历史记录, and collectPage the second, 我的收藏, following their
		// order in pageViews.
		historyPage = new SuperAwesomeCardFragment(this,0);
		collectPage = new SuperAwesomeCardFragment(this,10);
		pageViews.add(historyPage);
		pageViews.add(collectPage);
		mmviewpage = new MViewPagerAdapter();
		tabs.setShouldExpand(true);
		pager.setAdapter(mmviewpage);

		// Bind the tabs to the ViewPager
		final int px = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
						.getDisplayMetrics());
		// Page gap of 4dp converted to pixels for this screen; at a density of 2.0 that is 8px.
		pager.setPageMargin(px);
		tabs.setViewPager(pager);
		setDATASpinner();
	}

	/**
	 * 初始 对象
	 */
	private void init() {
		imageView1233 = (ImageView) findViewById(R.id.imageView1233);
		linertitles = (LinearLayout) findViewById(R.id.linertitles);
		textviewall = (TextView) findViewById(R.id.textxuanzhong);
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		pager = (ViewPager) findViewById(R.id.pager);
		clearxuanz = (ImageView) findViewById(R.id.clearxuanz);
		btn_back = (ImageView) findViewById(R.id.back);
		erweimaspinner = (Spinner) findViewById(R.id.erweimaspinner);
		btn_back.setOnClickListener(this);
		clearxuanz.setOnClickListener(this);
		int colos = Color.parseColor("#272727");
		tabs.setTextColor(colos);
		int indic = Color.parseColor("#4491c3");
		tabs.setTextSize(18);
		tabs.setIndicatorColor(indic);
	}

	/**
	 * 设置 spinner
	 */
	private void setDATASpinner() {
		spinneradapter = new ArrayAdapter<String>(this,
				R.layout.spinner_item_d, mtype);
		erweimaspinner.setAdapter(spinneradapter);
		spinneradapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The listener is attached only after the initial selection is set.
		erweimaspinner.setSelection(0, true);
		erweimaspinner.setOnItemSelectedListener(new SpinnerSelectedListener());
		erweimaspinner.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.clearxuanz:
			// Clears check boxes on both pages, not only the one on screen.
			historyPage.unselectcheckbox();
			collectPage.unselectcheckbox();
			break;
		}
	}

	/**
	 * Spinner 点击监听处理
	 * 
	 */
	class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// The spinner position doubles as the query type, so it indexes mtype and 0 means all
			// types.
			mquerytype = position;
			historyPage.ChangeData(mquerytype);
			collectPage.ChangeData(mquerytype);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * MViewPagerAdapter
	 * 
	 */
	class MViewPagerAdapter extends PagerAdapter {

		private final String[] TITLES = { "历史记录", "我的收藏" };

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// instantiateItem returns the page view itself as its key, so an identity comparison
			// matches a page to its key.
			return view == obj;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are indexed by page position, so TITLES must stay as long as pageViews.
			return TITLES[position];
		}

		@Override
		public int getItemPosition(Object object) {
			// The base class keeps each page in place on notifyDataSetChanged instead of
			// rebuilding it.
			return super.getItemPosition(object);
		}


		@Override
		public void destroyItem(ViewGroup view, int position, Object object) {
			// Removes the same long-lived view instance that instantiateItem added for this
			// position.
			view.removeView(pageViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			view.addView(pageViews.get(position));
			// Records only the last page the pager created, which need not be the page on screen.
			instantiatedPage = pageViews.get(position);
			return instantiatedPage;
		}
	}
	
	/**
	 * 更改 数据
	 */
	public void changeadpater() {
		// Reuses the current spinner filter, so a reload started from a row's star click keeps the
		// selected type.
		historyPage.ChangeData(mquerytype);	
		collectPage.ChangeData(mquerytype);
	}
	
	public void isibilityTitle(int num){
		clearxuanz.setVisibility(View.VISIBLE);
		imageView1233.setVisibility(View.VISIBLE);
		textviewall.setVisibility(View.VISIBLE);
		// Shows the selection count while the tab titles and back button are hidden; num 3 gives
		// 选中3条记录.
		textviewall.setText("选中"+num+"条记录");
		linertitles.setVisibility(View.GONE);
		btn_back.setVisibility(View.GONE);
	}
	
	public void isGoneTitle(){
		// Reverses isibilityTitle, restoring the tab titles and back button and hiding the
		// selection controls.
		clearxuanz.setVisibility(View.GONE);
		textviewall.setVisibility(View.GONE);
		imageView1233.setVisibility(View.GONE);
		linertitles.setVisibility(View.VISIBLE);
		btn_back.setVisibility(View.VISIBLE);
	}
}
