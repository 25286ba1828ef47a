/*
 * A titled screen that loads one fixed web page in a WebView and hides its progress bar and text
 * once a page finishes loading. A link tapped inside the page is handed to an external viewer
 * through ACTION_VIEW rather than opened in the WebView.
 */
package com.telnono.flashlight.ui.find;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnono.flashlight.R;
import com.telnono.flashlight.ui.ShareTitleActivity;

public class TimeActivity extends ShareTitleActivity {
	private WebView mwdbview;
	private ProgressBar progressBar1;
    private TextView textview;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_time);

	}

	/**
	 * Finds the views and installs the WebView client; this must happen before initData, which
	 * loads into mwdbview.
	 */
	@Override
	protected void initView() {
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		mwdbview = (WebView) findViewById(R.id.webView1);
		textview = (TextView) findViewById(R.id.textView1);
		mwdbview.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				// Returning true stops the WebView from loading the link itself.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar1.setVisibility(View.GONE);
				textview.setVisibility(View.GONE);
			}
		});
	}

	@Override
	protected void initListener() {

	}

	@Override
	protected void initData() {

		setTitleBackground(R.drawable.ic_find_title_bg);
		setTitleBackBtn(R.drawable.button_back_bg);
		setTitleNameColor(getResources().getColor(R.color.find_title));
		setTitleName(R.string.time_c);

		mwdbview.loadUrl("http://m.torch.example/hv/suishou/index.html");

	}

	@Override
	protected void clearMemory() {

	}
}
