package com.telnono.flashlight.ui.home;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telnono.flashlight.R;
import com.telnono.flashlight.util.Utils;

/**
 * Base of the screen-light fragments shown in R.id.brightness: a full-screen colour area
 * (brightnessBg) and a close button (ivClose). When its view goes, the screen brightness is given
 * back to the system and the host activity is told through OnFragmentDestoryView.
 */
public class BaseBrightnessFragment extends Fragment {

	protected Activity context;
	protected View brightnessBg;
	protected ImageView ivClose;

	/**
	 * Implemented by the activities that host these fragments.
	 */
	public interface OnFragmentDestoryView {
		void fragmentDestoryView();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_screen_base, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		brightnessBg = getView().findViewById(R.id.brightness_bg);
		ivClose = (ImageView) getView().findViewById(R.id.iv_close);
		ivClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Utils.switchScreenBrightness(context, 0, true);
		if (context instanceof OnFragmentDestoryView) {
			((OnFragmentDestoryView) context).fragmentDestoryView();
		}
	}
}
