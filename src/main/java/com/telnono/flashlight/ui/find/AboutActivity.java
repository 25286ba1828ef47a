/*
 * Builds the About screen: it fills the title bar, shows the installed version name, and turns
 * each row into an action. The Weibo row and the site row open a web page through a chooser. The
 * WeChat row launches that app through an IWXAPI client made in onCreate. The QQ row copies a
 * group number to the clipboard. The declaration text opens DeclareActivity.
 */
package com.telnono.flashlight.ui.find;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnono.flashlight.R;
import com.telnono.flashlight.ui.ShareTitleActivity;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class AboutActivity extends ShareTitleActivity implements View.OnClickListener {

	
	
	/**
	 * Clickable rows, one per contact or share action; onClick tells them apart by view id.
	 */
	private RelativeLayout textsina,qqtext,weixintext,guangwantext;
	private TextView aboutversion,tv_declare;
	//微信ID
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	/**
	 * Created in onCreate, before any click can reach onClick, so the WeChat branch always finds
	 * it set.
	 */
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		initWxApi();
	}
	
public void initWxApi() {
		
		api = WXAPIFactory.createWXAPI(this, APP_ID,true);
	}
	@Override
	protected void initView() {
		textsina = (RelativeLayout) findViewById(R.id.relativeaboutsina);
		weixintext = (RelativeLayout) findViewById(R.id.relativeaboutweixin);
		guangwantext = (RelativeLayout) findViewById(R.id.relativeaboutszqd);
		qqtext = (RelativeLayout) findViewById(R.id.relativeaboutqq);
		aboutversion = (TextView) findViewById(R.id.aboutversion);
		tv_declare = (TextView) findViewById(R.id.tv_declare);

		
	}

	@Override
	protected void initListener() {
		
		textsina.setOnClickListener(this);
		weixintext.setOnClickListener(this);
		guangwantext.setOnClickListener(this);
		qqtext.setOnClickListener(this);
		tv_declare.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		setTitleBackground(R.drawable.ic_find_title_bg);
		setTitleBackBtn(R.drawable.button_back_bg);
		setTitleNameColor(getResources().getColor(R.color.find_title));
		setTitleName(R.string.about);
		
		// Reads this package's own version name, so the label follows whatever the installed build
		// declares.
		PackageManager manager = this.getPackageManager();
		PackageInfo  info;
		try {
			info = manager.getPackageInfo(this.getPackageName(), 0);
			String version = info.versionName;
			aboutversion.setText("随手电筒"+version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		
	}

	@Override
	protected void clearMemory() {

	}

	@Override
	public void onClick(View v) {
		Intent it = null;
		switch (v.getId()) {
		case R.id.relativeaboutsina:
			it = new Intent(Intent.ACTION_VIEW);
			it.setData(Uri.parse("http://weibo.com/u/1234567890"));
			// Wrapping the intent in a chooser with a null title lets the user pick a browser each
			// time instead of using a saved default.
			it = Intent.createChooser(it, null);
			startActivity(it);
			break;
		case R.id.relativeaboutweixin:
			// openWXApp returns false when the app cannot be opened, and a short toast is the only
			// feedback then.
			boolean wxOpened = api.openWXApp();
			if(wxOpened==false){
				Toast.makeText(getApplicationContext(), "未安装微信", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.relativeaboutszqd:
			Intent itszqd = new Intent(Intent.ACTION_VIEW);
			itszqd.setData(Uri.parse("http://www.flashlight-maker.example"));
			itszqd = Intent.createChooser(itszqd, null);
			startActivity(itszqd);
			break;
		case R.id.relativeaboutqq:
			
			// The application context is used because the clipboard service does not depend on
			// this activity's lifetime.
			copy("123456789",getApplicationContext());
			Toast.makeText(getApplicationContext(), "QQ群号复制成功", Toast.LENGTH_SHORT).show();
			
			break;
		case R.id.tv_declare:
			startActivity(new Intent(getApplicationContext(),DeclareActivity.class));
			break;
		}
	}
	
    /**
     * Uses the older android.text clipboard manager, which stores plain text only; the content is
     * trimmed first, so leading and trailing spaces are never copied.
     */
    public static void copy(String content, Context context) { 
        // 得到剪贴板管理器 
        ClipboardManager cmb = (ClipboardManager) context 
                .getSystemService(Context.CLIPBOARD_SERVICE); 
        cmb.setText(content.trim()); 
    }

	
	
}
