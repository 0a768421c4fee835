/*
 * Keeps one shared instance that initShareManager must fill before any share: the activity, which
 * also serves as listener, the bitmap and the texts. Each share builds an ACTION_SEND intent,
 * writes the bitmap as share.png to the external cache, attaches it as a file URI and starts the
 * target. Success is reported only later, from onResume; a failed write or a missing app is
 * reported at once.
 */
package com.cyririx.helpers.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

// shares the picture as a PNG, with a message, link and title, through ACTION_SEND
public class ShareManager {

	public interface IShareTaskStatus {
		void onShareTaskFinished(boolean operationResult, String msg);
	}

	private static ShareManager instance;

	private Activity activity;
	private IShareTaskStatus listener;
	private Bitmap bitmap;
	private String link;
	private String message;
	private String title;
	private boolean shareSent = false;

	public static synchronized ShareManager getInstance() {
		if (instance == null)
			instance = new ShareManager();
		return instance;
	}

	public void initShareManager(Activity activity, Bitmap bitmap, String link, String message, String title) {
		this.activity = activity;
		// Throws ClassCastException if the activity doesn't implement IShareTaskStatus.
		this.listener = (IShareTaskStatus) activity;
		this.bitmap = bitmap;
		this.link = link;
		this.message = message;
		this.title = title;
	}

	// sends to the installed app among packageNames; reports a failure when none is installed
	public void shareViaSocialNetworks(String[] packageNames) {
		Intent share = shareIntent();
		List<String> wanted = Arrays.asList(packageNames);
		// The first installed match in the package manager's order wins, not the first in
		// packageNames.
		for (ResolveInfo info : activity.getPackageManager().queryIntentActivities(share, 0)) {
			if (wanted.contains(info.activityInfo.packageName)) {
				share.setClassName(info.activityInfo.packageName, info.activityInfo.name);
				send(share, false);
				return;
			}
		}
		listener.onShareTaskFinished(false, "Not installed: " + wanted);
	}

	// lets the user choose the app
	public void shareViaSocialNetworks() {
		send(shareIntent(), true);
	}

	// the user is back from a share that was sent
	public void onResume() {
		if (shareSent) {
			shareSent = false;
			listener.onShareTaskFinished(true, "Shared");
		}
	}

	private Intent shareIntent() {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/png");
		share.putExtra(Intent.EXTRA_TEXT, message + " " + link);
		share.putExtra(Intent.EXTRA_SUBJECT, title);
		return share;
	}

	private void send(Intent share, boolean withChooser) {
		// The name is fixed, so each share overwrites the previous picture.
		File file = new File(activity.getExternalCacheDir(), "share.png");
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			listener.onShareTaskFinished(false, e.toString());
			return;
		}
		share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		activity.startActivity(withChooser ? Intent.createChooser(share, title) : share);
		// Set only after startActivity returns, so onResume reports one success per sent share.
		shareSent = true;
	}
}
