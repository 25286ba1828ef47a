/*
 * Lets the user turn the incoming-call flash on or off and set its open and close times, all kept
 * in the private "IncomingCall" preference file. initData reads the saved switch and the two
 * "H:mm" strings into the views that initView looked up, so it needs initView to have run first.
 * Taps reach onClick, which flips the switch, opens a time picker for one of the two rows, or
 * shows the share dialog. Each change is written back at once with commit(). onActivityResult
 * passes results on to the share helper's SSO handler.
 */
package com.telnono.flashlight.ui.find;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.telnono.flashlight.R;
import com.telnono.flashlight.ui.ShareTitleActivity;
import com.telnono.flashlight.ui.share.Share;
import com.telnono.flashlight.util.Utils;

import java.util.Calendar;

public class IncomingCallActivity extends ShareTitleActivity implements View.OnClickListener 
{
	
	/**
	 * Public keys for the entries in the "IncomingCall" preference file: the on/off flag and the
	 * two time strings.
	 */
	public static final String SP_KEY_INCOMING_CALL_FLASH = "incoming_call_flash";
	public static final String SP_KEY_INCOMING_CALL_FLASH_OPEN = "open_time";
	public static final String SP_KEY_INCOMING_CALL_FLASH_CLOSE = "close_time";
	
	/****
	 * 显示来电闪烁的时间布局
	 */
	private LinearLayout mLayoutTimePicker;
	
	/***
	 * 开始时间 
	 */
	private LinearLayout mLayoutOpenTime;
	private TextView mTvOpenTime;
	private String open_time;
	
	/***
	 * 结束时间
	 */
	private LinearLayout mLayoutCloseTime;
	private TextView mTvCloseTime;
	private String close_time;
	
	/***
	 * 从文本解析出的时间
	 */
	private Calendar mCalendar;
	
	/**
	 * 时间选择dialog 
	 */
	private Dialog mDialog;
	
	/****
	 * 来电闪烁 开启/关闭
	 */
	private ImageView mToggleFlash;
	private SharedPreferences mSharedPreferences;
	private boolean isFlash;
	
