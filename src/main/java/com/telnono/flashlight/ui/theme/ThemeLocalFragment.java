/*
 * Shows the locally stored skins in a grid, with the default skin always at position 0, and
 * handles switching and multi-select deletion. Its state is static: adapter, mStatus (each skin's
 * normal status), mDelSkins (skins marked for deletion), context and preferences. The static
 * handler and static methods called from other classes therefore act on the fragment created most
 * recently, and need onActivityCreated to have run. In delete mode clicks toggle marks and report
 * to ThemeActivity's handler with 3 or 4; otherwise a click applies the skin, and a long click
 * enters delete mode with 2.
 */
package com.telnono.flashlight.ui.theme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.telnono.flashlight.R;
import com.telnono.flashlight.model.Skin;
import com.telnono.flashlight.util.FileUtil;
import com.telnono.flashlight.util.ObjectFactory;
import com.telnono.flashlight.util.StorageUtils;
import com.telnono.flashlight.util.TorchDAO;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThemeLocalFragment extends BaseThemeFragment {

	
	static LocalThemeGridAdapter adapter;
	protected static ConcreteChangeThemeObservable concreteChangeThemeObservable;
	public static List<Skin> mDelSkins = new ArrayList<Skin>();
	/**
	 * Status of each skin outside delete mode, used to restore the grid when delete mode ends.
	 */
	public static Map<Skin, Integer> mStatus; 
	static Context mContext;
	protected static SharedPreferences spTheme;
	/**
	 * what=1 carries a newly downloaded skin to append to the grid. Any exception, such as when
	 * the adapter has not been built yet, is ignored.
	 */
	public static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if (msg.what == 1){
        		try {
					adapter.addObjects((Skin) (msg.obj));
					mStatus.put((Skin) (msg.obj), ((Skin) (msg.obj)).status);
				}catch (Exception e) {
				}
        		}
        	}
    };

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mContext = getActivity();
		concreteChangeThemeObservable = ObjectFactory.getInstance().getChangeThemeObservable();
		spTheme = mContext.getSharedPreferences("themes", Context.MODE_PRIVATE);
		List<Skin> skins = new ArrayList<Skin>();
		Skin defaultSkin = new Skin();
		mStatus = new HashMap<Skin, Integer>();

		// The default skin shows as used only when currentTheme is 0.
		if (ObjectFactory.getInstance().getConstantUtil().currentTheme == 0){
			defaultSkin.status = BaseItemThemeView.THEME_USED;
		} else {
			defaultSkin.status = BaseItemThemeView.THEME_NOUSED;
		}
    	defaultSkin.name = "默认皮肤";
    	defaultSkin.itemPoistionId = 0;
    	defaultSkin.id = 0;
    	defaultSkin.isDefauleTheme = true;
    	// Keys are Skin objects, so lookups depend on Skin's equals and hashCode.
    	mStatus.put(defaultSkin, defaultSkin.status);
    	skins.add(defaultSkin);
    	
        existSkins(skins);
        adapter = new LocalThemeGridAdapter(getActivity(),skins);
        mGridView.setAdapter(adapter);
        adapter.setGridview(mGridView);
    }

	/**
	 * Appends stored skins to the list after the default skin and numbers them from 1.
	 */
	public void existSkins(List<Skin> list){
		TorchDAO dao = new TorchDAO(getActivity().getApplicationContext());
    	List<Skin> storedSkins = dao.querySKin();
    	if(storedSkins != null){
    		int i = 1;
    		int size=storedSkins.size();
			int currentTheme = ObjectFactory.getInstance().getConstantUtil().currentTheme;
    		for(int j=0; j<size; j++){
    			Skin skin = storedSkins.get(j);
    			File skinFile = new File(skin.url);
    			// A skin whose file is gone is skipped unless it is the current theme. For
    			// example, with stored ids 5 (file missing, not current), 7 and 9, skin 7 gets
    			// position 1 and skin 9 gets position 2.
    			if(!skinFile.exists() && currentTheme != skin.id){
    				continue;
    			}else{
    				skin.itemPoistionId = i++;
    				// The currentTheme != 0 test keeps a stored skin from being marked used while
    				// the default theme is active.
    				if (currentTheme != 0 && skin.id == currentTheme){
    					skin.status = BaseItemThemeView.THEME_USED;
    				} else {
						skin.status = BaseItemThemeView.THEME_NOUSED;
    				}
    				list.add(skin);
    				mStatus.put(skin, skin.status);
    			}
    		}
    	}		
	}
	
	public void refresh(){
		// Passes the skins marked for deletion to the adapter.
		adapter.reloadObjects(mDelSkins);
	}
	
	/**
	 * Resets to the default theme like ThemeChangeUtil.changeDefault. It does not reset themeCode,
	 * and it updates grid item 0 through the adapter instead of replying to a handler.
	 */
	public static void changeDefaultSkin() {

		final Handler uiHandler = new Handler();
		final ProgressDialog dialog = new ProgressDialog(mContext);
		dialog.setTitle(null);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.setMessage("皮肤切换中...");
		dialog.show();

		new Thread(new Runnable() {
			public void run() {
				
				// Item 0 is always the default skin built in onActivityCreated.
				MobclickAgent.onEvent(mContext, "skin", adapter.getItem(0).name);
				
				spTheme.edit().putInt("skins_theme", 0).commit();
				ObjectFactory.getInstance().getConstantUtil().currentTheme = 0;
				FileUtil.deleteFile(StorageUtils
						.getIndividualThemeDirectory(mContext));

				SharedPreferences spTheme = mContext.getSharedPreferences(
						"themes", Context.MODE_PRIVATE);
				ObjectFactory.getInstance().getConstantUtil().textNormal = mContext.getResources().getColor(R.color.tran_black);
				ObjectFactory.getInstance().getConstantUtil().textLight = mContext.getResources().getColor(R.color.orange);
				ObjectFactory.getInstance().getConstantUtil().shortcut = mContext.getResources().getColor(R.color.kuaijie);
				spTheme.edit().putInt("shortcut", ObjectFactory.getInstance().getConstantUtil().shortcut).commit();
				spTheme.edit().putInt("normal", ObjectFactory.getInstance().getConstantUtil().textNormal).commit();
				spTheme.edit().putInt("light", ObjectFactory.getInstance().getConstantUtil().textLight).commit();
				spTheme.edit().putInt("code", 0).commit();
				// Observers are notified after all values have been committed.
				concreteChangeThemeObservable.notifyTheme();

				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						adapter.changeTheme(adapter.getItem(0));
						dialog.dismiss();
					}
				});
			}
		}).start();
	}
	
	/**
	 * Leaves delete mode: each item gets back its status from mStatus, and all marks are cleared.
	 */
	public static void changeStateBg() {
		for (int i=0; i<adapter.getCount(); i++) {
			adapter.getItem(i).status = mStatus.get(adapter.getItem(i));
		}
		adapter.notifyDataSetChanged();
		mDelSkins.clear();
	}
	
	/**
	 * Marks every skin except the default. The skin in use becomes PREPARE_DEL_USED so it keeps
	 * its in-use look, and the contains check stops the same skin being added twice.
	 */
	public static void changeStateAllSelectBg() {
		for (int i=0; i<adapter.getCount(); i++) {
			if (i != 0) {
				if (adapter.getItem(i).status == BaseItemThemeView.THEME_USED || adapter.getItem(i).status == BaseItemThemeView.THEME_PREPARE_DEL_USED) {
				adapter.getItem(i).status = BaseItemThemeView.THEME_PREPARE_DEL_USED;
				} else {
					adapter.getItem(i).status = BaseItemThemeView.THEME_PREPARE_DEL;
				}
				if (!mDelSkins.contains(adapter.getItem(i))) {
					mDelSkins.add(adapter.getItem(i));
				}
			}
		}
		adapter.notifyDataSetChanged();
		ThemeActivity.handler.sendEmptyMessage(4);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {
		if (ThemeActivity.isDeleteShow == true) {
			// The default skin cannot be marked; only the message 4 below is sent.
			if (position == 0) {
				Log.d("Del Skin", "不能删除默认皮肤");
				
			}else {
				if (mDelSkins.contains(adapter.getItem(position))) {
					// Unmarking restores the status the skin had before it was marked.
					if (adapter.getItem(position).status == BaseItemThemeView.THEME_PREPARE_DEL_USED) {
					adapter.getItem(position).status = BaseItemThemeView.THEME_USED;
					} else {
						adapter.getItem(position).status = BaseItemThemeView.THEME_NOUSED;
					}
					mDelSkins.remove(adapter.getItem(position));
					if (mDelSkins.isEmpty()) {
						// Message 3 is sent once no skins remain marked.
						ThemeActivity.handler.sendEmptyMessage(3);
					}
				} else {
					if (adapter.getItem(position).status == BaseItemThemeView.THEME_USED) {
						adapter.getItem(position).status = BaseItemThemeView.THEME_PREPARE_DEL_USED;
					} else {
						adapter.getItem(position).status = BaseItemThemeView.THEME_PREPARE_DEL;
					}
					mDelSkins.add(adapter.getItem(position));
				}
				adapter.notifyDataSetChanged();
			}
			ThemeActivity.handler.sendEmptyMessage(4);
		} else if (ThemeActivity.isDeleteShow == false) {
			
			// The item view applies the skin itself; mStatus is then updated to match.
			BaseItemThemeView themeView = (BaseItemThemeView) adapter.getGridviewItem(position);
			themeView.changeThemeView(adapter.getItem(position));
			// The clicked position becomes USED and every other item NOUSED. For example, clicking
			// position 2 of 4 items leaves only item 2 as USED.
			for (int i=0; i<mStatus.size(); i++) {
				if (i == position) {
					mStatus.put(adapter.getItem(i), BaseItemThemeView.THEME_USED);
				} else {
					mStatus.put(adapter.getItem(i), BaseItemThemeView.THEME_NOUSED);
				}
				
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A long click only works outside delete mode. It starts a fresh selection holding just
		// the pressed skin.
		if (ThemeActivity.isDeleteShow == false) {	
			ThemeActivity.handler.sendEmptyMessage(2);
			mDelSkins.clear();
			// the default skin cannot be selected for deletion
			if (position != 0) {
				if (adapter.getItem(position).status == BaseItemThemeView.THEME_USED) {
					adapter.getItem(position).status = BaseItemThemeView.THEME_PREPARE_DEL_USED;
				} else {
					adapter.getItem(position).status = BaseItemThemeView.THEME_PREPARE_DEL;
				}
				mDelSkins.add(adapter.getItem(position));				
			}
			adapter.notifyDataSetChanged();
			ThemeActivity.handler.sendEmptyMessage(4);
		}
		// Returning true consumes the long click.
		return true;
	}

}
