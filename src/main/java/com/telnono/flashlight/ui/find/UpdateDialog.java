/*
 * A dialog that a touch outside its window cannot close, assembled through the nested Builder. The
 * Builder collects title, message and button texts with their listeners. create then inflates the
 * version update layout and fills it: a null title or message hides its text view, and a null
 * positive text hides the confirm button. The cancel image button always dismisses the dialog. The
 * confirm button only calls its listener, which must dismiss the dialog itself if it should close.
 */
package com.telnono.flashlight.ui.find;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telnono.flashlight.R;

public class UpdateDialog extends Dialog {

	public UpdateDialog(Context context, int theme) {
		super(context, theme);
		// Set in both constructors, so no dialog of this type closes on an outside touch.
		setCanceledOnTouchOutside(false);
	}

	public UpdateDialog(Context context) {
		super(context);
		setCanceledOnTouchOutside(false);
	}

	/**
	 * Helper class for creating a custom dialog
	 */
	public static class Builder {

		private String message;
		private String title;
		private String positiveButtonText;
		private String negativeButtonText;
		private View contentView;
		private OnClickListener positiveButtonClickListener, negativeButtonClickListener;

		private Context context;

		/**
		 * The context supplies the inflater, resolves resource ids in the int setters and becomes
		 * the dialog's context.
		 */
		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * Set the Dialog message from resource
		 */
		public Builder setMessage(int message) {
			// getText returns a CharSequence that is cast to String, so the resource is expected
			// to be a plain string; the int setters for the title and buttons rely on the same
			// cast.
			this.message = (String) context.getText(message);
			return this;
		}

		/**
		 * Set the Dialog title from resource
		 */
		public Builder setTitle(int title) {
			this.title = (String) context.getText(title);
			return this;
		}

		/**
		 * Set the Dialog title from String
		 */

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		/**
		 * Set the positive button resource and its listener
		 */
		public Builder setPositiveButton(int positiveButtonText, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = (String) context.getText(positiveButtonText);
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = (String) context.getText(negativeButtonText);
			this.negativeButtonClickListener = listener;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public UpdateDialog create() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			final UpdateDialog dialog = new UpdateDialog(context, R.style.Theme_dialog);
			View layout = inflater.inflate(R.layout.dialog_version_update, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// set the title
			if (title != null) {
				((TextView) layout.findViewById(R.id.tv_dialog_title)).setText(title);
			} else {
				if (contentView != null) {
					// if no title just set the visibility to GONE
					layout.findViewById(R.id.tv_dialog_title).setVisibility(View.GONE);
				} else {
					layout.findViewById(R.id.tv_dialog_title).setVisibility(View.GONE);
				}
			}
			// set the message
			if (message != null) {
				((TextView) layout.findViewById(R.id.tv_dialog_msg)).setText(message);
			} else {
				if (contentView != null) {
					layout.findViewById(R.id.tv_dialog_msg).setVisibility(View.GONE);
				} else {
					layout.findViewById(R.id.tv_dialog_msg).setVisibility(View.GONE);
				}
			}
			// set the confirm button
			if (positiveButtonText != null) {
				((Button) layout.findViewById(R.id.btn_dialog_confirm)).setText(positiveButtonText);
				// Without a listener, the confirm button shows its text but tapping it does
				// nothing.
				if (positiveButtonClickListener != null) {
					((Button) layout.findViewById(R.id.btn_dialog_confirm)).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The dialog itself is passed with BUTTON_POSITIVE, and closing is
							// left to the listener.
							positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						}
					});
				}
			} else {
				// if no confirm button just set the visibility to GONE
				layout.findViewById(R.id.btn_dialog_confirm).setVisibility(View.GONE);
			}

			// The cancel button dismisses the dialog directly, without calling any listener.
			layout.findViewById(R.id.ibtn_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			// Called after all views are filled, so the dialog shows the prepared layout.
			dialog.setContentView(layout);
			return dialog;
		}

	}

}
