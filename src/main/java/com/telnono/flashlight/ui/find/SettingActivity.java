/*
 * Shows the settings screen and keeps its toggles in step with shared flags held in
 * ObjectFactory's ConstantUtil. Each toggle tap flips its flag, swaps the on/off drawable, shows a
 * toast and writes the flag to the "setting" SharedPreferences. The shake-sensitivity panel and
 * the help image are full-screen overlays added straight to the WindowManager. The flags showshake
 * and userhelpflage record which overlay is attached, so back removes it before the activity
 * finishes. The seek bar holds its value in memory while dragging; on release it stores the value,
 * starts or stops the shake service through TorchApplication, and sets the ShakeDetector
 * threshold.
 */
package com.telnono.flashlight.ui.find;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.telnono.flashlight.R;
import com.telnono.flashlight.hardware.ShakeDetector;
import com.telnono.flashlight.ui.ShareTitleActivity;
import com.telnono.flashlight.ui.TorchApplication;
import com.telnono.flashlight.ui.share.Share;
import com.telnono.flashlight.util.ObjectFactory;
import com.telnono.flashlight.util.UpdateManager;
import com.telnono.flashlight.util.Utils;

/**
 * 应用的设置页面
 */
public class SettingActivity extends ShareTitleActivity implements OnClickListener {

	private ImageView image_shake_switch;
	private ImageView image_screen;
	private ImageView image_systemvoice;
	private ImageView image_auto_open;
	private ImageView image_time, image_dog;

	/**
	 * Used to attach and detach the two overlay views outside the activity's own layout.
	 */
	private WindowManager mwindowManager;
	private SeekBar myseekbar;
	private Share mShare;

	private RelativeLayout relative_shade;
	private RelativeLayout relative_shake_switch;
	private RelativeLayout relative_check_update;
	private RelativeLayout relative_usehelp;
	private RelativeLayout relative_give_me_score;
	private RelativeLayout relative_about, relative_feedback;

	/**
	 * Overlay holding the sensitivity seek bar; it is attached only while showshake is true.
	 */
	private View setview;
	private View userhelpview;
	/**
	 * Set when setview is added; cleared by a tap on the overlay background, by back, or by a
	 * second tap on the row.
	 */
	private boolean showshake = false;
	/**
	 * True while userhelpview is attached, so back and the help image know to remove it.
	 */
	private boolean userhelpflage = false;
	/**
	 * Records whether the shake service is running from this screen's point of view. Toasts and
	 * initService/stopService then fire only when sensitivity crosses to or from zero.
	 */
	private boolean shakeServiceStarted = false;
	private ImageView imageViewuserhelp;
	private LinearLayout shakeswitchconent;
	private SharedPreferences spSetting;

