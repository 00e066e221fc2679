/*
 * Unpacks a zipped HTML5 bundle into the app's private html5 directory on a background task,
 * taking either the bundled asset or a stream passed in as an update, and records the resulting
 * directory path. An OK marker file inside that directory means the unzip finished, so later runs
 * skip the unzip unless the marker is missing or an update forces a redo. A one-permit semaphore
 * lets only one preparation run at a time. getLastPath blocks until a run has set the path, and
 * any failure is reported to the callback before the process exits.
 */
package net.miridor.miridorCheckin.html5;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.util.DefaultCallback;
import net.miridor.miridorCheckin.util.LogZg;
import net.miridor.miridorCheckin.util.ZipUtility;

import org.apache.commons.io.FileUtils;

public class Html5Preparer {
	private static final String BASE_DIR_PATH = "html5";
	private static final String TMP_DIR_PATH = BASE_DIR_PATH+"-tmp";
	private static final String DONE_PATH = BASE_DIR_PATH+"-done.txt";

	private Context context = null;
	/**
	 * Holds a single fair permit. Because the task below uses tryAcquire, a call made while
	 * another preparation is running is dropped, and that call's callback is never invoked.
	 */
	private Semaphore writingFile = new Semaphore(1, true);
	/**
	 * Stays null until the first successful preparation; getLastPath waits on it.
	 */
	private AtomicReference<String> lastPath = new AtomicReference<String>(null);

	public Html5Preparer(Context context) {
		this.context = context;
	}

	public void updateHtml5InThread(InputStream newZippedHtml5, DefaultCallback<String> callback) {
		prepareHtml5InThread(false, newZippedHtml5, callback);
	}

	public void prepareHtml5InThread(boolean itWasAnUpdate, DefaultCallback<String> callback) {
		prepareHtml5InThread(itWasAnUpdate, null, callback);
	}

	public String getLastPath() {
		// Polls every 500 ms until a path exists, so a call made before any preparation succeeds
		// never returns. An interrupt only cuts the current wait short.
		while (lastPath.get() == null) {
			LogZg.debug(Html5Preparer.class, "The lastPath is not done yet, waiting...");
			long time = 500;
			while (time > 0) {
				try {
					time -= ZonaGratis.getSafeSleep().sleep(time);
				} catch (InterruptedException e) {
					LogZg.debug(Html5Preparer.class, e + "", e);
					break;
				}
			}
		}
		return lastPath.get().contains("://") ? lastPath.get() : "file://" + lastPath.get() + File.separator;
	}

	private void prepareHtml5InThread(final boolean itWasAnUpdateOfApk, final InputStream newZippedHtml5, final DefaultCallback<String> callback) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if (writingFile.tryAcquire()) {
					final File dirBase = context.getDir(BASE_DIR_PATH, Context.MODE_PRIVATE);
					// The marker lives inside dirBase, so wiping dirBase below also deletes it.
					File donePath = new File(dirBase.getAbsolutePath() + File.separator + DONE_PATH);
					final boolean itIsAnUpdate = newZippedHtml5 != null;
					// A new stream or an APK upgrade deletes the marker, which forces the unzip
					// below.
					if (itIsAnUpdate || itWasAnUpdateOfApk) {
						LogZg.debug(Html5Preparer.class, "[HTML5] It seems to be an update or apk upgrade!");
						FileUtils.deleteQuietly(donePath);
					}
					try {
						final File dirTmp = context.getDir(TMP_DIR_PATH, Context.MODE_PRIVATE);
						// Any marker content other than exactly OK, such as a partial write,
						// counts as not done.
						if (!donePath.exists() || !"OK".equals(FileUtils.readFileToString(donePath))) {
							FileUtils.deleteQuietly(donePath);

							InputStream inputStream;
							if (itIsAnUpdate) {
								inputStream = newZippedHtml5;
							} else {
								inputStream = context.getAssets().open(context.getString(R.string.internalHtml5File), AssetManager.ACCESS_STREAMING);
							}

							// The old bundle is wiped before unpacking, so no files from a
							// previous bundle remain.
							FileUtils.deleteQuietly(dirBase);
							LogZg.debug(Html5Preparer.class, "[HTML5] Opening ZIP");

							// The stream is first copied to a file in the temp directory because
							// ZipUtility.unzip takes a File; the copy is deleted after unpacking.
							File zippedHtml5 = new File(dirTmp.getAbsolutePath() + File.separator + context.getString(R.string.internalHtml5File));
							FileUtils.deleteQuietly(zippedHtml5);
							FileUtils.copyInputStreamToFile(inputStream, zippedHtml5);
							ZipUtility.unzip(zippedHtml5, dirBase);
							FileUtils.deleteQuietly(zippedHtml5);

							// The marker is written last, so it exists only after a complete
							// unzip.
							FileUtils.writeStringToFile(donePath, "OK");
						}

						lastPath.set(dirBase.getAbsolutePath());

						// Reached both after a fresh unzip and when the marker already said OK.
						callback.success(lastPath.get());
					} catch (Exception e) {
						// Deleting the marker forces a fresh unzip on the next run. The error is
						// treated as fatal: it is logged, passed to the callback, and then the
						// process exits.
						FileUtils.deleteQuietly(donePath);
						LogZg.error(Html5Preparer.class, "[HTML5] FATAL: Error " + e + ". (PS: Did you forget to zip html5.zip?)", e);
						callback.error(e);
						System.exit(0);
					} finally {
						writingFile.release();
					}
				}
				return null;
			}
		}.execute();
	}

}
