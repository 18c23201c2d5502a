/*
 * Keeps local copies of server configuration files up to date and opens them for reading. The
 * update methods build a URL on the billing host and hand it to updateFile, which runs a
 * FileDownloadThread either inline or through SdkUtils.executeTask. The thread saves the download
 * and records the time per file in settings, and some URLs send that time back as since. openFile
 * prefers a downloaded copy in internal storage and falls back to the bundled asset of the same
 * name. updateLocalCache limits the channel, escrow and blacklist refresh to three runs a day
 * unless it is forced.
 */
package me.gall.totalpay.android;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import com.payment.sdk.util.Logger;
import com.payment.sdk.util.PaymentSettings;

public final class DataFileManager {

	private Context context;
	static final String TP_LAST_UPDATE_TIMESTAMP = "TP_LAST_UPDATE_TIMESTAMP";
	final static String CHANNEL_CONF_FILE = "channel.conf";
	final static String CHARGES_CONF_FILE = "totalpay.conf";
	final static String ESCROW_CONF_FILE = "escrow.conf";
	final static String SMS_BLACKLIST_FILE = "blacklist.conf";

	/**
	 * Shared instance. Each getInstance call replaces its context with the one passed in.
	 */
	private static DataFileManager dataFileManager;

	private DataFileManager(Context ctx) {
		context = ctx;
	}

	public static DataFileManager getInstance(Context ctx) {
		if (dataFileManager == null)
			dataFileManager = new DataFileManager(ctx);
		dataFileManager.context = ctx;
		return dataFileManager;
	}

	/**
	 * Key for today's update counter. Max 3 updates per day.
	 * 
	 * @return year and day of year
	 */
	private String getTodayTimestamp() {
		// Gives "<year>-<dayOfYear>" from the device calendar, so the key changes at local
		// midnight and each day's counter starts at 0.
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		int day_of_year = now.get(Calendar.DAY_OF_YEAR);
		return new StringBuilder().append(year).append("-").append(day_of_year)
				.toString();
	}

	/**
	 * Update blacklist, async.
	 */
	private void updateBlacklist(String channelId) {
		// since is the time of the last successful blacklist download, or 0 before the first one,
		// so the server can answer 304 when nothing changed.
		updateFile(BillingManager.getBillingHost(context) + "blacklist?since="
				+ getFileUpdateTimestamp(SMS_BLACKLIST_FILE) + "&cid="
				+ channelId, SMS_BLACKLIST_FILE, false);

	}

	private void updateChannel() {
		updateFile(BillingManager.getBillingHost(context) + "channel/"
				+ TotalPayManager.getChannelId(context), CHANNEL_CONF_FILE,
				false);
	}

	/**
	 * Update escrow payments, async.
	 */
	private void updateEscrowPayments(String channelId) {
		updateFile(BillingManager.getBillingHost(context) + "escrow/"
				+ channelId + "?carrier=" + SdkUtils.getCurrentCarrier(),
				ESCROW_CONF_FILE, false);
	}

	/**
	 * Reads "<filename>_TP_LAST_UPDATE_TIMESTAMP", for example
	 * "escrow.conf_TP_LAST_UPDATE_TIMESTAMP", and defaults to 0 when the file was never
	 * downloaded.
	 */
	public final long getFileUpdateTimestamp(String filename) {
		return PaymentSettings
				.getSetting(context)
				.getLong(
						new StringBuilder().append(filename)
								.append("_TP_LAST_UPDATE_TIMESTAMP").toString(),
						0);
	}

	public final InputStream openFile(String filename) {
		InputStream inputStream = null;
		try {
			// A downloaded copy in internal storage takes precedence over the asset. The method
			// returns null when neither exists, and the caller must close the stream.
			inputStream = context.openFileInput(filename);
		} catch (Exception updatedFileNotFound) {
			Logger.d(
					SdkUtils.getLogName(getClass()),
					"Updated " + filename
							+ " not found. Try default one."
							+ updatedFileNotFound);
			try {
				inputStream = context.getAssets().open(filename);
			} catch (IOException offlineFileNotFound) {
				Logger.d(SdkUtils.getLogName(getClass()), "Offline " + filename
						+ " not found in assets. " + offlineFileNotFound);
			}
		}
		return inputStream;
	}

	public final void setFileUpdateTimestamp(String filename, long timestamp) {
		PaymentSettings
				.getSetting(context)
				.edit()
				.putLong(
						new StringBuilder().append(filename)
								.append("_TP_LAST_UPDATE_TIMESTAMP").toString(),
						timestamp).commit();
	}

