/*
 * Lists the skins offered online in a grid and marks which ones are already on the device.
 * onActivityCreated shows a progress dialog and asks the torch task to fetch the skin list,
 * passing it the handler. The handler then either builds the grid adapter from the list or shows
 * the failure image; clicking that image repeats the fetch. update() later resets entries whose
 * local copy was deleted, using urlMap, which the handler fills with each skin's server url.
 */
package com.telnono.flashlight.ui.theme;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.telnono.flashlight.model.MessageType;
import com.telnono.flashlight.model.Skin;
import com.telnono.flashlight.util.L;
import com.telnono.flashlight.util.ObjectFactory;
import com.telnono.flashlight.util.TorchDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 在线皮肤的fragment
 * 
 */
public class ThemeOnlineFragment extends BaseThemeFragment {

	/**
	 * Built anew on each successful fetch and stays null until the first list arrives.
	 */
	OnlineThemeGridAdapter adapter;
	private ProgressDialog dialog;
	/**
	 * Server url of each skin by id, recorded before any url is replaced by a stored one; update()
	 * reads it back.
	 */
	private Map<Integer, String> urlMap;
	/**
	 * Dismisses the progress dialog on every result from fetchSkin that finds the screen still
	 * there, then branches on msg.what: 15 fills the grid, and 32 or 34 show the failure image and
	 * a toast.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// a result that comes after the screen was left has no screen (nor dialog) to show on
			if (getActivity() == null) {
				return;
			}
			dialog.dismiss();
			if (msg.what == MessageType.MESSAGE_TYPE_FETCH_SKIN) {
				ivThemeFailure.setVisibility(View.GONE);
				@SuppressWarnings("unchecked")
				List<Skin> skins = (List<Skin>) msg.obj;
				// A null list leaves the grid as it was, with the failure image hidden.
				if (skins != null) {
					urlMap = new HashMap<Integer, String>();
					for (Skin skin : skins) {
						urlMap.put(skin.id, skin.url);
					}
					List<Skin> tempSkins = new ArrayList<Skin>();
					List<Skin> tempReSkins = new ArrayList<Skin>();
					// Positions follow the server order and are set before the reordering below:
					// for skins A (downloaded), B, C the ids are 0, 1, 2 while the grid shows B,
					// C, A.
					int position = 0;
					for (Skin skin : skins) {
						skin.itemPoistionId = position++;
						// A skin counts as downloaded only when the database has a row for its id
						// and isExistTheme also finds its theme.
						TorchDAO torchDAO = new TorchDAO(getActivity()
								.getApplicationContext());
						Skin storedSkin = torchDAO.querySKinFindById(skin.id);
						if (storedSkin != null
								&& isExistTheme(storedSkin.id + "")) {
							// already downloaded skins are listed last
							skin.status = BaseItemThemeView.THEME_NOUSED;
							// The stored url replaces the server one, which urlMap still holds.
							skin.url = storedSkin.url;
							tempReSkins.add(skin);
						} else {
							skin.status = BaseItemThemeView.THEME_DOWNLOD;
							tempSkins.add(skin);
						}
					}
					tempSkins.addAll(tempReSkins);
					adapter = new OnlineThemeGridAdapter(getActivity(),
							tempSkins);
					mGridView.setAdapter(adapter);
					// The adapter keeps the grid so onItemClick can get the item view for a
					// position.
					adapter.setGridview(mGridView);
				}

			} else if (msg.what == MessageType.MESSAGE_TYPE_IO_EXCEPTION) {
				ivThemeFailure.setVisibility(View.VISIBLE);
				L.e("lishm", "获取皮肤json数据出错:" + "MESSAGE_TYPE_IO_EXCEPTION");
				try {
					if (!getActivity().isFinishing()) {
						Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {

				}
			} else if (msg.what == MessageType.MESSAGE_TYPE_JSON_EXCEPTION) {
				ivThemeFailure.setVisibility(View.VISIBLE);
				L.e("lishm", "获取皮肤json数据出错:" + "MESSAGE_TYPE_IO_EXCEPTION");
				try {
					if (!getActivity().isFinishing()) {
						Toast.makeText(getActivity(), "数据异常", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {

				}
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The item view comes from the adapter, which received the grid in the handler, and is
		// handed the skin at the same position.
		BaseItemThemeView baseItemThemeView = (BaseItemThemeView) adapter
				.getGridviewItem(position);
		baseItemThemeView.changeThemeView(adapter.getItem(position));
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returning false leaves long presses unhandled.
		return false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Both the first fetch and each retry show this dialog, and the handler dismisses it.
		dialog = new ProgressDialog(getActivity());
		dialog.setTitle(null);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setMessage("皮肤加载中...");
		dialog.show();
		ObjectFactory.getInstance().getTorchTask(getActivity())
				.fetchSkin(handler);
		// Tapping the failure image repeats the fetch with the same handler.
		ivThemeFailure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.show();
				ObjectFactory.getInstance().getTorchTask(getActivity())
						.fetchSkin(handler);
			}
		});
	}

	/**
	 * Marks each listed skin that ThemeLocalFragment.mDelSkins contains as downloadable again,
	 * restoring its server url from urlMap and its progress to 0, then redraws the grid. Before
	 * the first successful fetch adapter is null, so the loop throws and the catch makes the call
	 * do nothing.
	 */
	public void update() {
		try {
			for (int i = 0; i < adapter.getCount(); i++) {
				if (ThemeLocalFragment.mDelSkins.contains(adapter
						.getItem(i))) {
					adapter.getItem(i).status = BaseItemThemeView.THEME_DOWNLOD;
					adapter.getItem(i).url = urlMap
							.get(adapter.getItem(i).id);
					adapter.getItem(i).progress = 0;
				}
			}
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
	}
}
