/*
 * Pages a list of Recommend entries for a ViewPager. The constructor keeps only entries whose
 * class name is 发现 and splits them into pages of a size that depends on screen width.
 * instantiateItem builds a ViewPagerItemView for each page on first request and reuses it
 * afterwards.
 */
package com.telnono.flashlight.ui.find;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.telnono.flashlight.model.Recommend;
import com.telnono.flashlight.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FindPagerAdapter extends PagerAdapter
{
	private int PAGER_CONTENT_SIZE = 12;
	public int page = 0;

	private Context mContext;

	private HashMap<Integer, ViewPagerItemView> mHashMap;

	private HashMap<Integer, List<Recommend>> pagerData;

	public FindPagerAdapter(Context context, final List<Recommend> recommends)
	{
		mContext = context;
		// The page size is 16 on screens up to 480 px wide and 20 otherwise, so the starting value
		// 12 is always replaced.
		if(Utils.getScreenWidth(context.getResources())<=480){
			PAGER_CONTENT_SIZE = 16;
		}else if(Utils.getScreenWidth(context.getResources())>480&&Utils.getScreenWidth(context.getResources())<=720){
			PAGER_CONTENT_SIZE = 20;
		}else if(Utils.getScreenWidth(context.getResources())>720){
			PAGER_CONTENT_SIZE=20;
		}
		mHashMap = new HashMap<Integer, ViewPagerItemView>();
		pagerData = new HashMap<Integer, List<Recommend>>();

		List<Recommend> recommend_show=new ArrayList<Recommend>();
		List<Recommend> recommend_barnner=new ArrayList<Recommend>();
		List<Recommend> models = null;
		if (recommends != null && !recommends.isEmpty())
		{
			
			int recommendSize = recommends.size();
			for (int i = 0; i < recommendSize; i++)
			{
				if(recommends.get(i).appclassname.equals("发现"))
					recommend_show.add(recommends.get(i));
				else
					recommend_barnner.add(recommends.get(i));
			}
			// Split the shown items into pages of PAGER_CONTENT_SIZE
			for (int i = 0; i < recommend_show.size(); i++)
			{
				// A new list starts at every multiple of the page size: 45 entries at 20 per page
				// give pages 0, 1 and 2 holding 20, 20 and 5, and page ends at 3. If no entry
				// matches, page stays 0 and the pager is empty.
				if (i % PAGER_CONTENT_SIZE == 0)
				{
					models = new ArrayList<Recommend>();
					pagerData.put(page++, models);
				}

				models.add(recommend_show.get(i));
			} 
		}
		else
		{
			// A null or empty input still yields one empty page.
			models = new ArrayList<Recommend>();
			page = 1;
			pagerData.put(0, models);
		}
	}

	public void destroyItem(View container, int position, Object object)
	{

	}

	public void finishUpdate(View view)
	{

	}

	public int getCount()
	{

		return page;
	}

	public Object instantiateItem(View container, int position)
	{
		ViewPagerItemView itemView = null;

		// Each position's view is created and added to the container only once; destroyItem leaves
		// it in place, so a cached view is returned as is.
		if (mHashMap.containsKey(position))
		{
			itemView = mHashMap.get(position);
		}
		else
		{
			itemView = new ViewPagerItemView(mContext);
			itemView.setData(pagerData.get(position));
			mHashMap.put(position, itemView);
			((ViewPager) container).addView(itemView);
		}

		return itemView;
	}

	public boolean isViewFromObject(View view, Object object)
	{
		return view == object;
	}

	public void restoreState(Parcelable state, ClassLoader loader)
	{
	}

	public Parcelable saveState()
	{
		return null;
	}

	public void startUpdate(View view)
	{

	}

}
