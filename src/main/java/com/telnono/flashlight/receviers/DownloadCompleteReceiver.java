/*
 * Reacts to a finished download by opening the file it names. The uri, local_uri and media_type
 * extras are read. If local_uri points to an existing file, an HTML download is opened by its
 * remote uri and anything else is offered as an Android package to install.
 */
package com.telnono.flashlight.receviers;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.telnono.flashlight.R;

import java.io.File;

public class DownloadCompleteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
			try {
				String uri = intent.getExtras().getString("uri");
				String local_uri = intent.getExtras().getString("local_uri");
				String type = intent.getExtras().getString("media_type");
				
				// A missing local_uri makes this constructor throw NullPointerException, which the
				// generic catch below absorbs along with a missing type.
				File file = new File(local_uri);

				if (file.exists() && file.isFile()) {
					System.out.println("uri: " + uri);
					System.out.println("local_uri: " + local_uri);
					System.out.println("path: " + file.getAbsolutePath());
					Intent installIntent = new Intent(Intent.ACTION_VIEW);
					if(type.equals("text/html")){
						
						installIntent.setDataAndType(Uri.parse(uri),type);
					}
					else {
						installIntent.setDataAndType(Uri.fromFile(file),
								"application/vnd.android.package-archive");
					}
					// The flag is needed because a receiver's Context is not an Activity.
					installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(installIntent);

				}
			} catch (ActivityNotFoundException e) {
				// Reached when no installed app can handle the view intent; the user sees a toast
				// instead of a crash.
				Toast.makeText(context, R.string.download_no_application_title,
						Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
