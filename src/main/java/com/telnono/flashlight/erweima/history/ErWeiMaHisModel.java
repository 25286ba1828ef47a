package com.telnono.flashlight.erweima.history;

import com.telnono.flashlight.erweima.model.ErWeiMaModel;

import java.util.ArrayList;
import java.util.List;

/**
 * One month group of the history list: item 0 is the group key (year and month, "yyyyMM"), the
 * items after it are the group's records.
 */
public class ErWeiMaHisModel {

	private String mGroup;
	private List<ErWeiMaModel> mList = new ArrayList<ErWeiMaModel>();

	public ErWeiMaHisModel(String group) {
		mGroup = group;
	}

	public void addItem(ErWeiMaModel item) {
		mList.add(item);
	}

	public List<ErWeiMaModel> getList() {
		return mList;
	}

	/**
	 * The records plus one header row.
	 */
	public int getItemCount() {
		return mList.size() + 1;
	}

	public Object getItem(int position) {
		if (position == 0) {
			return mGroup;
		}
		return mList.get(position - 1);
	}

}
