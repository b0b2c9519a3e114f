/*
 * Signs the app in to Google Drive and uploads one local file into a matching folder chain there.
 * Sign-in goes through signIn, fetchAuthToken or onActivityResult, which the host activity must
 * forward; a successful path builds the shared Drive client and notifies the AuthCallback. An
 * upload then runs as a chain of background tasks on the thread-pool executor: checkQuota, whose
 * success starts createFolders, whose success starts startUploadTask, each step reporting back
 * through this class's own TaskListener methods. CreateFolderTask leaves fileName and folderId for
 * UploadTask to read, so setLocalFile and a completed sign-in are needed before the chain starts.
 */
package com.cyrono.gomsaver.cloud.gdrive;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.cyrono.gomsaver.R;
import com.cyrono.gomsaver.app.GApplication;
import com.cyrono.gomsaver.app.PreferenceStore;
import com.cyrono.gomsaver.base.ErrorCode;
import com.cyrono.gomsaver.util.AppUtils;
import com.cyrono.gomsaver.util.Logger;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GoogleDriveService implements TaskListener {

	/**
	 * Receiver for sign-in outcomes; signIn replaces it, while each FetchTokenTask keeps the value
	 * it had when it was created.
	 */
	private AuthCallback authCallback;
	/**
	 * Outer listener; only onError reaches it, through this class's own onError.
	 */
	private TaskListener listener;
	/**
	 * Holds the selected account; the Drive client authenticates through it.
	 */
	private GoogleAccountCredential credential;
	/**
	 * Built only after a token is obtained and cleared by signOut; every Drive call dereferences
	 * it, so those calls must not run before sign-in completes.
	 */
	private Drive driveService;
	private MediaHttpUploaderProgressListener uploadProgressListener;
	private CheckQuotaTask quotaTask;
	private CreateFolderTask createFolderTask;
	private UploadTask uploadTask;
	private FetchTokenTask fetchTokenTask;
 	/**
 	 * Last fetched token; signOut passes it to RevokeTokenTask when non-empty and then sets it to
 	 * null.
 	 */
 	private String token = "";
	/**
	 * Consent screen saved from a UserRecoverableAuthException; signIn launches it when no account
	 * is stored, and a successful token clears it.
	 */
	private Intent authIntent;
	private File localFile;
	private String remotePath;
	/**
	 * fileName and folderId are written by CreateFolderTask on its worker thread and read by
	 * UploadTask as the upload's name and parent folder.
	 */
	private String fileName;
	private String folderId;

    /**
     * Request codes for startActivityForResult; onActivityResult handles only the first two, so a
     * result for the Play services dialog code is ignored.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 2000;
    private static final int REQUEST_AUTHORIZATION = 2001;
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 2002;

    /**
     * Tags passed to TaskListener so onSuccess can pick the next step of the chain.
     */
    private static final int CHECK_QUOTA = 3000; //결과는 true/false
    private static final int CREATE_FOLDER = 3002; //변경경로 드라이브에 생성
    private static final int UPLOAD_FILE = 3003; // 업로드

    /**
     * The credential starts with the full Drive scope and no account; sign-in sets the account
     * later.
     */
    public GoogleDriveService() {
        credential = GoogleAccountCredential.usingOAuth2(GApplication.getInstance(),
				Collections.singletonList("https://www.googleapis.com/auth/drive"));
    }

    public void setAuthCallback(AuthCallback authCallback) {
        this.authCallback = authCallback;
    }

	/**
	 * Example: for /sdcard/Movies/a.mp4, remotePath becomes "/Movies/a.mp4" on Android, where the
	 * separator is "/". The file must have a parent directory, since getParentFile returns null
	 * otherwise and the call fails.
	 */
	public void setLocalFile(File localFile) {
		this.localFile = localFile;
		remotePath = File.separator.concat(localFile.getParentFile().getName())
				.concat(File.separator)
				.concat(this.localFile.getName());
	}

    public void setUploadProgressListener(MediaHttpUploaderProgressListener
												  uploadProgressListener) {
        this.uploadProgressListener = uploadProgressListener;
    }

	public void setListener(TaskListener listener) {
		this.listener = listener;
	}

	/**
	 * Forwards failures of any step, including the upload, to the outer listener when one is set.
	 */
	@Override
	public void onError(int tag, ErrorCode error) {
		if (listener != null) {
			listener.onError(tag, error);
		}
	}

	/**
	 * Advances the upload chain: a passed quota check starts folder creation, and created folders
	 * start the upload. UPLOAD_FILE and other tags match no case, so nothing happens for them.
	 */
	@Override
	public void onSuccess(int tag) {
		switch (tag) {
			case CHECK_QUOTA:
				createFolders();
				break;
			case CREATE_FOLDER:
				startUploadTask();
				break;
		}
	}

    /**
     * Silent sign-in with the stored account. If the device no longer has that account, the stored
     * name is cleared and onAuthResult(true) is reported without background work; otherwise a new
     * FetchTokenTask replaces any running one.
     */
    public void fetchAuthToken() {
    	String accountName = PreferenceStore.getGoogleDriveAccount(GApplication.getInstance());
		if (new GoogleAccountManager(GApplication.getInstance()).getAccountByName(accountName) == null) {
			PreferenceStore.setGoogleDriveAccount(GApplication.getInstance(), "");
			if (authCallback != null) {
				authCallback.onAuthResult(true);
			}
			return;
		}

    	this.credential.setSelectedAccountName(accountName);

    	if (fetchTokenTask != null) {
			fetchTokenTask.cancel(true);
		}
		fetchTokenTask = new FetchTokenTask(authCallback);
		fetchTokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Cancels a running upload and closes its stream before starting a new one; the new task opens
	 * localFile in its constructor, on the calling thread.
	 */
	private void startUploadTask() {
		if (uploadTask != null) {
			uploadTask.cancel(true);
			uploadTask.closeStream();
		}
		uploadTask = new UploadTask(this);
		uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private boolean isPlayServicesAvailable(Activity activity) {
        final int connectionStatusCode = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(activity);
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    /**
     * Shows the resolution dialog only for user-resolvable errors; otherwise nothing is shown and
     * no callback fires.
     */
    private void showPlayServicesError(Activity activity) {
        final int connectionStatusCode = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(activity);
        if (GoogleApiAvailability.getInstance().isUserResolvableError(connectionStatusCode)) {
            showErrorDialog(activity, connectionStatusCode);
        }
    }

    private void showErrorDialog(Activity activity, int connectionStatusCode) {
        Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(activity,
                connectionStatusCode, REQUEST_GOOGLE_PLAY_SERVICES);
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Cancels the three upload-chain tasks and detaches their listeners, so a task still in
     * doInBackground reports nothing afterwards. A running token fetch is left alone.
     */
    public void cancelTasks() {
    	if(quotaTask != null) {
    		quotaTask.cancel(true);
    		quotaTask.setListener(null);
		}
    	if(createFolderTask != null) {
    		createFolderTask.cancel(true);
    		createFolderTask.setListener(null);
		}
		if(uploadTask != null) {
    		uploadTask.cancel(true);
    		uploadTask.closeStream();
    		uploadTask.setListener(null);
		}
    }

    /**
     * Starts the upload chain; uploadFileSize is compared with the Drive quota values, which the
     * API gives in bytes.
     */
    public void checkQuota(long uploadFileSize) {
    	if(quotaTask != null) {
    		quotaTask.cancel(true);
		}
		quotaTask = new CheckQuotaTask(this, uploadFileSize);
		quotaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Also the second chain step, started from onSuccess; it needs remotePath from setLocalFile.
     */
    public void createFolders() {
		if(createFolderTask != null) {
			createFolderTask.cancel(true);
		}
		createFolderTask = new CreateFolderTask(this);
		createFolderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

    /**
     * Lists items directly inside parentId that are not trashed, optionally folders only; an empty
     * or null parentId means the Drive root.
     */
    public ArrayList<com.google.api.services.drive.model.File> listFiles(String parentId,
																	  String fields,
																	  Comparator<com.google.api.services
																	  .drive.model.File> comparator,
                                                                      boolean bDirectoryOnly) throws IOException {
		if (TextUtils.isEmpty(parentId)) {
			parentId = "root";
		}

		// Example: parentId "abc" gives the query 'abc' in parents and trashed = false.
		String query = "'" + parentId + "' in parents and trashed = false";
		if (bDirectoryOnly) {
			query += " and mimeType = 'application/vnd.google-apps.folder'";
		}
		return queryFiles(query, fields, comparator);
    }

    /**
     * Interactive sign-in. It returns with no callback when there is no network or Play services
     * are unavailable. A stored account goes to the silent token fetch; otherwise the saved
     * consent intent or the account chooser is launched, and its result must be passed to
     * onActivityResult.
     */
    public void signIn(Activity activity, AuthCallback authCallback) {
    	boolean hasActiveNetwork = AppUtils.hasActiveNetwork(activity);
		if (!hasActiveNetwork) {
			Toast.makeText(activity, activity.getString(R.string.error_string_network_disable), Toast.LENGTH_SHORT).show();
			return;
		}

    	this.authCallback = authCallback;

		String accountName = PreferenceStore.getGoogleDriveAccount(GApplication.getInstance());
		Logger.debug("GoogleDriveService", "login accountName:" + accountName);

		if (!isPlayServicesAvailable(activity)) {
            showPlayServicesError(activity);
            return;
        }

        if(!TextUtils.isEmpty(accountName)) {
            fetchAuthToken();
            return;
        }

        // authIntent is set only by a recoverable error in FetchTokenTask, whose onPostExecute
        // also clears the stored account, which lets signIn reach this branch.
        if (authIntent != null) {
            activity.startActivityForResult(authIntent, REQUEST_AUTHORIZATION);
        } else {
            activity.startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
        }
    }

    /**
     * Clears the account selection, token and Drive client here and in preferences, so the next
     * signIn shows the account chooser or a saved consent intent. UploadTask also calls this from
     * its worker thread.
     */
    public void signOut() {
		if (!TextUtils.isEmpty(token)) {
			// The revoke runs in the background and is not awaited; the fields below are cleared
			// at once.
			new RevokeTokenTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, token);
		}

		credential.setSelectedAccountName(null);
        token = null;
        driveService = null;
	    PreferenceStore.setGoogleDriveAccount(GApplication.getInstance(), "");
    }

	// Revokes the token passed as the first parameter
	private class RevokeTokenTask extends AsyncTask<String, Void, Void> {

		/**
		 * Failures are only printed; signOut has already dropped the token either way.
		 */
		@Override
		protected Void doInBackground(String... params) {
			try {
				com.google.android.gms.auth.GoogleAuthUtil.clearToken(GApplication.getInstance(), params[0]);
			} catch (GoogleAuthException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

    /**
     * Takes results of the account chooser or consent screen. RESULT_OK with a non-empty account
     * name stores and selects it, then either uses a token carried in the intent or fetches one;
     * any other outcome, including a cancelled screen or missing extras, reports
     * onAuthResult(false).
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_ACCOUNT_PICKER && requestCode != REQUEST_AUTHORIZATION) {
			return;
		}

		boolean bOK = false;
		if (resultCode == Activity.RESULT_OK) {
			if (data != null && data.getExtras() != null) {
				String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				String token = data.getStringExtra(AccountManager.KEY_AUTHTOKEN);

				Logger.warn("GoogleDriveService", "account:" + accountName + " hasAuthToken:" + !TextUtils.isEmpty(token));

				if (!TextUtils.isEmpty(accountName)) {
				    bOK = true;
					PreferenceStore.setGoogleDriveAccount(GApplication.getInstance(), accountName);
					this.credential.setSelectedAccountName(accountName);
				}

				if (bOK) {
					// Without a token in the result, one is fetched in the background and
					// FetchTokenTask reports the outcome.
					if (TextUtils.isEmpty(token)) {
						if (fetchTokenTask != null) {
							fetchTokenTask.cancel(true);
						}
						fetchTokenTask = new FetchTokenTask(authCallback);
						fetchTokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						authIntent = null;
						this.token = token;
						// The root URL can be overridden by the system property
						// gomsaver.drive.url; the same build appears in FetchTokenTask, and both
						// should stay in step.
						driveService = new Drive.Builder(AndroidHttp.newCompatibleTransport(), JacksonFactory.getDefaultInstance(), credential)
								.setApplicationName(GApplication.getInstance().getPackageName())
								.setRootUrl(System.getProperty("gomsaver.drive.url", Drive.DEFAULT_ROOT_URL))
								.build();

						if (authCallback != null) {
							authCallback.onAuthSuccess();
						}
					}
				}
			}
		}

		if (!bOK) {
			if (authCallback != null) {
				authCallback.onAuthResult(false);
			}
		}
    }

    /**
     * Gets an OAuth token for the selected account off the main thread, because getToken blocks on
     * network and account services; any failure yields null.
     */
    private class FetchTokenTask extends AsyncTask<Void, Void, String> {

    	private AuthCallback authCallback;

		FetchTokenTask(AuthCallback authCallback) {
        	this.authCallback = authCallback;
		}
        @Override
        protected String doInBackground(Void... params) {
            try {
                return credential.getToken();
            } catch (UserRecoverableAuthException e) {
                e.printStackTrace();
                // Saved for signIn: onPostExecute then clears the stored account, so the next
                // signIn skips fetchAuthToken and launches this intent.
                authIntent = e.getIntent();
            } catch (GoogleAuthException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
				e.printStackTrace();
			}
            return null;
        }

        @Override
        protected void onPostExecute(String token) {
			Logger.verbose("GoogleDriveService", "onPostExecute hasToken:" + !TextUtils.isEmpty(token));
            GoogleDriveService.this.token = token;
            if (TextUtils.isEmpty(token)) {
				PreferenceStore.setGoogleDriveAccount(GApplication.getInstance(), "");
				if (authCallback != null) {
					authCallback.onAuthResult(true);
				}
			} else {
				authIntent = null ;
				driveService = new Drive.Builder(AndroidHttp.newCompatibleTransport(),
						JacksonFactory.getDefaultInstance(), credential).setApplicationName(GApplication.getInstance().getPackageName())
						.setRootUrl(System.getProperty("gomsaver.drive.url", Drive.DEFAULT_ROOT_URL)).build();

				if (authCallback != null) {
					authCallback.onAuthSuccess();
				}
			}
        }
    }

    /**
     * Runs one files.list request, with no filter when query is null, and returns the non-null
     * files of that response, sorted only when a comparator is given. Network and API errors
     * surface as IOException.
     */
    public ArrayList<com.google.api.services.drive.model.File> queryFiles(String query, String
																			   fields,
                                                                       Comparator<com.google
																			   .api.services
                                                                       .drive.model.File>
                                                                       comparator) throws
			IOException {
		ArrayList<com.google.api.services.drive.model.File> allFiles = new ArrayList<>();
		
		Drive.Files.List request = driveService.files().list();
		if (query != null) {
			request.setQ(query);
		}
		FileList list = request.execute();
		if (list != null) {
			List<com.google.api.services.drive.model.File> items = list.getFiles();
			if (items!= null) {
				for (com.google.api.services.drive.model.File file : items) {
					if(file != null) {
						allFiles.add(file);
					}
				}
			}
		}

		if (comparator != null && !allFiles.isEmpty()) {
			Collections.sort(allFiles, comparator);
		}

		return allFiles;
    }

	/**
	 * Checks on a worker thread whether the upload fits in the remaining Drive space.
	 */
	private class CheckQuotaTask extends AsyncTask<Void, Void, Boolean> {
		private TaskListener listener;
		/**
		 * Non-null only when the quota request failed; this selects the error code reported in
		 * onPostExecute.
		 */
		private Exception exception;
		private long uploadSize;

		CheckQuotaTask(TaskListener listener, long uploadSize) {
			this.listener = listener;
			this.uploadSize = uploadSize;
			exception = null;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			About about = null;
			try {
				about = driveService.about().get().
						setFields("storageQuota").execute();
			} catch (IOException e) {
				exception = e;
				e.printStackTrace();
			}
			boolean available = false;
			try {
				if(about != null) {
					About.StorageQuota quota = about.getStorageQuota();
					// Passes only when the requested size is strictly below the difference. For
					// example, if getLimit() is 100 and getUsage() is 60, a size of 39 passes and 40 fails. A
					// missing quota fails; a quota without a limit (unlimited storage) passes.
					if (quota != null && (quota.getLimit() == null || uploadSize < quota.getLimit() - quota.getUsage())) {
						available = true;
					}
				}
			} catch (Exception ex) { }

			return available;
		}

		@Override
		protected void onPostExecute(Boolean available) {
			Logger.verbose("GoogleDriveService", "onPostExecute available:" + available);
			if (listener != null) {
				if (available) {
					listener.onSuccess(CHECK_QUOTA);
				} else {
					listener.onError(CHECK_QUOTA, exception == null ? ErrorCode.NOT_AVAILIABLE_STORAGE_QUOTA:ErrorCode.NOT_AVAILIABLE_CONNECTION_ABORT);
				}
			}
		}

		public void setListener(TaskListener listener) {
			this.listener = listener;
		}
	}

	/**
	 * Finds or creates the folder chain GOMSaver/<parent dir> under the Drive root and leaves its
	 * last folder id in folderId.
	 */
	private class CreateFolderTask extends AsyncTask<Void, Void, Boolean> {
		private TaskListener listener;

		CreateFolderTask(TaskListener listener) {
			this.listener = listener;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean bResult = false;

			// Example: "/Movies/a.mp4" splits to "", "Movies", "a.mp4"; the empty part is skipped,
			// the last part becomes fileName, and folderNames ends as GOMSaver, Movies.
			String []pathNames = remotePath.split("/");
			ArrayList<String> folderNames = new ArrayList<>();
			folderNames.add("GOMSaver");
			int nPathNameCnt = pathNames.length;
			for(int i = 0; i < nPathNameCnt; i++) {
				String pathName = pathNames[i];
				if (TextUtils.isEmpty(pathName)) {
					continue;
				}
				if(i == nPathNameCnt - 1) {
					fileName = pathName;
				}else{
					folderNames.add(pathName);
				}
			}

			String parentFolderId = "root";
			try {
				int outerCount = folderNames.size();
				// Each level searches folders under the current parent; the first with an equal
				// name is reused, else one is created, and its id becomes the parent for the next
				// level.
				for (int outer = 0; outer < outerCount; outer++) {
					boolean bExist = false;
					ArrayList<com.google.api.services.drive.model.File> folders = listFiles
							(parentFolderId, "id,parents,name,mimeType,trashed", null,true);
					for (com.google.api.services.drive.model.File file : folders) {
						Logger.debug("GoogleDriveService",
								"file:" + file.getName() + "=" + folderNames.get(outer));
						if(TextUtils.equals(file.getName(), folderNames.get(outer))) {
							Logger.debug("GoogleDriveService","exist " + file.getName());
							parentFolderId = file.getId();
							bExist = true;
							break;
						}
					}
					if(!bExist) {
						Logger.debug("GoogleDriveService","!exist");
						com.google.api.services.drive.model.File metadata = new com.google.api.services
								.drive.model.File();
						metadata.setName(folderNames.get(outer));
						metadata.setMimeType("application/vnd.google-apps.folder");
						metadata.setParents(Collections.singletonList(parentFolderId));

						AbstractGoogleClientRequest<com.google.api.services.drive.model.File> request = null;
						try {
							request = driveService.files().create(metadata);
						} catch (IOException e) {
							e.printStackTrace();
						}

						com.google.api.services.drive.model.File folder = null;
						// If create threw, request stays null, nothing is created and
						// parentFolderId keeps its previous value for the next level.
						if(request != null) {
							folder = request.execute();
							parentFolderId = folder.getId();
						}
						if (folder != null) {
							Logger.info("GoogleDriveService","Directory '"
									+ folder.getName()
									+ "' is created.");
						} else {
							Logger.info("GoogleDriveService","Directory '"
									+ ""
									+ "' is not created.");
						}
					}
				}
				bResult = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Set even after a failure, to the deepest folder reached; bResult is true only when
			// every level finished without an exception.
			folderId = parentFolderId;
			return bResult;
		}

		@Override
		protected void onPostExecute(Boolean created) {
			Logger.verbose("GoogleDriveService", "onPostExecute CreateFolderTask");
			if (listener != null) {
				if (created) {
					listener.onSuccess(CREATE_FOLDER);
				} else {
					listener.onError(CREATE_FOLDER, ErrorCode.NOT_AVAILIABLE_CONNECTION_ABORT);
				}
			}
		}

		public void setListener(TaskListener listener) {
			this.listener = listener;
		}
	}

	/**
	 * Uploads localFile into folderId under fileName with a chunked media upload, reporting
	 * progress to uploadProgressListener.
	 */
	private class UploadTask extends AsyncTask<Void, Void, Boolean> {
		private TaskListener listener;
		private FileInputStream inputStream;
		private String videoMimeType = "video/*";
		private String imageMimeType = "image/*";

		UploadTask(TaskListener listener) {
			this.listener = listener;
			try {
				inputStream = new FileInputStream(localFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Runs after the task finishes, and when the task is replaced or cancelled.
		 */
		void closeStream() {
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String mime = videoMimeType;
			if (AppUtils.isJpegFile(localFile.getAbsolutePath())) {
				mime = imageMimeType;
			}

			com.google.api.services.drive.model.File metadata = new com.google.api.services.drive
					.model.File();
			metadata.setName(fileName);
			// folderId and fileName come from CreateFolderTask, so this task must run after it.
			metadata.setParents(Collections.singletonList(folderId));
			metadata.setMimeType(mime);

			FileContent mediaContent = new FileContent(mime, localFile);

			boolean bSuccess = false;
			try {
				AbstractGoogleClientRequest<com.google.api.services.drive.model.File> request = driveService.files().create(metadata, mediaContent);
				MediaHttpUploader uploader = request.getMediaHttpUploader();
				// 256 KB per chunk, that is 262144 bytes; the uploader requires chunk sizes in
				// multiples of this amount.
				uploader.setChunkSize(256 * 1024);
				uploader.setProgressListener(uploadProgressListener);

				request.execute();
				bSuccess = true;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
			    e.printStackTrace();
			    // 업로드 시 유지되고 있는 계정이 없을 경우 SecurityException 발생
			    // 로그인 정보 확인해서 다시 로그인 할 수 있게 해줌
				signOut();
			} catch (Exception e) {
			}
			return bSuccess;
		}

		@Override
		protected void onPostExecute(Boolean uploaded) {
			Logger.verbose("GoogleDriveService", "onPostExecute UploadTask");
			closeStream();
			if (listener != null) {
				if (uploaded) {
					listener.onSuccess(UPLOAD_FILE);
				} else {
					listener.onError(UPLOAD_FILE, ErrorCode.NOT_AVAILIABLE_CONNECTION_ABORT);
				}
			}
		}

		public void setListener(TaskListener listener) {
			this.listener = listener;
		}
	}
}
