/*
 * Downloads an update APK from a URL passed in the launching intent, shows its progress in a
 * dialog, then hands the file to the system package installer. onCreate reads the extras, and
 * onResume checks storage permission before creating the dialog and starting a FileDownloader with
 * this activity as its listener. Download callbacks update or dismiss the dialog, and completion
 * launches the installer with startActivityForResult. onActivityResult then either insists on the
 * update or cancels. Outcomes go to a static listener shared by every instance, so setListener
 * should be called before the activity starts.
 */
package com.lanviza.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.lanviza.Config;
import com.lanviza.library.net.FileDownloader;
import com.lanviza.utils.DebugUtils;
import com.lanviza.utils.DialogUtils;
import com.lanviza.utils.PermissionUtils;

import java.io.File;
import java.lang.reflect.Method;

public class AutoUpdateActivity extends Activity implements FileDownloader.DownloadListener {
	
	private final String MIME_TYPE_APK = "application/vnd.android.package-archive";
	/**
	 * Request code for the installer; onActivityResult compares against it.
	 */
	private final int UPDATE_INSTALL_RESULT = 1;
	/**
	 * Set once the installer returns, so onResume does not start a second download.
	 */
	private boolean packageInstallerReturned = false;
	private boolean isUpgradeMandatory = false;
	private String appName = null, newVersion = null, buildUpgradeUrl = null;
	private FileDownloader fileDownloader;
	private ProgressDialog dialog;
	private File localFile;
    /**
     * No permission-result callback reads this code; onResume runs again after the system prompt
     * closes and re-checks the permission itself.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_CODE = 1000;
	/**
	 * Static, so it outlives recreated instances and is the same object for all of them.
	 */
	private static AutoUpdateActivityListener listener;


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		packageInstallerReturned = false;
		DebugUtils.keepScreenOn(this);

