/*
 * Shows one skin in the online theme grid and starts its download when tapped. bind keeps the
 * adapter and, through initData, sets the name, badge, size text and progress bar from the Skin's
 * status and progress. The bar's tag holds the skin id, and showProgressBar changes visibility
 * only when the tag matches, so a recycled cell ignores another skin's progress. changeThemeView
 * starts downloads through the torch task, records each Future in the adapter's futureMap and
 * routes progress to a SkinHandler.
 */
package com.telnono.flashlight.ui.theme;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.telnono.flashlight.R;
import com.telnono.flashlight.model.Skin;
import com.telnono.flashlight.util.L;
import com.telnono.flashlight.util.StorageUtils;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.util.concurrent.Future;

public class ItemThemeOnlineView extends BaseItemThemeView {
	protected ProgressBar barDownLoad;
	protected ImageView ivThemeFlag;
	OnlineThemeGridAdapter onlineThemeGridAdapter;
	private TextView tvThemeSize;

	public ItemThemeOnlineView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected void onFinishInflate() {
		super.onFinishInflate();
		this.tvThemeSize = ((TextView) findViewById(R.id.theme_size));
		this.barDownLoad = ((ProgressBar) findViewById(R.id.progress_download));
		this.ivThemeFlag = ((ImageView) findViewById(R.id.theme_img_flag));
	}

	public void bind(DisplayImageOptions options, OnlineThemeGridAdapter adapt, Skin item) {
		this.changeThemeListener = adapt;
		this.onlineThemeGridAdapter = adapt;
		initData(item);
		loaderImage(options, item);
	}

	private void initData(Skin skin) {
		this.barDownLoad.setVisibility(View.INVISIBLE);
		this.tvThemeName.setText(skin.name);
		setFlag(skin);
		updateBind(skin);
		if ((skin.status == THEME_DOWNLOD) || (skin.status == THEME_DOWNLODING)) {
			calculateThemeSize(skin.size);
		} else {
			this.tvThemeSize.setVisibility(View.INVISIBLE);
		}
		if (skin.status == THEME_DOWNLODING) {
			this.barDownLoad.setProgress(skin.progress);
			showProgressBar(this.barDownLoad, skin, View.VISIBLE);
		} else {
			showProgressBar(this.barDownLoad, skin, View.INVISIBLE);
		}
	}

