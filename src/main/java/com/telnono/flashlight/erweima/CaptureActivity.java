package com.telnono.flashlight.erweima;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.telnono.flashlight.R;
import com.telnono.flashlight.erweima.history.HistoryMemoryActivity;
import com.telnono.flashlight.util.ObjectFactory;

/**
 * The QR scanner: the camera preview runs on preview_view while the screen is shown and every
 * preview frame is decoded; a found code is stored in table ewm and the history is opened.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback,
		View.OnClickListener {

	private SurfaceHolder holder;
	private boolean hasSurface;
	private Camera camera;
	private Camera.Size size;
	private final QRCodeReader reader = new QRCodeReader();

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.erweima);
		holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		findViewById(R.id.btn_his).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The surface outlives a pause that leaves the screen visible; otherwise surfaceCreated opens
		// the camera.
		if (hasSurface) {
			openCamera();
		}
	}

	@Override
	protected void onPause() {
		closeCamera();
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	private void openCamera() {
		try {
			camera = Camera.open();
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			size = camera.getParameters().getPreviewSize();
			camera.startPreview();
			camera.setOneShotPreviewCallback(this);
		} catch (Exception e) {
			e.printStackTrace();
			closeCamera();
		}
	}

	private void closeCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/** A frame without a code asks for the next one. */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false);
		Result result;
		try {
			result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			camera.setOneShotPreviewCallback(this);
			return;
		}
		save(ResultParser.parseResult(result));
		startActivity(new Intent(this, HistoryMemoryActivity.class));
		finish();
	}

	/**
	 * Contacts keep in ecre_t the 15 fields that the history's add-contact splits on ';'; links are
	 * shown as their URI, everything else as zxing's display text.
	 */
	private void save(ParsedResult parsed) {
		if (parsed.getType() == ParsedResultType.ADDRESSBOOK) {
			AddressBookParsedResult a = (AddressBookParsedResult) parsed;
			String cret = TextUtils.join(";", new String[] { field(a.getNames()), field(a.getNicknames()),
					field(a.getPronunciation()), field(a.getPhoneNumbers()), field(a.getPhoneTypes()),
					field(a.getEmails()), field(a.getEmailTypes()), field(a.getNote()),
					field(a.getInstantMessenger()), field(a.getAddresses()), field(a.getAddressTypes()),
					field(a.getOrg()), field(a.getTitle()), field(a.getURLs()), field(a.getBirthday()) });
			ObjectFactory.getInstance().getTorchDAO(this).insertEWM(1, parsed.getDisplayResult(), cret);
		} else if (parsed.getType() == ParsedResultType.URI) {
			ObjectFactory.getInstance().getTorchDAO(this).insertEWM(2, ((URIParsedResult) parsed).getURI(), "");
		} else {
			ObjectFactory.getInstance().getTorchDAO(this).insertEWM(3, parsed.getDisplayResult(), "");
		}
	}

	/** The given values (nulls left out) joined by ',', with no ';' left to shift the fields. */
	private static String field(String... values) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; values != null && i < values.length; i++) {
			if (values[i] != null) {
				sb.append(sb.length() > 0 ? "," : "").append(values[i].replace(';', ','));
			}
		}
		return sb.toString();
	}

	@Override
	public void onClick(View v) {
		startActivity(new Intent(this, HistoryMemoryActivity.class));
	}
}
