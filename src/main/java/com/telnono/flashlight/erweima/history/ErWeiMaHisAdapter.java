/*
 * Flattens a list of ErWeiMaHisModel groups into one ListView sequence. Each group's first entry
 * is a header row and the rest are ErWeiMaModel records. Position lookups walk the groups, summing
 * their item counts. Record rows carry a collect star and a check box whose listeners write back
 * into the shared models. The star persists its state through the DAO and asks
 * HistoryMemoryActivity to reload. The check box changes the fragment's bottom view and redraws
 * the list.
 */
package com.telnono.flashlight.erweima.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnono.flashlight.R;
import com.telnono.flashlight.erweima.model.ErWeiMaModel;
import com.telnono.flashlight.util.ObjectFactory;

import java.util.ArrayList;

public class ErWeiMaHisAdapter extends BaseAdapter {

	private ArrayList<ErWeiMaHisModel> mListData;
	private LayoutInflater mInflater;
	private boolean isshowbottom = false;  //控制底部视图 隐藏或显示

	// 列表项类型
	private static final int TYPE_CATEGORY_ITEM = 0;
	private static final int TYPE_ITEM = 1;

	private Context mcontext;
	/**
	 * Owning page whose bottom view is updated whenever any record's check box changes.
	 */
	private SuperAwesomeCardFragment msuper;

	public ErWeiMaHisAdapter(Context context, ArrayList<ErWeiMaHisModel> pData,SuperAwesomeCardFragment msuper) {
		this.mListData = pData;
		mInflater = LayoutInflater.from(context);
		mcontext = context;
		this.msuper = msuper;
	}

