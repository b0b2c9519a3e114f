/*
 * Shows a splash screen while an update check runs on the shared thread pool, then routes the
 * user. The check's callback stores the help video URL and event link, or clears them, and
 * compares the installed version name with the minimum the check reports. Below that minimum, a
 * non-cancelable dialog sends the user to the update link. Otherwise a launch posted 500 ms later
 * opens the main screen or the tutorial, depending on the stored tutorial flag.
 */
package com.cyrono.gomsaver;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrono.gomsaver.app.GApplication;
import com.cyrono.gomsaver.app.PreferenceStore;
import com.cyrono.gomsaver.dialog.MessageDialog;
import com.cyrono.gomsaver.util.AppUtils;
import com.cyrono.gomsaver.util.UpdateChecker.UpdateCallback;
import com.cyrono.gomsaver.util.UpdateChecker.UpdateCheckTask;

public class SplashActivity extends AppCompatActivity {
	private Handler handler = new Handler();

	private void openMainActivity() {
		startActivity(new Intent(this, MainActivity.class));
		// Zero resource ids turn off the transition animation, and finish removes the splash from
		// the back stack.
		overridePendingTransition(0, 0);
		finish();
	}

	private void openTutorialActivity() {
		startActivity(new Intent(this, TutorialActivity.class));
		finish();
	}

	private void showUpdateDialog(final String url) {
		final MessageDialog dialog = new MessageDialog();
		Bundle arg = new Bundle();
		arg.putInt("ARG_TITLE", R.string.dialog_title_update);
		arg.putInt("ARG_MESSAGE", R.string.dialog_title_update_required);
		arg.putBoolean("ARG_CANCELABLE", false);
		arg.putBoolean("ARG_CANCELEBLE_OUTSIDE", false);
		arg.putInt("ARG_BUTTON_RIGHT_TEXT", R.string.general_string_confirm);

		dialog.setRightClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click that lands while the activity is already finishing does nothing.
				if (isFinishing())
					return;
				dialog.dismiss();
				try {
					// If no installed app handles the update link, the store page for this package
					// opens instead; either way the splash finishes.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + GApplication.getInstance().getPackageName())));
				}
				finish();
			}
		});
		dialog.setArguments(arg);
		// The check can answer after the splash has stopped; the dialog then shows when it returns.
		getSupportFragmentManager().beginTransaction().add(dialog, "GDialogFragment_Update").commitAllowingStateLoss();
	}

	private void scheduleLaunch() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isFinishing())
					return;
				// The tutorial's start button sets this flag, so a set flag skips straight to the
				// main screen.
				if (PreferenceStore.getShowTutorial(SplashActivity.this)) {
					openMainActivity();
				} else {
					openTutorialActivity();
				}
			}
		}, 500);
	}

	private UpdateCheckTask currentTask;
	private UpdateCallback updateListener = new UpdateCallback() {
		@Override
		public void onUpdateFound(UpdateCheckTask.UpdateInfo info) {
			// Missing or null fields are stored as an empty string so values from an earlier check
			// do not linger.
			PreferenceStore.setHelpVideoUrl(SplashActivity.this, TextUtils.isEmpty(info.overviewVideo) ? "" : info.overviewVideo);
			PreferenceStore.setEventWebLink(SplashActivity.this, TextUtils.isEmpty(info.eventWebLink) ? "" : info.eventWebLink);
			checkVersion(info);
		}

		@Override
		public void onUpdateUnavailable() {
			PreferenceStore.setHelpVideoUrl(SplashActivity.this, "");
			PreferenceStore.setEventWebLink(SplashActivity.this, "");
			scheduleLaunch();
		}
	};

	private void checkVersion(UpdateCheckTask.UpdateInfo updateInfo) {
		// Stays null if the package lookup fails, and that null is what gets compared.
		String currentVersion = null;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			currentVersion = pInfo.versionName;
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// An outdated install gets only the blocking dialog and never schedules a launch, so the
		// dialog is the only way on.
		if (!AppUtils.isVersionAtLeast(currentVersion, updateInfo.minVersion)) {
			showUpdateDialog(updateInfo.appLink);
		} else {
			scheduleLaunch();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		if (currentTask != null)
			currentTask.cancel(true);

		currentTask = new UpdateCheckTask(updateListener);
		// Running on the thread pool, not the default serial executor, keeps the check from
		// waiting behind other AsyncTasks.
		currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A recreated splash runs its own check, so this one's check and launch must not route.
		if (currentTask != null)
			currentTask.cancel(true);
		// Passing null removes every callback and message, including the delayed launch, so it
		// cannot start an activity after destruction.
		handler.removeCallbacksAndMessages(null);
	}
}
