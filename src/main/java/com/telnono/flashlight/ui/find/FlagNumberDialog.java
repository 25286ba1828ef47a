/*
 * Shows a fixed set of six flag choices for one phone number, with the number shown in the title.
 * Each choice row sends its own fixed label to the OnFlagListener passed in, and every click,
 * including cancel, then closes the dialog. Touching outside the dialog does not close it.
 */
package com.telnono.flashlight.ui.find;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnono.flashlight.R;

public class FlagNumberDialog extends Dialog implements View.OnClickListener {
    private OnFlagListener mCallBack;
    private TextView mTitle;
 
    public static interface OnFlagListener {
        public void onFlag(String flagType);
    }
 
    /**
     * The callback must be stored before any row can be clicked, because onClick calls it without
     * a null check. number is used only for the title text.
     */
    public FlagNumberDialog(Context context, int theme, OnFlagListener callBack,String number) {
        super(context, theme);
        this.setCanceledOnTouchOutside(false);
        mCallBack = callBack;
 
        initView(context,number);
    }
 
    public void initView(Context context,String number) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_flag_number, null);
        // The content spans the full width and wraps its height.
        addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
 
        mTitle = (TextView) view.findViewById(R.id.title);
        mTitle.setText("标记"+number+"为：");
 
        view.findViewById(R.id.layout_flag_1).setOnClickListener(this);
        view.findViewById(R.id.layout_flag_2).setOnClickListener(this);
        view.findViewById(R.id.layout_flag_3).setOnClickListener(this);
        view.findViewById(R.id.layout_flag_4).setOnClickListener(this);
        view.findViewById(R.id.layout_flag_5).setOnClickListener(this);
        view.findViewById(R.id.layout_flag_6).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);
        
    }
 
    @Override
    public void onClick(View v) {
        // Each option row id maps to one fixed label.
        switch (v.getId()) {
        case R.id.layout_flag_1:
            mCallBack.onFlag("房产中介");
            break;
        case R.id.layout_flag_2:
        	mCallBack.onFlag("骚扰电话");
            break;
        case R.id.layout_flag_3:
        	mCallBack.onFlag("快递物流");
            break;
        case R.id.layout_flag_4:
        	mCallBack.onFlag("诈骗钓鱼");
            break;
        case R.id.layout_flag_5:
        	mCallBack.onFlag("业务推销");
            break;
        case R.id.layout_flag_6:
        	mCallBack.onFlag("外卖送餐");
            break;
        // The cancel row falls through to here, so it closes the dialog without calling the
        // callback.
        default:
            break;
        }
        dismiss();
    }
}