	@Override
	public int getCount() {
		// Total rows is the sum of each group's item count, header entry included; with null data
		// the list is empty.
		int count = 0;
		if (mListData != null) {
			for (ErWeiMaHisModel category : mListData) {
				count += category.getItemCount();
			}
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		int categroyFirstIndex = 0;
		// Walks the groups, subtracting the rows already passed. For example, with group sizes 3
		// and 2, position 4 gives index 1 in the second group. A position beyond the last row,
		// including one equal to getCount(), falls through to null.
		if (mListData != null && position >= 0 && position <= getCount()) {
			for (ErWeiMaHisModel category : mListData) {
				int size = category.getItemCount();
				int categoryIndex = position - categroyFirstIndex;
				if (categoryIndex < size) {
					return category.getItem(categoryIndex);
				}
				categroyFirstIndex += size;
			}
		}
		return null;
	}

	/**
	 * Scratch value overwritten by every getItemViewType call; it keeps only the last offset
	 * computed.
	 */
	private int categoryIndex;

	@Override
	public int getItemViewType(int position) {
		int categroyFirstIndex = 0;
		int itemType = TYPE_ITEM;
		// A row is a header only when its position lands exactly on a group's first index. With
		// group sizes 3 and 2, positions 0 and 3 are headers and all others are records.
		if (mListData != null && position >= 0 && position <= getCount()) {
			for (ErWeiMaHisModel category : mListData) {
				int size = category.getItemCount();
				categoryIndex = position - categroyFirstIndex;
				if (categoryIndex == 0) {
					return TYPE_CATEGORY_ITEM;
				}
				categroyFirstIndex += size;
			}
		}
		return itemType;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types keep ListView from handing a header view to a record row, which matters
		// because header views carry no ViewHolder tag.
		return 2;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int itemType = getItemViewType(position);
		ViewHolder viewh = null;
		switch (itemType) {
		case TYPE_CATEGORY_ITEM:
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.erweima_item_header,
						null);
			}
			TextView headView = (TextView) convertView.findViewById(R.id.header);
			String itemValue = (String) getItem(position);
			// The header entry is a String whose first four characters are shown as the year and
			// the remainder as the month.
			String year = itemValue.substring(0, 4);
			String month = itemValue.substring(4, itemValue.length());
			headView.setText(year + "年" + month + "月");
			break;
		case TYPE_ITEM:
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.erweima_his_item,
						null);
				viewh = new ViewHolder();
				viewh.content = (TextView) convertView.findViewById(R.id.textViewcontent);
				viewh.type = (TextView) convertView.findViewById(R.id.textViewtype);
				viewh.checkbox = (CheckBox) convertView.findViewById(R.id.ewmcheckBox);
				viewh.collect = (ImageView) convertView.findViewById(R.id.imageViewcollect);
				convertView.setTag(viewh);
			} else {
				viewh = (ViewHolder) convertView.getTag();
			}
			// Listeners are replaced on every bind because recycled rows move between positions;
			// each one captures the current position and holder.
			viewh.collect.setOnClickListener(new onclickcollect(position, viewh));
			viewh.checkbox.setOnCheckedChangeListener(new oncheckboxchangelister(position, viewh));
			ErWeiMaModel ewmm = (ErWeiMaModel) getItem(position);
			viewh.content.setText(ewmm.getContent());
			viewh.type.setText(ewmm.getType());
			if (ewmm.getIscollect() == 1) {
				viewh.collect.setImageResource(R.drawable.ic_star_on);
			} else {
				viewh.collect.setImageResource(R.drawable.ic_star_off);
			}
			if (ewmm.getIscheckbox() == 1) {
				viewh.checkbox.setChecked(true);
			} else {
				viewh.checkbox.setChecked(false);
			}
			break;
		}
		return convertView;
	}

	/**
	 * Returning false makes ListView consult isEnabled, which turns off header rows so they ignore
	 * clicks and selection.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		int itemViewType = getItemViewType(position);
		return itemViewType != TYPE_CATEGORY_ITEM;
	}

	/**
	 * Caches a record row's child views in the row's tag so recycled rows skip the findViewById
	 * lookups.
	 */
	public class ViewHolder {
		private TextView type,content;
		private ImageView collect;
		private CheckBox checkbox;
	}

	/**
	 * 历史记录 checkbox 监听
	 * 
	 */
	private class oncheckboxchangelister implements CompoundButton.OnCheckedChangeListener {

		private int cpostion;
		private ViewHolder vh;

		public oncheckboxchangelister(int pos, ViewHolder v) {
			cpostion = pos;
			vh = v;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			// The new state goes into the model first so the scan below already counts it.
			ErWeiMaModel ewmm = (ErWeiMaModel) getItem(cpostion);
			if (isChecked) {
				ewmm.setIscheckbox(1);
			} else {
				ewmm.setIscheckbox(0);
			}
			// Scans the records group by group and stops at the first checked one. Any checked
			// record anywhere leaves isshowbottom true and shows the bottom view.
			for (int i = 0; i < mListData.size(); i++) {
				ErWeiMaHisModel e = mListData.get(i);
				for (int j = 0; j < e.getList().size(); j++) {
					ErWeiMaModel eww = e.getList().get(j);
					if (eww.getIscheckbox() == 1) {
						isshowbottom = true;
						break;
					}
					isshowbottom = false;
				}
				if (isshowbottom) {
					break;
				}
			}
			if (isshowbottom) {
				msuper.setBottomViewVisibility(View.VISIBLE);
			} else {
				msuper.setBottomViewVisibility(1);
			}
			// Redraws all rows so each check box rebinds from the updated models.
			notifyDataSetChanged();
		}
	}

	/**
	 * 收藏的 图片点击监听
	 *
	 */
	private class onclickcollect implements View.OnClickListener {
		int posnum = 0;
		ViewHolder viewh;

		public onclickcollect(int p, ViewHolder v) {
			posnum = p;
			viewh = v;
		}

		@Override
		public void onClick(View v) {
			// Toggles the stored flag between 1 and 0 and swaps the star icon at once, so the row
			// reflects the click without a redraw. It then saves the flag by record id and has the
			// hosting activity reload both pages. That cast requires mcontext to be a
			// HistoryMemoryActivity.
			ErWeiMaModel ewmm = (ErWeiMaModel) getItem(posnum);
			int is_collect ;
			if (ewmm.getIscollect() == 1) {
				is_collect = 0;
				ewmm.setIscollect(is_collect);
				viewh.collect.setImageResource(R.drawable.ic_star_off);
			} else {
				is_collect = 1;
				ewmm.setIscollect(is_collect);
				viewh.collect.setImageResource(R.drawable.ic_star_on);
			}
			// 更新收藏状态
			ObjectFactory.getInstance().getTorchDAO(mcontext).updatecollect(is_collect, ewmm.getId());
			((HistoryMemoryActivity) mcontext).changeadpater();
		}
	}

}
