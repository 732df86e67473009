/*
 * Installs itself as the process-wide handler for uncaught exceptions. Each crash's time, app
 * version and stack trace go to a new file under Config.LOCAL_LOG_PATH before the exception is
 * handed to the handler that was installed before. init must run with a context before any crash,
 * because saving reads the package manager through it. sendPreviousReportsToServer posts each
 * saved file as UTF-8 plain text through the app's Volley queue and deletes a file only after a
 * successful response.
 */
package com.quarinia.dmyb.application;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 未捕获异常处理：把错误报告写到Config.LOCAL_LOG_PATH，下次启动时上传到服务器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final CrashHandler INSTANCE = new CrashHandler();

	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		mContext = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Skipping itself stops a second init from storing this handler as its own delegate, which
		// would make uncaughtException call itself without end.
		if (current != this) {
			mDefaultHandler = current;
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			saveCrashReport(ex);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Saving comes first and an IOException is only printed, so the previous handler still
		// runs even when the report cannot be written.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveCrashReport(Throwable ex) throws IOException {
		StringWriter report = new StringWriter();
		PrintWriter writer = new PrintWriter(report);
		Date now = new Date();
		writer.println("time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now));
		try {
			PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			writer.println("version: " + info.versionName + " (" + info.versionCode + ")");
		} catch (PackageManager.NameNotFoundException e) {
			writer.println("version: unknown");
		}
		ex.printStackTrace(writer);
		writer.flush();

		File dir = new File(Config.LOCAL_LOG_PATH);
		dir.mkdirs();
		// The file is named after the crash time in milliseconds, as crash-<millis>.log, so
		// separate crashes get separate files.
		FileOutputStream out = new FileOutputStream(new File(dir, "crash-" + now.getTime() + ".log"));
		try {
			out.write(report.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * 上传以前保存的错误报告，服务器接收后删除
	 */
	public void sendPreviousReportsToServer() {
		File[] reports = new File(Config.LOCAL_LOG_PATH).listFiles();
		// listFiles returns null when the directory does not exist or cannot be listed, which is
		// treated as having no reports.
		if (reports == null) {
			return;
		}
		for (final File report : reports) {
			final byte[] body;
			try {
				body = Files.readAllBytes(report.toPath());
			} catch (IOException e) {
				// An unreadable file is skipped and left in place for a later call.
				continue;
			}
			StringRequest request = new StringRequest(Request.Method.POST, Config.UPLOAD_LOG_URL,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							// Deleting only on a successful response keeps a report whose upload
							// failed, so the next call sends it again.
							report.delete();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
						}
					}) {
				@Override
				public String getBodyContentType() {
					return "text/plain; charset=utf-8";
				}

				@Override
				public byte[] getBody() {
					return body;
				}
			};
			DMYBApplication.getInstance().getRequestQueue().add(request);
		}
	}
}
