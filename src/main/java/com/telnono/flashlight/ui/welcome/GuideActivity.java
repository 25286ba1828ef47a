/*
 * Builds the three guide pages once and gives the same view instances to a ViewPager adapter,
 * which only adds them to the container and removes them again; the dot row follows the selected
 * page. initView fills every field that initListener and initData use, so it has to run before
 * either of them.
 */
package com.telnono.flashlight.ui.welcome;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.telnono.flashlight.R;
import com.telnono.flashlight.ui.BaseActivity;
import com.telnono.flashlight.ui.home.MainActivity;

/**
 * First-run guide: three pages with a dot each. The enter button on the last page records that the
 * guide was shown (read by WelcomeActivity) and opens MainActivity, asking it to start the
 * suggested download when the check box is ticked.
 */
public class GuideActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * The last layout here must contain btn_enter and cb_download, because initView looks them up
	 * there; dots holds three views to match these three pages.
	 */
	private static final int[] PAGES = {R.layout.item_guide_pager_1, R.layout.item_guide_pager_2,
			R.layout.item_guide_pager_3};
	private ViewPager pager;
	private ImageView[] dots;
	private View[] pages;
	private View btnEnter;
	private CheckBox cbDownload;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
	}

	@Override
	protected void initView() {
		pager = (ViewPager) findViewById(R.id.pager);
		dots = new ImageView[] {(ImageView) findViewById(R.id.dot_1), (ImageView) findViewById(R.id.dot_2),
				(ImageView) findViewById(R.id.dot_3)};
		LayoutInflater inflater = LayoutInflater.from(this);
		pages = new View[PAGES.length];
		for (int i = 0; i < PAGES.length; i++) {
			// Inflated with no parent because instantiateItem adds the view to the pager; a view
			// can have only one parent, so destroyItem must remove it before it is added again.
			pages[i] = inflater.inflate(PAGES[i], null);
		}
		btnEnter = pages[PAGES.length - 1].findViewById(R.id.btn_enter);
		cbDownload = (CheckBox) pages[PAGES.length - 1].findViewById(R.id.cb_download);
	}

	@Override
	protected void initListener() {
		btnEnter.setOnClickListener(this);
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showDot(position);
			}
		});
	}

	@Override
	protected void initData() {
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// The page views themselves serve as the adapter's keys, since instantiateItem
				// returns the very view it added.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pages[position]);
				return pages[position];
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// The listener fires only on a page change, so the first dot is lit here.
		showDot(0);
	}

	private void showDot(int position) {
		for (int i = 0; i < dots.length; i++) {
			// For example, position 1 lights dot_2 and dims the other two.
			dots[i].setImageResource(i == position ? R.drawable.guide_dot_current : R.drawable.guide_dot_other);
		}
	}

	@Override
	public void onClick(View v) {
		SharedPreferences sp = getSharedPreferences("kuaijie", MODE_PRIVATE);
		// commit writes the flag to storage before finish runs.
		sp.edit().putBoolean("has_show_guide", true).commit();
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("GuideDownload", cbDownload.isChecked());
		startActivity(intent);
		// Closing the guide keeps Back in MainActivity from returning to it.
		finish();
	}

	@Override
	protected void clearMemory() {
	}
}
