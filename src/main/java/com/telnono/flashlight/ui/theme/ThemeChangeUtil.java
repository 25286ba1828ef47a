/*
 * Switches the app's active skin and fetches new skins online. fetchOnlineTheme asks the torch
 * task to fetch the skin list into mHandler. That handler picks a random skin not yet stored
 * locally, downloads it, saves it to the database and passes it to ThemeLocalFragment's handler;
 * unless silent, it then applies the skin through changeDownloaded. changeDownloaded and
 * changeDefault work on a background thread: they clear the individual theme directory, write
 * colours into the shared ConstantUtil and the "themes" preferences, notify theme observers, then
 * post what=1 to the caller's handler and dismiss the dialog. isSilent and externalHandler are set
 * by fetchOnlineTheme and read by later download messages.
 */
package com.telnono.flashlight.ui.theme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.telnono.flashlight.R;
import com.telnono.flashlight.model.MessageType;
import com.telnono.flashlight.model.Skin;
import com.telnono.flashlight.util.FileUtil;
import com.telnono.flashlight.util.L;
import com.telnono.flashlight.util.ObjectFactory;
import com.telnono.flashlight.util.StorageUtils;
import com.telnono.flashlight.util.TorchDAO;
import com.telnono.flashlight.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ThemeChangeUtil {
	/**
	 * One dialog is shared by fetching and switching, so a dialog shown by fetchOnlineTheme stays
	 * open until the switch dismisses it.
	 */
	private ProgressDialog proDialog;
	private Context mContext;
	private TorchDAO torchDAO;
    private SharedPreferences spTheme;
    /**
     * Skin chosen for download; its size, progress, status and url are filled in as download
     * messages arrive.
     */
    private Skin preDownloadSkin;
    /**
     * When true, no dialog or toast is shown for fetch errors, and a finished download is stored
     * but not applied.
     */
    private boolean isSilent;
    private Handler externalHandler;
    /**
     * Created on the constructing thread; the torch task reports fetch results and download
     * progress to it.
     */
    private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MessageType.MESSAGE_TYPE_FETCH_SKIN) {
				@SuppressWarnings("unchecked")
				List<Skin> mSkins = (List<Skin>) msg.obj;
				// fetch theme is error
				if (mSkins == null || mSkins.isEmpty()) {
					// Both silent and visible runs stop here; only a visible run tells the user
					// and closes the dialog.
					if (!isSilent) {
					Toast.makeText(mContext, "没有发现可下载皮肤",
							Toast.LENGTH_SHORT).show();
					proDialog.dismiss();
					}
					return;
				}
				// Membership uses Skin's equals, so a fetched skin counts as new only if no stored
				// skin equals it.
				List<Skin> localSkin = torchDAO.querySKin();

				List<Skin> tempSkins = new ArrayList<Skin>();
				if (localSkin != null && !localSkin.isEmpty()) {
					for (Skin skin : mSkins) {
						if (!localSkin.contains(skin)) {
							tempSkins.add(skin);
						}
					}
				} else {
					// With no stored skins, every fetched skin is a candidate.
					tempSkins = mSkins;
				}
				// no new skin for downloading
				if (tempSkins.isEmpty()) {
					if (!isSilent) {
					Toast.makeText(mContext, "没有发现可下载皮肤",
							Toast.LENGTH_SHORT).show();
					proDialog.dismiss();
					}
					return;
				}
				Random r = new Random();
				// One new skin is picked at random per fetch; with 3 candidates nextInt(3) yields
				// index 0, 1 or 2.
				preDownloadSkin = tempSkins.get(r.nextInt(tempSkins.size()));
				// The file is saved under the theme download directory, named by the skin id; the
				// path rebuilt when the download completes points to the same file.
				ObjectFactory.getInstance().getTorchTask(mContext)
						.downloadResource(
								this,
								preDownloadSkin.url,
								StorageUtils.getThemeDownloadDirectory(mContext)
										.toString()
										+ "/"
										+ preDownloadSkin.id);
			} else if (msg.what == MessageType.MESSAGE_TYPE_DOWNLOAD_TOTAL_LENGTH) {
				// Total length must arrive before progress, because completion is detected by
				// comparing the two.
				preDownloadSkin.skinSize = (Integer) msg.obj;

			} else if (msg.what == MessageType.MESSAGE_TYPE_DOWNLOAD_PROGRESS) {
				preDownloadSkin.progress = (Integer) msg.obj;

				// The download is complete once the reported progress equals the total length,
				// e.g. 52000 of 52000.
				if (preDownloadSkin.skinSize == preDownloadSkin.progress) {
					preDownloadSkin.status = BaseItemThemeView.THEME_NOUSED;
					// 设置皮肤的存储路径
					preDownloadSkin.url = new File(StorageUtils
							.getThemeDownloadDirectory(mContext), preDownloadSkin.id + "")
							.toString();
					torchDAO.insertSkin(preDownloadSkin);
					Message message = new Message();
					// what=1 makes ThemeLocalFragment's handler add this skin to the local grid.
					message.what = 1;
					message.obj = preDownloadSkin;
					ThemeLocalFragment.handler.sendMessage(message);
					if (!isSilent) {
						// A visible fetch applies the new skin at once and reports back to the
						// handler given to fetchOnlineTheme.
						changeDownloaded(preDownloadSkin, externalHandler);
					}
				}
			} else if (msg.what == MessageType.MESSAGE_TYPE_IO_EXCEPTION) {
				if (!isSilent) {
				Toast.makeText(mContext, "网络异常", Toast.LENGTH_SHORT).show();
				proDialog.dismiss();
				}
			} else if (msg.what == MessageType.MESSAGE_TYPE_JSON_EXCEPTION) {
				
				if (!isSilent) {
				Toast.makeText(mContext, "数据异常", Toast.LENGTH_SHORT).show();
				proDialog.dismiss();
				}
			}
		}
	};

	/**
	 * Builds its own DAO and dialog from the given context; the no-argument Handler fields need a
	 * thread with a Looper.
	 */
	public ThemeChangeUtil(Context mContext) {
		this.mContext = mContext;
		this.torchDAO = new TorchDAO(mContext);
		this.spTheme = mContext.getSharedPreferences("themes",
                android.content.Context.MODE_PRIVATE);
		proDialog = new ProgressDialog(mContext);
	}

	/**
	 * Expects skin.url to be the local path of a downloaded package; on success the handler
	 * receives an empty message with what=1.
	 */
	public void changeDownloaded(final Skin skin, final Handler handler) {

		final File file = new File(skin.url);
		// A stored skin whose file was removed cannot be installed, so the switch stops before
		// touching the current theme.
		if (!file.exists()) {
			if (!isSilent) {
			proDialog.dismiss();
			}
			Toast.makeText(mContext, "皮肤包已删除，请重新下载",
					Toast.LENGTH_LONG).show();
			return;
		}

		// Bound to the calling thread so the worker can hand dialog and handler work back to it.
		final Handler uiHandler = new Handler();
		// Skips setup when a fetch already opened the dialog.
		if (!proDialog.isShowing()) {
			proDialog.setTitle(null);
			proDialog.setCanceledOnTouchOutside(false);
			proDialog.setCancelable(false);
			proDialog.setMessage("皮肤切换中...");
			proDialog.show();
		}

		new Thread(new Runnable() {
			public void run() {
				MobclickAgent.onEvent(mContext, "skin", skin.name);
				// The previous skin's files are deleted before the new package is installed into
				// the same directory.
				FileUtil.deleteFile(StorageUtils
						.getIndividualThemeDirectory(mContext));
				L.e("lishm", new File(StorageUtils.getThemeDownloadDirectory(mContext), skin.id + "").toString() + "     " + 
				StorageUtils.getIndividualThemeDirectory(mContext).toString());
				ObjectFactory
						.getInstance()
						.getTorchTask(mContext)
						.installSkin(
								new File(
										StorageUtils
												.getThemeDownloadDirectory(mContext),
										skin.id + "").toString(),
								StorageUtils.getIndividualThemeDirectory(
										mContext).toString());

				// Index layout used below: 0 normal text colour, 1 light text colour, 2
				// distinguishability, 3 shortcut colour, 4 theme code; null means install failed.
				String[] skinProperties = Utils.getSkinProperties(mContext);

				if (skinProperties != null) {
					spTheme.edit().putInt("skins_theme", skin.id).commit();
					ObjectFactory.getInstance().getConstantUtil().currentTheme = skin.id;
					// Colours are stored as hex without '#', e.g. "ff8800" becomes
					// Color.parseColor("#ff8800").
					ObjectFactory.getInstance().getConstantUtil().textNormal = Color
							.parseColor("#" + skinProperties[0]);
					ObjectFactory.getInstance().getConstantUtil().textLight = Color
							.parseColor("#" + skinProperties[1]);
					ObjectFactory.getInstance().getConstantUtil().distinguishability = Integer.parseInt(skinProperties[2]);
					ObjectFactory.getInstance().getConstantUtil().themeCode = Integer.parseInt(skinProperties[4]);
					// A missing shortcut colour falls back to white.
					if (skinProperties[3] == null) {
						skinProperties[3] = "ffffff";
					}
					ObjectFactory.getInstance().getConstantUtil().shortcut = Color
							.parseColor("#" + skinProperties[3]);
					L.e("lishm", "distinguishability 222 = " + skinProperties[2]);
					// Each value is saved so it can be read back from "themes" after a restart;
					// commit writes synchronously on this worker thread.
					spTheme.edit()
							.putInt("normal",
									ObjectFactory.getInstance()
											.getConstantUtil().textNormal)
							.commit();
					spTheme.edit()
							.putInt("light",
									ObjectFactory.getInstance().getConstantUtil().textLight)
							.commit();
					spTheme.edit().putInt("distinguishability",
							ObjectFactory.getInstance().getConstantUtil().distinguishability).commit();
					spTheme.edit().putInt("shortcut", ObjectFactory.getInstance().getConstantUtil().shortcut).commit();
					spTheme.edit().putInt("code",
							ObjectFactory.getInstance().getConstantUtil().themeCode).commit();
					
					// Observers are told only after ConstantUtil and the preferences hold the new
					// values.
					ObjectFactory
							.getInstance()
							.getChangeThemeObservable()
							.notifyTheme();

					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							handler.sendEmptyMessage(1);
							proDialog.dismiss();
						}
					});

				} else {
					// On failure the saved theme id and colours are left as they were; only the
					// dialog and a toast change.
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							proDialog.dismiss();
							Toast.makeText(mContext,
									R.string.theme_install_failure,
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();

	}

	// change default skin
	public void changeDefault(final Handler handler) {
		
		// Must be called on a Looper thread; results return through it.
		final Handler uiHandler = new Handler();

		proDialog.setTitle(null);
		proDialog.setCanceledOnTouchOutside(false);
		proDialog.setCancelable(false);
		proDialog.setMessage("皮肤切换中...");
		proDialog.show();

		new Thread(new Runnable() {
			public void run() {
				MobclickAgent.onEvent(mContext, "skin", "默认皮肤");
				// Theme id 0 marks the built-in default skin, matching position 0 in
				// ThemeLocalFragment.
				spTheme.edit().putInt("skins_theme", 0).commit();
				ObjectFactory.getInstance().getConstantUtil().currentTheme = 0;
				ObjectFactory.getInstance().getConstantUtil().themeCode = 0;
				FileUtil.deleteFile(StorageUtils
						.getIndividualThemeDirectory(mContext));
				// Default colours come from app resources instead of a skin package.
				ObjectFactory
						.getInstance()
						.getConstantUtil().textNormal = mContext.getResources()
						.getColor(R.color.tran_black);
				ObjectFactory.getInstance().getConstantUtil().textLight = mContext
						.getResources().getColor(R.color.orange);
				ObjectFactory.getInstance().getConstantUtil().shortcut = mContext
						.getResources().getColor(R.color.kuaijie);
				spTheme.edit()
						.putInt("shortcut",
								ObjectFactory.getInstance().getConstantUtil().shortcut)
						.commit();
				spTheme.edit()
						.putInt("normal",
								ObjectFactory.getInstance().getConstantUtil().textNormal)
						.commit();
				spTheme.edit().putInt("light", ObjectFactory.getInstance().getConstantUtil().textLight).commit();
				spTheme.edit().putInt("code", 0).commit();
				// Observers read "code" from the preferences, so they are told after it is saved.
				ObjectFactory.getInstance().getChangeThemeObservable()
						.notifyTheme();
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						handler.sendEmptyMessage(1);
						proDialog.dismiss();
					}
				});
			}
		}).start();
	}

	/**
	 * Stores isSilent and the handler for later download messages, so they apply to the most
	 * recent fetch.
	 */
	public void fetchOnlineTheme(boolean isSilent, Handler handler) {
		
		this.isSilent = isSilent;
		this.externalHandler = handler;
		if (!isSilent) {
		proDialog.setTitle(null);
		proDialog.setCanceledOnTouchOutside(false);
		proDialog.setCancelable(false);
		proDialog.setMessage("皮肤切换中...");
		proDialog.show();
		}
		ObjectFactory.getInstance().getTorchTask(mContext)
				.fetchSkin(mHandler);
	}
}