	/**
	 * Every indicator is hidden first so nothing from a previously bound skin remains, and
	 * updateItemDownload may then show the bar again. A recommend badge wins over a new badge, and
	 * neither shows unless the status is THEME_DOWNLOD.
	 */
	private void setFlag(Skin skin) {
		this.ivThemeFlag.setVisibility(View.INVISIBLE);
		this.ivThemeDownloaded.setVisibility(View.INVISIBLE);
		this.barDownLoad.setVisibility(View.INVISIBLE);
		updateItemDownload(skin);
		if (skin.status == THEME_DOWNLOD) {
			if (skin.recommend == 1) {
				this.ivThemeFlag.setBackgroundResource(R.drawable.ic_theme_recommend);
				this.ivThemeFlag.setVisibility(View.VISIBLE);
			} else if (skin.newFlag == 1) {
				this.ivThemeFlag.setBackgroundResource(R.drawable.ic_theme_new);
				this.ivThemeFlag.setVisibility(View.VISIBLE);
			} else {
				this.ivThemeFlag.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Treats size as a byte count. 524288 gives 512.0 and prints 512KB, while 1572864 gives
	 * 1536.0, which is divided again to 1.5 and prints 1.5MB. A non-numeric string makes
	 * Float.parseFloat throw NumberFormatException.
	 */
	private void calculateThemeSize(String size) {
		this.tvThemeSize.setVisibility(View.INVISIBLE);
		this.tvThemeSize.setText("");
		if (TextUtils.isEmpty(size)) {
			this.tvThemeSize.setVisibility(View.INVISIBLE);
		} else {
			this.tvThemeSize.setVisibility(View.VISIBLE);
			float themeSize = Float.parseFloat(size);
			themeSize /= 1024.0F;
			if (themeSize < 1024.0F) {
				int sizeKb = (int) themeSize;
				this.tvThemeSize.setText(sizeKb + "KB");
			} else {
				themeSize /= 1024.0F;
				BigDecimal b = new BigDecimal(themeSize);
				// Rounds half up, keeping two decimals.
				themeSize = b.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
				// Float concatenation drops trailing zeros, so 3145728 bytes prints as 3.0MB, not
				// 3.00MB.
				this.tvThemeSize.setText(themeSize + "MB");
			}
		}
	}

	/**
	 * The bar's maximum is the total length reported to the SkinHandler. While the skin is
	 * downloading, the bar shows only once progress is above zero, and a negative progress leaves
	 * it unchanged.
	 */
	public void updateItemDownload(Skin skin) {
		super.updateItemDownload(skin);
		if (skin.isDownloading) {
			this.barDownLoad.setMax(skin.skinSize);
			if (skin.progress > 0) {
				showProgressBar(this.barDownLoad, skin, View.VISIBLE);
				this.barDownLoad.setProgress(skin.progress);
			} else if (skin.progress == 0) {
				showProgressBar(this.barDownLoad, skin, View.INVISIBLE);
			}
		} else {
			showProgressBar(this.barDownLoad, skin, View.INVISIBLE);
			updateBind(skin);
		}
	}

	/**
	 * Changes the bar's visibility only if the bar is still tagged with this skin's id.
	 */
	private void showProgressBar(ProgressBar bar, Skin skin, int visibility) {
		// The tag is the skin id placed by OnlineThemeGridAdapter.initParamsHolder, and unboxing
		// it requires that tag to be set.
		int id = (Integer) bar.getTag();
		if (id == skin.id) {
			bar.setVisibility(visibility);
		}
	}

	public void changeThemeView(Skin skin) {
		switch (skin.status) {
		case THEME_DOWNLOD:
			// A download starts only when a torch task is present and futureMap holds fewer than
			// three Futures; otherwise the tap is only logged. The skin is marked as downloading
			// before the request, so the next rebind already shows the bar.
			if ((this.torchTask != null) && (this.onlineThemeGridAdapter.futureMap.size() < 3)) {
				skin.isDownloading = true;
				skin.status = THEME_DOWNLODING;
				showProgressBar(this.barDownLoad, skin, View.VISIBLE);
				updateBind(skin);
				skin.handler = this.onlineThemeGridAdapter.new SkinHandler(skin);
				L.d("skindl", "skin.url---->" + skin.url);
				// The file goes to the theme download directory under the skin id, the same path
				// downloadProgressItem later stores in skin.url.
				Future future = this.torchTask.downloadResource(skin.handler, skin.url, StorageUtils.getThemeDownloadDirectory(getContext()).toString() + "/" + skin.id);
				onlineThemeGridAdapter.futureMap.put(skin.id, future);
			} else {
				L.d("skindl", "超过三个");
			}
			break;
		case THEME_USED:
			Toast.makeText(getContext(), "皮肤使用中", Toast.LENGTH_SHORT).show();
			break;
		case THEME_NOUSED:
			// An unused skin that is already downloaded is applied through changeDownloaded and
			// logged as an analytics event with its name.
			changeDownloaded(skin);
			MobclickAgent.onEvent(getContext(), "PIFU", skin.name);
			break;
		default:
			break;
		}
	}

	protected void setSelectThemeItem(int status) {
		if ((status == THEME_NOUSED) || (status == THEME_USED)) {
			this.ivThemeDownloaded.setBackgroundResource(R.drawable.ic_theme_downloaded);
			this.ivThemeDownloaded.setVisibility(View.VISIBLE);
		} else {
			this.ivThemeDownloaded.setVisibility(View.INVISIBLE);
		}
        setBackgroundResource(R.drawable.ic_theme_item_bg);
	}

	public void updateBind(Skin skin) {
		setSelectThemeItem(skin.status);
	}
}
