/*
 * Collects feedback text of up to 300 characters plus optional contact details. It sends them,
 * together with the app version, device model and Android release, through the torch task's YiJian
 * call on one background thread. The submit handler copies the inputs into fields that yijiantask
 * reads, shows a progress dialog and queues the task. The task posts the returned value to
 * resultHandler on the main thread, which closes the dialog and reports success or failure.
 */
package com.telnono.flashlight.ui.find;

import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telnono.flashlight.R;
import com.telnono.flashlight.ui.ShareTitleActivity;
import com.telnono.flashlight.util.ObjectFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FeedBackActivity extends ShareTitleActivity {
	private ProgressDialog dialog;
	private EditText feedback_content, feedback_contach;
	private Button feedback_submit;
	private String model = "无";
	private String os_version = "无";
	private String version = "无";
	private TextView words_num;
	/**
	 * One worker thread, so several taps run their submissions one after another in order.
	 */
	private ExecutorService executorService = Executors.newSingleThreadExecutor();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
	}

	@Override
	protected void initView() {
		dialog = new ProgressDialog(this);
		dialog.setTitle(null);
		dialog.setMessage("数据提交中...");
		feedback_content = (EditText) findViewById(R.id.feedback_content);
		feedback_contach = (EditText) findViewById(R.id.feedback_contach);
		feedback_submit = (Button) findViewById(R.id.feedback_submit);
		words_num = (TextView) findViewById(R.id.words_num);
	}

	private CharSequence currentText;

	@Override
	protected void initListener() {
		feedback_content.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				currentText = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The counter shows the length before trimming. When text over 300 characters is
				// cut, the edit calls this watcher again and the counter then shows at most
				// 300/300; pasting up to 310 characters deletes characters 300 to 309.
				int number = s.length();
				words_num.setText(number + "/" + 300);
				// Cut the text back to 300 characters
				if (currentText.length() > 300) {
					s.delete(300, currentText.length());
					feedback_content.setText(s);

				}

			}
		});
		feedback_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// These fields are read later by yijiantask on the worker thread, so they hold the
				// values from the latest tap.
				content = feedback_content.getText().toString().trim();
				contach = feedback_contach.getText().toString().trim();
				model = android.os.Build.MODEL;
				os_version = android.os.Build.VERSION.RELEASE;
				// An empty contact is replaced by the same placeholder the device fields start
				// with.
				if (TextUtils.isEmpty(contach)) {
					contach = "无";
				}
				// Only non-empty trimmed content is sent; whitespace alone shows the hint toast
				// instead.
				if (content.length() > 0) {
					executorService.submit(yijiantask);
					dialog.show();
				} else {
					Toast.makeText(getApplicationContext(), R.string.feedback_toask, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private String content, contach;

	@Override
	protected void initData() {
		setTitleBackground(R.color.setbg);
		setTitleBackground(R.drawable.ic_find_title_bg);
		setTitleBackBtn(R.drawable.button_back_bg);
		setTitleName(R.string.fankui);
		PackageManager manager = this.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			// If the package lookup fails, version keeps its placeholder.
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	private Runnable yijiantask = new Runnable() {
		
		@Override
		public void run() {
			Message msg = new Message();
			msg.obj = ObjectFactory.getInstance().getTorchTask(getApplicationContext())
					.YiJian(version, content, contach, os_version, model);
			// The result goes through the handler because the views may only be touched on the
			// main thread.
			resultHandler.sendMessage(msg);
		}
	};
	@Override
	protected void clearMemory() {
		// a submission under way still finishes; then the thread ends
		executorService.shutdown();
	}
	private Handler resultHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Succeeds only when YiJian returned the Integer 0; any other value closes the dialog
			// with a network-failure toast and keeps the typed text.
			if (msg.obj.equals(0)) {
				dialog.dismiss();
				Toast.makeText(getApplicationContext(), "提交成功啦，下次再来噢", Toast.LENGTH_SHORT).show();
				feedback_content.setText("");
				feedback_contach.setText("");
				feedback_content.setHint("对我有什么想法，都说出来吧！");
				feedback_contach.setHint("大侠，请留下您的邮箱或QQ号");
			} else {
				dialog.dismiss();
				Toast.makeText(getApplicationContext(), "网络不通，再试试呢！", Toast.LENGTH_SHORT).show();
			}
		};
	};
}