	private TorchApplication torapp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

	}

	@Override
	protected void initView() {
		mwindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE); // 获取当前手机平台的管理窗口
		image_dog = (ImageView) findViewById(R.id.image_dog);
		// Inflated with no parent because it is added to the WindowManager, not to the content
		// view; the seek bar below is looked up inside it.
		setview = LayoutInflater.from(this).inflate(R.layout.setview, null);
		shakeswitchconent = (LinearLayout) findViewById(R.id.shakeswitchconent);
		myseekbar = (SeekBar) setview.findViewById(R.id.shakesensitivity);
		image_shake_switch = (ImageView) findViewById(R.id.image_shake_switch);
		image_screen = (ImageView) findViewById(R.id.image_screen);
		image_systemvoice = (ImageView) findViewById(R.id.image_systemvoice);
		image_time = (ImageView) findViewById(R.id.image_time);
		image_auto_open = (ImageView) findViewById(R.id.image_auto_open);
		relative_shade = (RelativeLayout) findViewById(R.id.relative_shade);
		relative_shake_switch = (RelativeLayout) findViewById(R.id.relative_shake_switch);
		relative_check_update = (RelativeLayout) findViewById(R.id.relative_update);
		relative_usehelp = (RelativeLayout) findViewById(R.id.relative_usehelp);
		relative_give_me_score = (RelativeLayout) findViewById(R.id.relative_give_me_score);
		// The help overlay is inflated the same way; its image is the control that dismisses it.
		userhelpview = LayoutInflater.from(this).inflate(R.layout.userhelp, null);
		relative_about = (RelativeLayout) findViewById(R.id.relative_about);
		relative_feedback = (RelativeLayout) findViewById(R.id.relative_feedback);
		imageViewuserhelp = (ImageView) userhelpview.findViewById(R.id.imageViewuserhelp);
		relative_shake_switch.getTop();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_systemvoice:
			// The current flag picks the branch; the flag is flipped and the drawable set to match
			// the new value.
			if (ObjectFactory.getInstance().getConstantUtil().systemvoice) {

				image_systemvoice.setImageResource(R.drawable.ic_togglebtn_no);
				ObjectFactory.getInstance().getConstantUtil().systemvoice = false;
				Toast.makeText(this, "已关闭系统声音", Toast.LENGTH_SHORT).show();
			} else {
				image_systemvoice.setImageResource(R.drawable.ic_togglebtn_yes);
				ObjectFactory.getInstance().getConstantUtil().systemvoice = true;
				Toast.makeText(this, "已开启系统声音", Toast.LENGTH_SHORT).show();
			}
			// Written after the branch, so the stored value is the new flag; commit() writes
			// synchronously before the toast is seen.
			spSetting.edit().putBoolean("is_voice", ObjectFactory.getInstance().getConstantUtil().systemvoice).commit();
			break;
		case R.id.image_auto_open:
			if (ObjectFactory.getInstance().getConstantUtil().autoopen) {
				image_auto_open.setImageResource(R.drawable.ic_togglebtn_no);
				ObjectFactory.getInstance().getConstantUtil().autoopen = false;
				Toast.makeText(this, "已关闭打开应用自动开启手电筒", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "打开应用将自动开启手电筒", Toast.LENGTH_SHORT).show();
				image_auto_open.setImageResource(R.drawable.ic_togglebtn_yes);
				ObjectFactory.getInstance().getConstantUtil().autoopen = true;
			}
			// The auto-open flag is stored under the key "is_start_on_boot".
			spSetting.edit().putBoolean("is_start_on_boot", ObjectFactory.getInstance().getConstantUtil().autoopen).commit();
			break;
		case R.id.image_screen:
			if (!ObjectFactory.getInstance().getConstantUtil().screen_ligth) {
				ObjectFactory.getInstance().getConstantUtil().screen_ligth = true;
				image_screen.setImageResource(R.drawable.ic_togglebtn_yes);
				Toast.makeText(this, "适用于锁屏熄灭的机型", Toast.LENGTH_SHORT).show();
			} else {
				ObjectFactory.getInstance().getConstantUtil().screen_ligth = false;
				image_screen.setImageResource(R.drawable.ic_togglebtn_no);
			}

			spSetting.edit().putBoolean("is_ligth", ObjectFactory.getInstance().getConstantUtil().screen_ligth).commit();

			break;
		case R.id.image_dog:
			if (ObjectFactory.getInstance().getConstantUtil().alarmdog) {
				image_dog.setImageResource(R.drawable.ic_togglebtn_no);
				ObjectFactory.getInstance().getConstantUtil().alarmdog = false;
				Toast.makeText(this, "狗叫报警已关闭", Toast.LENGTH_SHORT).show();
			} else {
				image_dog.setImageResource(R.drawable.ic_togglebtn_yes);
				ObjectFactory.getInstance().getConstantUtil().alarmdog = true;
				Toast.makeText(this, "狗叫报警已开启", Toast.LENGTH_SHORT).show();
			}
			spSetting.edit().putBoolean("is_dog", ObjectFactory.getInstance().getConstantUtil().alarmdog).commit();

			break;

		case R.id.relative_shake_switch:
			if (!showshake) {
				relative_shake_switch.setSelected(true);
				image_shake_switch.setImageResource(R.drawable.ic_btn_up);
				showshake = true;
				// Full-screen translucent window of application type. Being not focusable, it lets
				// key events such as back keep reaching this activity.
				WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

				// 添加布局文件到WinowManager
				mwindowManager.addView(setview, wmParams);
				// The content panel inside the overlay is positioned so that it lines up with the
				// tapped row.
				View view = setview.findViewById(R.id.shakeswitchconent);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
				int[] location = new int[2];
				// The row's position is measured in window coordinates, the same space as the
				// full-screen overlay.
				relative_shake_switch.getLocationInWindow(location); // 获取在当前窗口内的绝对坐标
				int x = location[0];
				int y = location[1];
				System.out.println("x:" + x + "y:" + y);

				// Panel top = row top + half the row height; for a row at y=300 with height 120,
				// topMargin is 360, the row's vertical middle. requestLayout applies the new
				// margin.
				params.topMargin = y + (relative_shake_switch.getHeight() / 2);
				setview.requestLayout();
				// A tap on the dimmed background detaches the overlay and resets the row, with the
				// same steps as onBackPressed.
				setview.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						mwindowManager.removeView(setview);
						relative_shake_switch.setSelected(false);
						showshake = false;
						image_shake_switch.setImageResource(R.drawable.ic_btn_down);
					}
				});

				// The listener makes the panel clickable, and a clickable view absorbs taps even
				// when disabled. Taps on the panel therefore never reach the background's dismiss
				// listener, and its id falls to the default case.
				view.setOnClickListener(SettingActivity.this);

				view.setEnabled(false);
				// The sensitivity hint is shown only the first time; the "ifsetfri" key then
				// blocks it.
				boolean isfirst = spSetting.getBoolean("ifsetfri", false);
				if (!isfirst) {
					Toast.makeText(this, "请调节适合您手机的摇晃灵敏度，以便您能正常使用摇晃开关！", Toast.LENGTH_SHORT).show();
					spSetting.edit().putBoolean("ifsetfri", true).commit();
				}

			} else {

				relative_shake_switch.setSelected(false);
				showshake = false;
				image_shake_switch.setImageResource(R.drawable.ic_btn_down);
			}
			break;
		case R.id.relative_update:
			// A result of -1 is treated as no network, so no update check is attempted.
			if (Utils.getAPNType(this) == -1) {
				Toast.makeText(this, "网络未连接", Toast.LENGTH_SHORT).show();
			} else {
				UpdateManager.getUpdateManager().checkAppUpdate(this, true);
			}

			break;
		case R.id.relative_usehelp:
			// Same overlay parameters as the shake panel; the overlay goes away through the help
			// image (case imageViewuserhelp) or back.
			WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
			mwindowManager.addView(userhelpview, wmParams);
			userhelpflage = true;
			break;
		case R.id.relative_about:
			Intent intentabout = new Intent(SettingActivity.this, AboutActivity.class);
			startActivity(intentabout);
			break;
		case R.id.relative_feedback:
			Intent intentfeedback = new Intent(SettingActivity.this, FeedBackActivity.class);
			startActivity(intentfeedback);
			break;
		case R.id.relative_give_me_score:
			try {
				// The market: URI asks an app store to open this package's page. If nothing can
				// handle it, startActivity throws and the catch shows a toast instead.
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (Exception e) {

				Toast.makeText(SettingActivity.this, "无评分的市场应用", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.relative_shade:
			mShare.showDialog();
			break;
		case R.id.imageViewuserhelp:
			mwindowManager.removeView(userhelpview);
			userhelpflage = false;
			break;
		default:

			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result is forwarded only when the share flow has created an SSO handler.
		if (mShare.getSsoHandler() != null) {
			// 将授权结果转交给SSO处理
			mShare.getSsoHandler().authorizeCallBack(requestCode, resultCode, data);
		}

	}

	@Override
	public void onBackPressed() {
		// Back closes the shake overlay first, then the help overlay, and finishes the activity
		// only when neither is attached.
		if (showshake) {
			mwindowManager.removeView(setview);
			showshake = false;
			relative_shake_switch.setSelected(false);
			image_shake_switch.setImageResource(R.drawable.ic_btn_down);
		} else if (userhelpflage) {
			mwindowManager.removeView(userhelpview);
			userhelpflage = false;
		} else {
			this.finish();
		}
	}

	@Override
	protected void clearMemory() {

	}

	@Override
	protected void initListener() {
		image_dog.setOnClickListener(this);
		image_systemvoice.setOnClickListener(this);
		image_auto_open.setOnClickListener(this);
		relative_shake_switch.setOnClickListener(this);
		relative_check_update.setOnClickListener(this);
		relative_usehelp.setOnClickListener(this);
		relative_give_me_score.setOnClickListener(this);
		imageViewuserhelp.setOnClickListener(this);
		image_screen.setOnClickListener(this);
		relative_shade.setOnClickListener(this);
		relative_about.setOnClickListener(this);
		relative_feedback.setOnClickListener(this);
		image_time.setOnClickListener(this);
		// Progress goes into memory on every step but is persisted and acted on only when the
		// finger lifts.
		myseekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				// Stores the value left by the last onProgressChanged.
				spSetting.edit().putInt("adjust_sensitivity", ObjectFactory.getInstance().getConstantUtil().shakesensitivity).commit();
				// Zero means the shake switch is off and any positive value means on. Dragging
				// 0→40 starts the service once, 40→70 changes nothing but the threshold, and 70→0
				// stops it.
				if (ObjectFactory.getInstance().getConstantUtil().shakesensitivity > 0) {
					if (!shakeServiceStarted) {
						Toast.makeText(SettingActivity.this, "已开启摇晃开关", Toast.LENGTH_SHORT).show();
						shakeServiceStarted = true;
						torapp.initService();
					}
				} else {
					if (shakeServiceStarted) {
						Toast.makeText(SettingActivity.this, "已关闭摇晃开关", Toast.LENGTH_SHORT).show();
						shakeServiceStarted = false;
						torapp.stopService();

					}

				}
				// The detector threshold is refreshed on every release, whether or not the service
				// state changed.
				ShakeDetector shakedete = ObjectFactory.getInstance().getShakeDetector(getApplicationContext());
				shakedete.setShakeThreshold(ObjectFactory.getInstance().getConstantUtil().shakesensitivity);

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			// 拖动过程中会不断回调这个方法，需要每次在这个方法里储存progress的值
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				// Called many times during a drag; only the in-memory value changes here.
				ObjectFactory.getInstance().getConstantUtil().shakesensitivity = progress;

			}

		});

	}

	@Override
	protected void initData() {

		mShare = new Share(this, "我正在使用随手电筒，它是一款绿色安全、无广告、完全免费的多功能手电筒。非常不错的一款手电筒软件，强烈推荐。猛戳下载：http://www.vendor.example/suishou.html (分享自@示例开发者)",
				getResources().getString(R.string.share_main_target));
		torapp = (TorchApplication) getApplication();
		// Sensitivity runs from 0 to 100; the stored value is restored onto the bar a few lines
		// below.
		myseekbar.setMax(100);
		// spSetting and torapp are assigned here, and the click and seek-bar handlers
		// depend on them.
		spSetting = getSharedPreferences("setting", Context.MODE_PRIVATE);
		setTitleBackground(R.color.setbg);
		setTitleBackground(R.drawable.ic_find_title_bg);
		setTitleBackBtn(R.drawable.button_back_bg);
		setTitleName(R.string.setting);
		myseekbar.setProgress(ObjectFactory.getInstance().getConstantUtil().shakesensitivity);
		// If the shake switch is already on, the service is started here and shakeServiceStarted is set,
		// so the first drag does not start it again.
		if (ObjectFactory.getInstance().getConstantUtil().shakesensitivity > 0) {
			torapp.initService();
			shakeServiceStarted = true;
		}
		// The toggle drawables are set from the in-memory flags, so the screen opens matching the
		// current state.
		if (ObjectFactory.getInstance().getConstantUtil().systemvoice) {

			image_systemvoice.setImageResource(R.drawable.ic_togglebtn_yes);
		} else {
			image_systemvoice.setImageResource(R.drawable.ic_togglebtn_no);
		}
		if (ObjectFactory.getInstance().getConstantUtil().autoopen) {

			image_auto_open.setImageResource(R.drawable.ic_togglebtn_yes);
		} else {
			image_auto_open.setImageResource(R.drawable.ic_togglebtn_no);
		}
		if (ObjectFactory.getInstance().getConstantUtil().screen_ligth) {

			image_screen.setImageResource(R.drawable.ic_togglebtn_yes);
		} else {
			image_screen.setImageResource(R.drawable.ic_togglebtn_no);
		}
		if (ObjectFactory.getInstance().getConstantUtil().alarmdog) {
			image_dog.setImageResource(R.drawable.ic_togglebtn_yes);
		} else {
			image_dog.setImageResource(R.drawable.ic_togglebtn_no);
		}
	}

}