	/**
	 * Update payments, async.
	 */
	public final void updateChargesPayments(String channelId) {
		updateFile(BillingManager.getBillingHost(context) + "payments/"
				+ channelId + "/@all?uid="
				+ SdkUtils.getDeviceUniqueID(context) + "&since="
				+ getFileUpdateTimestamp(CHARGES_CONF_FILE), CHARGES_CONF_FILE,
				false);
	}

	public final void updateFile(String uri, String filename, boolean force) {
		FileDownloadThread fileDownload = new FileDownloadThread(context, uri,
				filename);
		// force runs the download on the calling thread and blocks until it ends; otherwise the
		// download is queued.
		if (force)
			fileDownload.run();
		else
			SdkUtils.executeTask(fileDownload);
	}

	/**
	 * Update local cache by request.
	 */
	public final void updateLocalCache(String channelId, boolean isMustUpdate) {
		if (channelId != null && channelId.length() > 0) {
			// count is how many refreshes started today, not how many succeeded. Counts 0, 1 and 2
			// let the refresh run and become 1, 2 and 3. A fourth call sees 3 and returns, unless
			// isMustUpdate is set.
			int count = PaymentSettings.getSetting(context).getInt(
					getTodayTimestamp(), 0);
			if (count > 2 && !isMustUpdate) {
				Logger.d(
						SdkUtils.getLogName(getClass()),
						new StringBuilder()
								.append(getTodayTimestamp())
								.append(" already update ")
								.append(count)
								.append(" times.").toString());
				return;
			}

			// The three downloads are only started here, asynchronously, so the counter is written
			// before any of them finishes. Charges payments are not part of this refresh.
			updateChannel();
			updateEscrowPayments(channelId);
			updateBlacklist(channelId);
			count++;
			PaymentSettings.getSetting(context).edit()
					.putInt(getTodayTimestamp(), count).commit();
		}
	}

	/**
	 * Download remote conf file and save it to local storage.
	 */
	private final class FileDownloadThread extends Thread {

		private Context context;
		private String url;
		private String filename;

		public FileDownloadThread(Context context, String url, String filename) {
			this.context = context;
			this.url = url;
			this.filename = filename;
		}

		@Override
		public final void run() {
			HttpURLConnection urlConn = null;
			try {
				URL path = new URL(url);
				Logger.d(SdkUtils.getLogName(getClass()),
						"FILE:" + path.toString());
				urlConn = (HttpURLConnection) path.openConnection();
				urlConn.setDoInput(true);
				urlConn.setConnectTimeout(10 * 1000);// 10 seconds.
				urlConn.setRequestMethod("GET");
				urlConn.connect();
				int responseCode = urlConn.getResponseCode();
				Logger.d(SdkUtils.getLogName(getClass()), "ResponseCode:"
						+ responseCode);
				// A 304 answer leaves both the file and its timestamp as they were.
				if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
					Logger.d(SdkUtils.getLogName(getClass()), "Nothing to update.");
					return;
				}
				if (responseCode != HttpURLConnection.HTTP_OK)
					throw new Exception("responseCode:" + responseCode);
				Logger.d(SdkUtils.getLogName(getClass()), "Ready to update.");
				// Downloads beside the file and replaces it only when complete.
				OutputStream outStream = context.openFileOutput(filename + ".tmp",
						Context.MODE_PRIVATE);
				try {
					SdkUtils.copy(urlConn.getInputStream(), outStream);
				} finally {
					outStream.close();
				}
				// If the rename fails, the old file stays in place and the timestamp does not
				// move.
				if (!context.getFileStreamPath(filename + ".tmp").renameTo(
						context.getFileStreamPath(filename)))
					throw new IOException("Can't replace " + filename);
				long timestamp = System.currentTimeMillis();
				// Device clock time after a successful replace. Later since queries send this
				// value.
				setFileUpdateTimestamp(filename, timestamp);
				Logger.d(SdkUtils.getLogName(getClass()),
						"Update complete at " + timestamp);
			} catch (Exception e) {
				// Every failure is only logged, so callers get no signal and the next refresh
				// tries again.
				Logger.d(SdkUtils.getLogName(getClass()), "Network problem:" + e
						+ ". Will try it next time.");
			} finally {
				if (urlConn != null)
					urlConn.disconnect();
				urlConn = null;
			}
		}
	}

}
