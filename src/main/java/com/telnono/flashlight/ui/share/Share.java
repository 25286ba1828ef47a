/*
 * Builds a bottom sheet dialog once and reuses it on later showDialog calls. Every tap dismisses
 * the sheet first. The chosen app option then checks its SDK and either shows a toast or sends an
 * ACTION_SEND text intent aimed at that app's package. The Weibo option also keeps its SsoHandler
 * so the activity can pass onActivityResult to it.
 */
package com.telnono.flashlight.ui.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.telnono.flashlight.R;
import com.telnono.flashlight.ui.find.AboutActivity;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

/**
 * 分享：底部弹出的选项（微信、QQ、新浪微博、更多、关闭）。微信、QQ、微博先问各自的SDK是否可用，
 * "更多"交给系统的分享选择器，带上文字和链接。
 */
public class Share implements View.OnClickListener {

	private Activity mActivity;
	private String mContent;
	private String mTargetUrl;
	private Dialog mDialog;
	/**
	 * Set once Weibo is chosen; the calling activity hands its onActivityResult to it.
	 */
	private SsoHandler mSsoHandler;

	public Share(Activity activity, String content, String targetUrl) {
		mActivity = activity;
		mContent = content;
		mTargetUrl = targetUrl;
	}

	public void showDialog() {
		// Built lazily and kept, so the listeners and window settings are applied once per Share.
		if (mDialog == null) {
			// Inflated with a null parent; window.setLayout supplies the full width and content
			// height.
			View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_share_action_sheet, null);
			view.findViewById(R.id.layout_wx).setOnClickListener(this);
			view.findViewById(R.id.layout_qq).setOnClickListener(this);
			view.findViewById(R.id.layout_sina).setOnClickListener(this);
			view.findViewById(R.id.tv_more).setOnClickListener(this);
			view.findViewById(R.id.iv_close).setOnClickListener(this);
			mDialog = new Dialog(mActivity, R.style.ActionSheet);
			mDialog.setContentView(view);
			mDialog.setCanceledOnTouchOutside(true);
			Window window = mDialog.getWindow();
			window.setGravity(Gravity.BOTTOM);
			window.setWindowAnimations(R.style.ActionSheetAnimation);
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		mDialog.show();
	}

	public SsoHandler getSsoHandler() {
		return mSsoHandler;
	}

	@Override
	public void onClick(View v) {
		// The sheet is dismissed before the switch, so the close button and any unhandled id need
		// no case of their own.
		mDialog.dismiss();
		switch (v.getId()) {
		case R.id.layout_wx:
			// A new API object is made on each tap; the SDK is only asked whether WeChat is
			// installed, and the share itself goes through the plain send intent.
			IWXAPI api = WXAPIFactory.createWXAPI(mActivity, AboutActivity.APP_ID, true);
			if (!api.isWXAppInstalled()) {
				Toast.makeText(mActivity, "未安装微信", Toast.LENGTH_SHORT).show();
			} else {
				send("com.tencent.mm");
			}
			break;
		case R.id.layout_qq:
			Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", mActivity);
			// This serves as the check for an installed QQ client before sending to its package.
			if (!tencent.isSupportSSOLogin(mActivity)) {
				Toast.makeText(mActivity, "未安装QQ", Toast.LENGTH_SHORT).show();
			} else {
				send("com.tencent.mobileqq");
			}
			break;
		case R.id.layout_sina:
			// Replaced on every Weibo tap, so getSsoHandler returns null until the first one.
			mSsoHandler = new SsoHandler(mActivity);
			if (!mSsoHandler.isSignedIn()) {
				Toast.makeText(mActivity, "未登录新浪微博", Toast.LENGTH_SHORT).show();
			} else {
				send("com.sina.weibo");
			}
			break;
		case R.id.tv_more:
			send(null);
			break;
		default:
			break;
		}
	}

	/**
	 * Sends the text and the link to one package, or to the system chooser when the package is null.
	 */
	private void send(String packageName) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// The link is appended after a space unless the text already contains it; a null content
		// or target URL throws here.
		intent.putExtra(Intent.EXTRA_TEXT, mContent.contains(mTargetUrl) ? mContent : mContent + " " + mTargetUrl);
		if (packageName != null) {
			intent.setPackage(packageName);
			// startActivity throws ActivityNotFoundException when that package has no activity for
			// text/plain ACTION_SEND.
			mActivity.startActivity(intent);
		} else {
			mActivity.startActivity(Intent.createChooser(intent, "分享到"));
		}
	}
}