	/**
	 * 分享
	 */
	private Share mShare;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_incoming_call);
	}

	@Override
	protected void initView() 
	{
		mLayoutTimePicker = (LinearLayout) findViewById(R.id.layout_time_picker);
		
		mLayoutOpenTime = (LinearLayout) findViewById(R.id.layout_open_time);
		mLayoutCloseTime = (LinearLayout) findViewById(R.id.layout_close_time);
		mTvOpenTime = (TextView) findViewById(R.id.tv_open_time);
		mTvCloseTime = (TextView) findViewById(R.id.tv_close_time);
		
		mToggleFlash = (ImageView) findViewById(R.id.toggle_flash);
	}
	
	@Override
	protected void initListener() 
	{
		mLayoutOpenTime.setOnClickListener(this);
		mLayoutCloseTime.setOnClickListener(this);
		
		mToggleFlash.setOnClickListener(this);
		
		findViewById(R.id.btn_share).setOnClickListener(this);
	}
	
	@Override
	protected void initData() 
	{
		setTitleBackground(R.drawable.ic_find_title_bg);
		setTitleBackBtn(R.drawable.button_back_bg);
		setTitleName("来电闪");
		setTitleNameColor(getResources().getColor(R.color.find_title));
		
		mShare = new Share(this, getResources().getString(R.string.share_main_content), getResources().getString(R.string.share_main_target));
		
		mSharedPreferences = getSharedPreferences("IncomingCall", MODE_PRIVATE);
		// With no saved value the switch starts off, and the time rows are hidden for as long as
		// it stays off.
		isFlash = mSharedPreferences.getBoolean(SP_KEY_INCOMING_CALL_FLASH, false);
		
		if(isFlash)
		{
			mToggleFlash.setImageResource(R.drawable.ic_togglebtn_yes);
			mLayoutTimePicker.setVisibility(View.VISIBLE);
		}else
		{
			mToggleFlash.setImageResource(R.drawable.ic_togglebtn_no);
			mLayoutTimePicker.setVisibility(View.GONE);
		}
		
		// The defaults "20:00" and "7:00" are shown until a time is picked. The unpadded hour in
		// "7:00" matches the format that onTimeSet writes.
		open_time = mSharedPreferences.getString(SP_KEY_INCOMING_CALL_FLASH_OPEN, "20:00");
		mTvOpenTime.setText(open_time);
		
		close_time = mSharedPreferences.getString(SP_KEY_INCOMING_CALL_FLASH_CLOSE, "7:00");
		mTvCloseTime.setText(close_time);
	}

	/**
	 * 显示时间选择框
	 */
	public void showTimePickerDialog(final TextView textView)
	{
		// Starts the dialog at the time currently shown, so this depends on Utils.parseCalendar
		// accepting the text that onTimeSet writes.
		mCalendar = Utils.parseCalendar(textView.getText().toString());

		// The final true argument sets the picker to a 24-hour view, which matches the 0–23
		// hourOfDay written into the text.
		mDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() 
		{
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
			{
				// Only the minute is padded to two digits, never the hour. For example, 9 and 5
				// become "9:05", and 14 and 30 become "14:30".
				String minStr = "";
				if(minute < 10)
				{
					minStr = "0" + minute;
				}else
				{
					minStr = minStr + minute;
				}

				textView.setText(hourOfDay + ":" + minStr);

				// The key is chosen from the id of the TextView passed in. Reading mTvOpenTime or
				// mTvCloseTime gives the text just set, because that view is textView itself.
				switch (textView.getId()) {

				case R.id.tv_open_time:
					mSharedPreferences.edit().putString(SP_KEY_INCOMING_CALL_FLASH_OPEN, mTvOpenTime.getText().toString()).commit();
					break;
				case R.id.tv_close_time:
					mSharedPreferences.edit().putString(SP_KEY_INCOMING_CALL_FLASH_CLOSE, mTvCloseTime.getText().toString()).commit();
					break;
				}
			}
		}, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), true);

		mDialog.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

        // The result is forwarded only when the share helper holds an SSO handler; otherwise it is
        // ignored here.
        if (mShare.getSsoHandler() != null) 
        {
        	mShare.getSsoHandler().authorizeCallBack(requestCode, resultCode, data);
        }
	}
	
	@Override
	protected void clearMemory() 
	{
		
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
		
		case R.id.toggle_flash://切换来电闪开启或者关闭
			
			// Reads the stored flag instead of the field, so each tap turns the saved value to its
			// opposite and keeps the icon and the time rows in step with it.
			isFlash = mSharedPreferences.getBoolean(SP_KEY_INCOMING_CALL_FLASH, false);
			
			if(isFlash)//true时  要关闭
			{
				mToggleFlash.setImageResource(R.drawable.ic_togglebtn_no);
				mLayoutTimePicker.setVisibility(View.GONE);
				mSharedPreferences.edit().putBoolean(SP_KEY_INCOMING_CALL_FLASH, false).commit();
			}else {
				mToggleFlash.setImageResource(R.drawable.ic_togglebtn_yes);
				mLayoutTimePicker.setVisibility(View.VISIBLE);
				mSharedPreferences.edit().putBoolean(SP_KEY_INCOMING_CALL_FLASH, true).commit();
			}
			
			break;

		// Tapping the whole row, not only its TextView, opens the picker for that row's time.
		case R.id.layout_open_time://时间选择
			showTimePickerDialog(mTvOpenTime);
			break;
		case R.id.layout_close_time:
			showTimePickerDialog(mTvCloseTime);
			break;
		case R.id.btn_share:
			mShare.showDialog();
			break;
		}
	}
	
	
}