		// With no extras the activity finishes at once and the name, version and URL fields stay
		// null.
		if (getIntent() == null || getIntent().getExtras() == null) {
			finish();
		} else {
			Bundle extras = getIntent().getExtras();
			appName = extras.getString("appName");
			newVersion = extras.getString("newVersion");
			buildUpgradeUrl = extras.getString("upgradeUrl");
			isUpgradeMandatory = extras.getBoolean("isUpgradeMandatory");
		}
	}

	@Override
	protected void onResume() {

		super.onResume();

		DebugUtils.log("AutoUpdateActivity.onResume() is called()");

		// A non-null dialog means this instance already started a download; a second resume must
		// not start another downloader.
		if (null != dialog) {
			Log.d(Config.TAG,"Second call to onResume");
			return;
		}

		if (packageInstallerReturned) {
			return;
		}

		boolean hasStoragePermission = PermissionUtils.isStoragePermissionAvailable(this);
		// Without permission it only asks and returns; the download starts on a later onResume
		// once the permission is granted.
		if (!hasStoragePermission) {
			DebugUtils.log("AutoUpdateActivity.onResume() calls askForStoragePermission()", hasStoragePermission);
			askForStoragePermission();
			return;
		}

		// A rotation would recreate the activity, and onDestroy would then abort the running
		// download.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		layout.setBackgroundColor(Color.LTGRAY);
		setContentView(layout);

		dialog = new ProgressDialog(this);
		dialog.setCancelable(false);
		// Stays indeterminate with no maximum until the first progress callback supplies real
		// totals.
		dialog.setMax(0);
		dialog.setTitle("Please Wait");
		dialog.setMessage("Downloading " + appName + " " + newVersion);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setIndeterminate(true);
		dialog.setOnKeyListener(onKeyListener);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			dialog.setProgressNumberFormat("%1d KB/%2d KB");
		dialog.show();

        // The file name is fixed, so every run writes to the same path in the chosen cache
        // directory.
        localFile = new File(getAutoUpdateDir(this), "/lanviza-upgrade-1.apk");

		fileDownloader = new FileDownloader(buildUpgradeUrl, localFile);
		fileDownloader.setDownloadListener(this);
		fileDownloader.start();
	}

	private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {

			// Checking ACTION_DOWN handles one press once rather than on both down and up events;
			// cancelUpdate finishes the activity and onDestroy aborts the download.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
				Log.v(Config.TAG, "User pressed on back button");
				DialogUtils.safeDismiss(dialogInterface);
				cancelUpdate(false);
				return true;
			}
			return false;
		}
	};
	
	/**
	 * The first request goes straight to the system prompt; later requests show an explanation
	 * dialog first.
	 */
	private boolean isFirstTime = true;

    /** Uses reflection to call Activity.requestPermissions on this activity. */
    private void requestStoragePermission() {
        try {
            // Call Activity.requestPermissions of this activity (if possible)
            Method method = Activity.class.getDeclaredMethod("requestPermissions", String[].class, int.class);
            method.invoke(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_WRITE_EXTERNAL_STORAGE_CODE);
        } catch(Throwable throwable){
            DebugUtils.log("AutoUpdateActivity.requestStoragePermission() threw exception while showing dialog", throwable);
        }
    }

    private void askForStoragePermission(){
        DebugUtils.log("AutoUpdateActivity.askForStoragePermission() is called");

        if (isFirstTime) {
            isFirstTime = false;
            requestStoragePermission();
        } else {
            String title = "New version is available";
            String msg = "In order to download and save the update, we need to access your device storage";
            String positiveClickText = "Get the new version";
            String negativeClickText = "don't update";
            DialogInterface.OnClickListener onPositiveClick = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    DebugUtils.log("AutoUpdateActivity.askForStoragePermission() positive click");
                    DialogUtils.safeDismiss(dialog);
                    requestStoragePermission();
                }
            };

            DialogInterface.OnClickListener onNegativeClick = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    DebugUtils.log("AutoUpdateActivity.askForStoragePermission() negative click");
                    // Reports a permission-based cancel to the listener and finishes the activity.
                    cancelUpdate(true);
                }
            };

            AlertDialog.Builder alertBuilder = DialogUtils.getDialogBuilder(this)
                    .setTitle(title)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_popup_sync)
                    .setPositiveButton(positiveClickText, onPositiveClick)
                    .setNegativeButton(negativeClickText, onNegativeClick);

            // Showing a dialog for a finishing activity can throw, so it is skipped and any
            // remaining failure is logged.
            if (!isFinishing()) {
                try {
                    alertBuilder.show();
                } catch (Exception e) {
                    DebugUtils.log("AutoUpdateActivity.askForStoragePermission() threw exception", e);
                }
            }
        }
    }

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// Dismissing here keeps the dialog window from outliving the activity; aborting the
		// downloader stops the transfer when the activity goes away.
		try {
			if (null != dialog && dialog.isShowing()) {
				Log.v(Config.TAG, "Dismissing previous dialog, because visible");
				dialog.dismiss();
				dialog = null;
			}
		} catch (Exception e) {
			DebugUtils.log("AutoUpdateActivity threw exception", e);
		}

		try {
			if (null != fileDownloader) {
				DebugUtils.log("AutoUpdateActivity.onDestory() calls fileDownload.abort()");
				fileDownloader.abort();
			}
		} catch (Exception e) {
			DebugUtils.log("AutoUpdateActivity threw exception", e);
		}
	}

	@Override
	public void onDownloadStarted() {
		listener.onDownloadStarted();
	}

	@Override
	public void onDownloadFailed() {
		
		// Clearing the dialog field lets a later onResume pass its guard and start a fresh
		// download.
		if (null != dialog && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
		
		// Any download failure re-enters the permission flow on the main thread, whichever thread
		// reported the failure.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				askForStoragePermission();
				
			}
		});
		
	}

	@Override
	public void onDownloadCompleted() {
		Log.d(Config.TAG, "onDownloadCompleted: ");
		listener.onDownloadCompleted();
		
		// The dismissal is posted to the main thread, while the installer below is launched
		// directly from the calling thread.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					dialog.setMessage("Running installer");
					dialog.setIndeterminate(true);
					dialog.dismiss();
				} catch (Exception e) {
					DebugUtils.log("AutoUpdateActivity.onDownloadCompleted() threw", e);
				}
			}
		});
		launchPackageInstaller();
	}

	private void launchPackageInstaller(){
		// Putting a file URI in an intent trips StrictMode's file-exposure check on newer
		// platforms; an empty VM policy disables it just for this launch, and the saved policy is
		// restored afterwards.
		StrictMode.VmPolicy backupVmPolicy = StrictMode.getVmPolicy();
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(localFile), MIME_TYPE_APK);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Asks the installer to return a result, which is what drives onActivityResult.
		intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
		intent.putExtra(Intent.EXTRA_ALLOW_REPLACE, true);
		intent.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, getApplicationInfo().packageName);
		startActivityForResult(intent, UPDATE_INSTALL_RESULT);
		StrictMode.setVmPolicy(backupVmPolicy);
	}

	@Override
	public void onDownloadProgress(final long currentKB, final long totalKB) {
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					dialog.setIndeterminate(false);
					// Shifting right by 10 divides by 1024; for example 5,242,880 becomes 5120,
					// which suits the KB progress format.
					dialog.setMax((int) (totalKB >> 10));
					dialog.setProgress((int) (currentKB >> 10));
				} catch (Exception e) {
					DebugUtils.log("AutoUpdateActivity.onDownloadProgress() threw", e);
				}
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result from the installer, whether success or cancel, stops onResume from
		// downloading again.
		if (requestCode == UPDATE_INSTALL_RESULT)
			packageInstallerReturned = true;

		// For a mandatory update every installer result leads to this dialog; the back key is
		// consumed, so the only ways out are reinstalling the same file or exiting the process.
		if (isUpgradeMandatory) {
			DialogUtils.getDialogBuilder(this)
					.setTitle("Update required")
					.setMessage("Update is mandatory. In order to continue using the app, please install the new version.")
					.setPositiveButton("Install", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							launchPackageInstaller();
						}
					})
					.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent startMain = new Intent(Intent.ACTION_MAIN);
							startMain.addCategory(Intent.CATEGORY_HOME);
							startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(startMain);
							// Sends the user to the home screen first, then ends the whole
							// process.
							System.exit(0);
						}
					})
					.setIcon(android.R.drawable.ic_popup_sync)
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								return true;
							}
							return false;
						}
					})
					.setOnCancelListener(null).show();
		} else {
			// An optional update reports updateCanceled and finishes, whatever the installer
			// returned.
			cancelUpdate(false);
		}
	}

	@SuppressLint("NewApi")
	private File getAutoUpdateDir(Context context) {
		File dir = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			// Before FROYO
			dir = new File (Environment.getExternalStorageDirectory().getPath() + "/Android/data/"+ context.getPackageName() +"/cache/");
			if(!dir.exists()) {
				if (!dir.mkdirs()) {
					dir = null;
				}
			}
		} else {
            dir = context.getExternalCacheDir();
        }

		if(dir==null) {
			dir = context.getCacheDir();
		}
		return dir;
	}
	
	private void cancelUpdate(boolean isBecauseOfPermissions) {
		// A missing listener is only logged; the activity still finishes.
		if (listener == null) {
			Log.e(Config.TAG, "AutoUpdateActivityListener must be set before starting AutoUpdateActivity");
		} else {
			if (isBecauseOfPermissions) {
				listener.cancelUpdateBecauseOfPermissions();
			} else
				listener.updateCanceled();
		}
		AutoUpdateActivity.this.finish();
	}

	/**
	 * Replaces the single static listener that every instance reports to.
	 */
	public static void setListener(AutoUpdateActivityListener listener) {
		AutoUpdateActivity.listener = listener;
	}

	public interface AutoUpdateActivityListener {

		public void updateCanceled();

		public void cancelUpdateBecauseOfPermissions();

		void onDownloadStarted();

		void onDownloadCompleted();
	}
}
