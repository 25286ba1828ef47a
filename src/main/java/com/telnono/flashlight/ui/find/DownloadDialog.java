/*
 * Shows a full-width dialog for one Recommend entry, with its icon, an optional card image, name,
 * company and text, and starts the entry's download when the button is pressed. Either constructor
 * stores the entry and the image options. onCreate sizes and fills the views. The button handler
 * checks the link and the network type before calling doDownload, which hands the entry to
 * TorchApplication. The context passed in must be an Activity.
 */
package com.telnono.flashlight.ui.find;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telnono.flashlight.R;
import com.telnono.flashlight.model.Recommend;
import com.telnono.flashlight.ui.TorchApplication;
import com.telnono.flashlight.util.AbstractDialogs;
import com.telnono.flashlight.util.Utils;

public class DownloadDialog extends AbstractDialogs{
	private ImageView iv_card,iv_icon;
	private TextView tv_title,tv_content,tv_bt;
	private Button btn_ok;
	private Context context;
	Recommend recommend;
	DisplayImageOptions options;
	private String event;
	private boolean isBanner;
	Activity activity;
	/**
	 * Uses the caller's image options as given; the context is cast to Activity, so any other
	 * Context throws ClassCastException.
	 */
	public DownloadDialog(Context context,Recommend recommend,DisplayImageOptions options) {
		super(context,R.layout.dialog_download_v28);
		activity=(Activity)context;
		this.recommend = recommend;
		this.options = options;
		this.context=context;
	}
	public DownloadDialog(Context context,Recommend recommend,String event,boolean isBanner) {
		super(context,R.layout.dialog_download_v28);
		activity=(Activity)context;
		this.event = event;
		this.isBanner = isBanner;
		this.recommend = recommend;
		// Builds its own options that cache images in memory and on disk and decode them as
		// RGB_565, which takes two bytes per pixel instead of four.
		options = new DisplayImageOptions
				.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		this.context=context;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WindowManager m = ((Activity)context).getWindowManager();
		Display d = m.getDefaultDisplay();
		WindowManager.LayoutParams p = getWindow().getAttributes();
		p.width = d.getWidth();
		getWindow().setAttributes(p);
		
		iv_card = (ImageView)findViewById(R.id.img);
		iv_icon = (ImageView)findViewById(R.id.icon);
		tv_title = (TextView)findViewById(R.id.title);
		tv_content = (TextView)findViewById(R.id.content);
		tv_bt = (TextView)findViewById(R.id.bt);
		btn_ok = (Button)findViewById(R.id.ok);
		ViewGroup.LayoutParams params = null;
		// Icon and card sizes scale from a 720x1280 layout: on a 1080x1920 screen the icon is
		// 1080*156/720 = 234 px square and the card is 1920*240/1280 = 360 px high.
		int iconW = Utils.getScreenWidth(context.getResources()) * 156 / 720;
		int cardH = Utils.getScreenHeight(context.getResources()) * 240 / 1280;
		params = iv_icon.getLayoutParams();
		params.width = iconW;
		params.height = iconW;
		iv_icon.setLayoutParams(params);
		ImageLoader.getInstance().displayImage(recommend.icon, iv_icon, options);
		String img = recommend.img;

		// The card shows only for a non-empty image path that is not the none.png placeholder;
		// otherwise it is removed from the layout and takes no space.
		if(img != null && !img.equals("") && !img.endsWith("/app/pic/none.png")){
			params = iv_card.getLayoutParams();
			params.height = cardH;
			iv_card.setLayoutParams(params);
				ImageLoader.getInstance().displayImage(recommend.img, iv_card, options);
		}else{
			iv_card.setVisibility(View.GONE);
		}
		tv_title.setText(recommend.appname);
		tv_content.setText(recommend.appcompany);
		tv_bt.setText(recommend.bt);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty or null download link only shows a toast and leaves this dialog open.
				if(TextUtils.isEmpty(recommend.appdown)){
					Toast.makeText(context, "下载地址不可用", Toast.LENGTH_SHORT).show();
				}
				else {
					// A type of -1 means no connection. Wi-Fi downloads at once, and any other
					// type goes through the confirmation below.
					if(Utils.getAPNType(context)==-1) {
						Toast.makeText(context, "网络未连接", Toast.LENGTH_SHORT).show();
					}
					else {
						if(Utils.getAPNType(context)==ConnectivityManager.TYPE_WIFI) {
							doDownload();
						}else{
							// Ask before downloading over mobile data
							new AlertDialog.Builder(context).setTitle("温馨提示")
							.setMessage("确定使用手机流量下载？")
							.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									doDownload();
									dialog.dismiss();
								}
							})
							.show();
						}
					}
					// Closes this dialog in every case that has a link, including no network; the
					// confirmation is a separate AlertDialog that stays on screen to start the
					// download.
					dismiss();
				}
			}
		});
	}
	private void doDownload() {
		// applink must be non-null here. For this one package a flag is written to the lcukydraw
		// preferences before the download starts, and commit() writes it synchronously.
		if(recommend.applink.equals("com.tqkj.shenzhi")){
			SharedPreferences sp=activity.getSharedPreferences("lcukydraw", Context.MODE_PRIVATE);
			sp.edit().putBoolean("shenzhi_download",true).commit();
		}
		TorchApplication.startDownload(recommend);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		dismiss();
	}
}
