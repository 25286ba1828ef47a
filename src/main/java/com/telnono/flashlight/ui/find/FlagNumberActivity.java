/*
 * Lists a set of phone numbers in an expandable list where each number row opens a single child
 * row, and that child's flag button opens FlagNumberDialog for the number; the label chosen there
 * is shown back in a toast. initView must run before initData and initListener, because both use
 * the list view it looks up. The adapter reads the same list object that initData builds, and the
 * expand listener keeps at most one group open by remembering the last expanded position.
 */
package com.telnono.flashlight.ui.find;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnono.flashlight.R;
import com.telnono.flashlight.ui.ShareTitleActivity;

import java.util.ArrayList;
import java.util.List;

public class FlagNumberActivity extends ShareTitleActivity {
	
	private ExpandableListView mExpandableListView;
	private FlagNumberDialog mFlagDialog;
	/**
	 * Built once in initData and bound to the list view there; its group list is the local list
	 * from initData.
	 */
	private ExpandableAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initView, or findViewById cannot find the list view.
		setContentView(R.layout.activity_flag_number);
	}

	@Override
	protected void initView() {
		mExpandableListView = (ExpandableListView) findViewById(R.id.expandableListView);
	}

	@Override
	protected void initData() {
		//设置标题栏
		setTitleBackground(R.drawable.ic_find_title_bg);
		setTitleBackBtn(R.drawable.button_back_bg);
		setTitleName("号码标记");
		setTitleNameColor(getResources().getColor(R.color.find_title));
		
		// Each string becomes one group row, in this order; group position n maps to the nth
		// entry.
		List<String> list = new ArrayList<String>();
		list.add("13000000000");
		list.add("13000000001");
		list.add("13000000002");
		list.add("13000000003");
		list.add("13000000004");
		list.add("13000000005");
		list.add("13000000006");
		list.add("13000000007");
		list.add("13000000008");
		list.add("13000000009");
		
		mAdapter = new ExpandableAdapter(FlagNumberActivity.this, list);
		mExpandableListView.setAdapter(mAdapter);
	}

	@Override
	protected void initListener() {
		// 同一时间只展开一个分组
		mExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			// Position of the last expanded group, with -1 meaning none yet. For example,
			// expanding group 2 and then group 5 collapses 2 and stores 5. Collapsing a group by
			// hand does not reset it, and expanding the same group again collapses nothing.
			int lastItem=-1;
			@Override
			public void onGroupExpand(int groupPosition) {
				if (lastItem >= 0 && lastItem != groupPosition) {
					mExpandableListView.collapseGroup(lastItem);
				}
				lastItem = groupPosition;
			}
		});
		
	}

	@Override
	protected void clearMemory() {
		
	}
	
	/**
	 * Each call builds a new dialog and replaces the previous reference. number is final so that
	 * the callback can name it in the toast.
	 */
	private void showFlagNumberDialog(final String number) {
		mFlagDialog = new FlagNumberDialog(FlagNumberActivity.this,R.style.Theme_dialog, new FlagNumberDialog.OnFlagListener() {
			
			@Override
			public void onFlag(String flagType) {
				Toast.makeText(FlagNumberActivity.this, number+"被标记为"+flagType, Toast.LENGTH_SHORT).show();
			}
		},number);
		mFlagDialog.show();
	}
	
	/**
	 * Gives one group per string in groupList and exactly one child per group. Child rows carry no
	 * data of their own and read everything from their group position.
	 */
	public class ExpandableAdapter extends BaseExpandableListAdapter {
		private Context context;
		private List<String> groupList;
		
		public ExpandableAdapter(Context context,List<String > groupList) {
			this.context = context;
			this.groupList = groupList;
		}

		@Override
		public int getGroupCount() {
			return groupList.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupList.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// No child object exists; getChildView works only from groupPosition.
			return null;
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids are plain positions, so they stay stable only while groupList keeps its order.
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			GroupHolder holder;
			// A recycled view carries the holder stored by setTag at the end of this method. A new
			// view gets its holder built here.
			if (convertView != null) {
				holder = (GroupHolder) convertView.getTag();
			} else {
				holder = new GroupHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.flag_number_group, null);
				holder.tv_number = (TextView) convertView.findViewById(R.id.tv_number);
				holder.tv_flagCount = (TextView) convertView.findViewById(R.id.tv_flagCount);
				holder.tv_flagType = (TextView) convertView.findViewById(R.id.tv_flagType);
				holder.tv_location = (TextView) convertView.findViewById(R.id.tv_location);
			}
			
			// The background is set on every bind, because a recycled view may still carry the
			// colour of its previous expanded state.
			if (isExpanded) {
				convertView.setBackgroundColor(Color.parseColor("#ececec"));
			} else {
				convertView.setBackgroundColor(Color.parseColor("#ffffff"));
			}
			
			// Only the number text is set; the other three holder fields are looked up but not
			// filled here.
			holder.tv_number.setText(groupList.get(groupPosition));
			
			
			convertView.setTag(holder);
			return convertView;
		}

		@Override
		public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			ChildHolder holder;
			if (convertView != null) {
				holder = (ChildHolder) convertView.getTag();
			} else {
				holder = new ChildHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.flag_number_child, null);
				holder.tv_dataSrc = (TextView) convertView.findViewById(R.id.tv_dataSrc);
				holder.tv_flag = (TextView) convertView.findViewById(R.id.tv_flag);
			}
			
			// The listener is set again on every bind, so a recycled child view opens the dialog
			// for its current group rather than its old one.
			holder.tv_flag.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showFlagNumberDialog(groupList.get(groupPosition));
				}
			});
			
			
			convertView.setTag(holder);
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		class GroupHolder {
			TextView tv_number;
			TextView tv_flagCount;
			TextView tv_flagType;
			TextView tv_location;
		}
		
		class ChildHolder {
			TextView tv_dataSrc;
			TextView tv_flag;
		}
	}

}
