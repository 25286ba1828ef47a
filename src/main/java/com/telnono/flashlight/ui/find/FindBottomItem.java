/*
 * Builds one tappable tile, an icon with a label, that opens the activity whose class name it was
 * given and logs a Umeng analytics event with the tile's name on each tap.
 */
package com.telnono.flashlight.ui.find;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnono.flashlight.R;
import com.umeng.analytics.MobclickAgent;

public class FindBottomItem extends FrameLayout implements View.OnClickListener
{
	private ImageView mImage;
	private TextView mText;
	private Context mContext;
	private LinearLayout ll_frame;

	private int resId;

	private String name;
	private boolean isIntents;
	private String intentUri;

	private final int imageWidth;

	public FindBottomItem(Context context, int resId, String name, boolean isIntents, String intentUri)
	{
		super(context);
		mContext = context;
		// The icon is a square one 4.8th of the screen width, so a 1080 px wide screen gets 225 px
		// icons.
		imageWidth = (int) (getResources().getDisplayMetrics().widthPixels / 4.8);
		this.resId = resId;
		this.name = name;
		this.isIntents = isIntents;
		this.intentUri = intentUri;
		initView();
	}

	private void initView()
	{
		android.widget.FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(params);
		// Inflates the tile layout straight into this FrameLayout, so the views found below are
		// its children.
		View itemTemplate = LayoutInflater.from(mContext).inflate(R.layout.find_bottom_item, this, true);
		mImage = (ImageView) itemTemplate.findViewById(R.id.item_image);
		mText = (TextView) itemTemplate.findViewById(R.id.item_text);
		ll_frame = (LinearLayout) itemTemplate.findViewById(R.id.frame);

		ViewGroup.LayoutParams params2 = mImage.getLayoutParams();
		params2.height = imageWidth;
		params2.width = imageWidth;

		mImage.setScaleType(ImageView.ScaleType.FIT_XY);
		
		mImage.setLayoutParams(params2);
		// The picture is drawn as the image view's background, and setImageBitmap replaces that
		// same background.
		mImage.setBackgroundResource(resId);
		this.setOnClickListener(this);
		this.setText(name);
	}

	public String getName()
	{
		// Reads the label, so it reflects any later setText rather than the name passed to the
		// constructor.
		return mText.getText().toString();
	}

	public void setImageBitmap(Bitmap bitmap)
	{
		BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
		mImage.setBackgroundDrawable(drawable);
	}

	public void setText(String txt)
	{
		mText.setText(txt);
	}

	@Override
	public void onClick(View v)
	{
		try
		{
			MobclickAgent.onEvent(mContext, "Rqcode-DJ", name);
			// intentUri must be a fully qualified activity class name. A missing class only prints
			// a stack trace, and other exceptions, such as a null name or an undeclared activity,
			// are logged instead of thrown.
			Class<?> clazz = Class.forName(intentUri);
			Intent intent = new Intent(mContext, clazz);
			mContext.startActivity(intent);
		} catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		} catch (Exception e)
		{
			Log.e("FindBottomItem", String.valueOf(e.getMessage()));
		}
	}
}
