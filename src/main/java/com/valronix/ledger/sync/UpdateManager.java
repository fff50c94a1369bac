/*
 * Asks the update server whether a newer build exists, offers it in a dialog, downloads the
 * package inside the app, verifies it and hands it to the system installer. checkAsync makes the
 * network request on a background thread, stores the check time and whether an update is available
 * in Settings, then posts show or showLatest to the UI thread. Pressing the download button in
 * show calls downloadInApp, which streams the file into the cache while a progress dialog updates,
 * checks its SHA-256 digest and signing certificates, and then calls installApk. Static atomic
 * flags allow only one check and one download at a time.
 */
package com.valronix.ledger.sync;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valronix.ledger.R;
import com.valronix.ledger.data.Settings;
import com.valronix.ledger.ui.DialogUi;
import com.valronix.ledger.ui.TransferPrompt;
import com.valronix.ledger.update.ApkFileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class UpdateManager {
  /**
   * Fifteen minutes in milliseconds; every automatic check after the first one in the process is
   * measured against the stored last-check time.
   */
  private static final long AUTO_CHECK_INTERVAL = 15 * 60 * 1000L;

  /**
   * Set while a check thread runs and cleared in its finally block, so a failed request can never
   * leave it stuck.
   */
  private static final AtomicBoolean checking = new AtomicBoolean(false);
  /**
   * Set while a download runs and cleared on the UI thread once the progress dialog has been
   * closed.
   */
  private static final AtomicBoolean downloading = new AtomicBoolean(false);
  private static boolean launchChecked;
  /**
   * Held only in memory, so a new process can prompt again for the same version.
   */
  private static int lastAutoPromptVersion;
  /**
   * True from the moment show builds the dialog until that dialog is dismissed.
   */
  private static volatile boolean showing;

  private UpdateManager() {}

  public static boolean isShowing() {
    return showing;
  }

  /**
   * Manual checks skip the interval and the once-per-version rule, and report every outcome;
   * automatic checks fail silently.
   */
  public static void checkAsync(Activity activity, boolean manual) {
    Context appContext = activity.getApplicationContext();
    Settings settings = new Settings(appContext);
    long now = System.currentTimeMillis();

    // Automatic checks run once per launch, then at most once per interval.
    if (!manual) {
      // The first automatic check ignores the stored time; a second one whose stored time is 5
      // minutes old returns, because 300000 < 900000.
      if (!launchChecked) {
        launchChecked = true;
      } else if (now - settings.updateCheckAt() < AUTO_CHECK_INTERVAL) {
        return;
      }
    }
    // A manual check that arrives while another is running gets a toast; an automatic one just
    // returns.
    if (!checking.compareAndSet(false, true)) {
      if (manual) Toast.makeText(activity, "正在检查更新", Toast.LENGTH_SHORT).show();
      return;
    }

    // Both values are read on the calling thread, before the worker starts.
    long currentCode = currentVersionCode(activity);
    String serverUrl = settings.serverUrl();
    new Thread(() -> {
      try {
        JSONObject remote = ApiClient.update(serverUrl);
        // A missing versionCode becomes 0, which is never above the current code, so it counts as
        // up to date.
        int latest = remote.optInt("versionCode", 0);
        String latestName = remote.optString("versionName", "");
        // Reached only after a successful response; a failed request keeps the old timestamp, so
        // the interval does not delay the next automatic retry.
        settings.setUpdateCheckAt(now);
        if (latest <= currentCode) {
          settings.clearUpdateAvailable();
          if (manual) activity.runOnUiThread(() -> showLatest(activity, latestName));
          return;
        }

        settings.setUpdateAvailable(latest, latestName);
        // Automatic checks prompt only once per remote version.
        if (!manual) {
          if (lastAutoPromptVersion == latest) return;
          lastAutoPromptVersion = latest;
        }
        // Manual checks also record the prompt, even when they repeat a version already shown.
        settings.setUpdatePrompt(latest, now);

        String notes = remote.optString("notes", "");
        String apkUrl = remote.optString("apkUrl", "");
        String sha = remote.optString("sha256", "");
        boolean force = remote.optBoolean("force", false);
        // A size of 0 hides the size label and leaves the download progress with no fallback
        // total.
        long size = remote.optLong("size", 0);
        activity.runOnUiThread(() -> show(activity, latestName, notes, apkUrl, sha, size, force));
      } catch (ApiClient.ApiException e) {
        // The API error's own message is shown; any other failure falls through to the generic
        // message below.
        if (manual) activity.runOnUiThread(() -> Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show());
      } catch (Exception e) {
        if (manual) activity.runOnUiThread(() -> Toast.makeText(activity, "检查更新失败，请确认服务器已启动", Toast.LENGTH_LONG).show());
      } finally {
        checking.set(false);
      }
    }, "valronix-update-check").start();
  }

  private static void show(Activity activity, String latestVersion, String notes, String apkUrl, String sha, long size, boolean force) {
    if (activity.isFinishing() || activity.isDestroyed()) return;
    // When this returns early, lastAutoPromptVersion has already been set, so automatic checks
    // will not offer this version again in this process.
    if (TransferPrompt.isShowing()) return;
    showing = true;
    String current = currentVersionName(activity);
    Dialog dialog = DialogUi.create(activity, R.layout.dialog_update);
    TextView title = dialog.findViewById(R.id.update_title);
    TextView badge = dialog.findViewById(R.id.update_version_badge);
    TextView versions = dialog.findViewById(R.id.update_versions);
    TextView notesView = dialog.findViewById(R.id.update_notes);
    TextView sizeView = dialog.findViewById(R.id.update_size);
    TextView later = dialog.findViewById(R.id.update_later);
    TextView now = dialog.findViewById(R.id.update_now);

    title.setText("发现新版本");
    // An empty version name shows "NEW" rather than a bare "v".
    badge.setText(latestVersion.isEmpty() ? "NEW" : "v" + latestVersion);
    versions.setText("v" + current + "  →  v" + (latestVersion.isEmpty() ? "新版本" : latestVersion));
    notesView.setText(notes == null || notes.trim().isEmpty() ? "这次更新包含体验改进和细节优化。" : notes.trim());
    if (size > 0) {
      sizeView.setText(formatSize(size));
    } else {
      sizeView.setVisibility(View.GONE);
    }

    // A forced update cannot be postponed or dismissed.
    if (force) {
      later.setVisibility(View.GONE);
      dialog.setCancelable(false);
      dialog.setCanceledOnTouchOutside(false);
    } else {
      later.setOnClickListener(v -> dialog.dismiss());
    }
    now.setOnClickListener(v -> {
      // Dismissing first clears showing through the dismiss listener before the download dialog
      // appears.
      dialog.dismiss();
      downloadInApp(activity, apkUrl, sha, latestVersion, size);
    });
    dialog.setOnDismissListener(d -> showing = false);
    DialogUi.show(dialog, activity);
  }

  private static void showLatest(Activity activity, String remoteVersion) {
    if (activity.isFinishing() || activity.isDestroyed()) return;
    String current = currentVersionName(activity);
    // If the server sent no version name, the current name is shown on both lines.
    String shown = (remoteVersion == null || remoteVersion.isEmpty()) ? current : remoteVersion;
    Dialog dialog = DialogUi.create(activity, R.layout.dialog_notice);
    TextView title = dialog.findViewById(R.id.notice_title);
    TextView body = dialog.findViewById(R.id.notice_body);
    title.setText("已是最新版本");
    body.setText("当前版本  v" + current + "\n服务器版本  v" + shown + "\n\n有新版本时会在这里提示，并支持应用内下载。");
    View action = dialog.findViewById(R.id.notice_action);
    action.setOnClickListener(v -> dialog.dismiss());
    DialogUi.show(dialog, activity);
  }

  /**
   * Called on the UI thread from the dialog button; the progress dialog cannot be cancelled, so it
   * stays until the worker finishes.
   */
  private static void downloadInApp(Activity activity, String apkUrl, String sha, String version, long size) {
    if (apkUrl == null || apkUrl.isEmpty()) {
      Toast.makeText(activity, "更新地址为空", Toast.LENGTH_SHORT).show();
      return;
    }
    if (!downloading.compareAndSet(false, true)) {
      Toast.makeText(activity, "正在下载更新", Toast.LENGTH_SHORT).show();
      return;
    }

    Dialog dialog = DialogUi.create(activity, R.layout.dialog_download);
    dialog.setCancelable(false);
    TextView percent = dialog.findViewById(R.id.download_percent);
    TextView status = dialog.findViewById(R.id.download_status);
    TextView versionView = dialog.findViewById(R.id.download_version);
    ProgressBar bar = dialog.findViewById(R.id.download_bar);
    versionView.setText(version == null || version.isEmpty() ? "NEW" : "v" + version);
    percent.setText("0%");
    status.setText("正在准备下载…");
    DialogUi.show(dialog, activity);

    new Thread(() -> {
      File outFile = null;
      String error = null;
      try {
        File dir = new File(activity.getCacheDir(), "updates");
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("无法创建下载目录");
        // Remove packages left over from earlier downloads.
        File[] old = dir.listFiles((d, name) -> name.endsWith(".apk"));
        if (old != null) for (File file : old) file.delete();
        // Anything other than letters, digits, dot, underscore and hyphen is removed, so "1.2.0
        // beta" becomes the file valronix-1.2.0beta.apk; a null or empty result uses "update".
        String safeVersion = version == null ? "" : version.replaceAll("[^0-9A-Za-z._-]", "");
        if (safeVersion.isEmpty()) safeVersion = "update";
        outFile = new File(dir, "valronix-" + safeVersion + ".apk");

        URL url = new URL(apkUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(7000);
        conn.setReadTimeout(30000);
        conn.setInstanceFollowRedirects(true);
        int code = conn.getResponseCode();
        // Any status other than 200 closes the connection and fails, with the code in the message.
        if (code != HttpURLConnection.HTTP_OK) {
          conn.disconnect();
          throw new IOException("下载失败（" + code + "）");
        }
        // Fall back to the advertised size when the server sends no length.
        long total = conn.getContentLength();
        // getContentLength returns -1 when the length is unknown; if the advertised size is also
        // 0, progress stays at 0%.
        if (total <= 0) total = size;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(outFile)) {
          byte[] buf = new byte[16384];
          long read = 0;
          int n;
          int lastProgress = -1;
          while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            // Each chunk is written and hashed in the same pass, so the digest covers exactly the
            // bytes saved.
            digest.update(buf, 0, n);
            read += n;
            // For 3,000,000 of 12,000,000 bytes this gives 25; min keeps it at 100 if more bytes
            // arrive than expected.
            int progress = total > 0 ? (int) Math.min(100, read * 100 / total) : 0;
            // The UI thread is updated only when the percentage changes, at most 101 times.
            if (progress != lastProgress) {
              lastProgress = progress;
              activity.runOnUiThread(() -> {
                bar.setProgress(progress);
                percent.setText(progress + "%");
                status.setText("正在下载更新… " + progress + "%");
              });
            }
          }
        }
        // The digest is compared only when the server supplied one, and letter case is ignored.
        if (sha != null && !sha.isEmpty()) {
          String actual = toHex(digest.digest());
          if (!actual.equalsIgnoreCase(sha)) throw new IOException("安装包校验失败，请重试");
        }
        if (!matchesInstalledPackage(activity, outFile)) throw new IOException("安装包签名与当前应用不一致");
      } catch (Exception e) {
        // Any failure deletes the partial file, and a null exception message is replaced by a
        // generic one.
        if (outFile != null) outFile.delete();
        error = e.getMessage() == null ? "下载失败，请重试" : e.getMessage();
        outFile = null;
      }
      File finalFile = outFile;
      String finalError = error;
      activity.runOnUiThread(() -> {
        // Exceptions from dismiss are swallowed, so the flag reset and the result handling below
        // still run.
        try { dialog.dismiss(); } catch (Exception ignored) {}
        downloading.set(false);
        if (finalError != null) {
          Toast.makeText(activity, finalError, Toast.LENGTH_LONG).show();
        } else if (finalFile != null) {
          installApk(activity, finalFile);
        }
      });
    }, "valronix-update-download").start();
  }

  /**
   * On Android 8 and later, without install permission, this opens the settings screen and stops;
   * the user must tap download again, which downloads the file again.
   */
  private static void installApk(Activity activity, File file) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && !activity.getPackageManager().canRequestPackageInstalls()) {
      Toast.makeText(activity, "请允许轻账安装应用，然后再次点“下载更新”", Toast.LENGTH_LONG).show();
      try {
        activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
            Uri.parse("package:" + activity.getPackageName())));
      } catch (Exception e) {
        Toast.makeText(activity, "请到系统设置中允许安装未知应用", Toast.LENGTH_LONG).show();
      }
      return;
    }
    // The file goes out as a content URI with a read grant, and the ClipData carries that grant to
    // the installer.
    Uri uri = ApkFileProvider.uriFor(activity, file);
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(uri, "application/vnd.android.package-archive");
    intent.setClipData(ClipData.newRawUri("apk", uri));
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      activity.startActivity(intent);
      Toast.makeText(activity, "已打开安装器，请确认安装", Toast.LENGTH_LONG).show();
    } catch (Exception e) {
      Toast.makeText(activity, "无法打开系统安装器", Toast.LENGTH_LONG).show();
    }
  }

  /**
   * True only if the package parses, has this app's package name, and both it and the installed
   * app have signature sets that are non-empty and equal; any exception gives false.
   */
  @SuppressWarnings("deprecation")
  private static boolean matchesInstalledPackage(Context context, File apk) {
    try {
      PackageManager pm = context.getPackageManager();
      PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
      if (archive == null || !context.getPackageName().equals(archive.packageName)) return false;
      PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
      if (archive.signatures == null || archive.signatures.length == 0
          || installed.signatures == null || installed.signatures.length == 0) return false;
      // Comparing sets ignores order and repeated entries.
      return new HashSet<>(Arrays.asList(archive.signatures))
          .equals(new HashSet<>(Arrays.asList(installed.signatures)));
    } catch (Exception e) {
      return false;
    }
  }

  private static String toHex(byte[] bytes) {
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    // For a Byte, %02x adds 256 to negative values, so -1 becomes "ff" and a 32-byte digest
    // becomes 64 lowercase characters.
    for (byte b : bytes) sb.append(String.format("%02x", b));
    return sb.toString();
  }

  private static int dp(Activity activity, int value) {
    // At density 2.75, a value of 16 becomes 44 pixels.
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }

  private static String currentVersionName(Context context) {
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      // Returns an empty string when the name is null or the lookup fails.
      return info.versionName != null ? info.versionName : "";
    } catch (Exception e) {
      return "";
    }
  }

  private static long currentVersionCode(Context context) {
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      // On Android 9 and later the long code is used, because it includes the high bits; a failed
      // lookup gives 0.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return info.getLongVersionCode();
      return info.versionCode;
    } catch (Exception e) {
      return 0;
    }
  }

  private static String formatSize(long size) {
    // 1,048,576 bytes or more shows one decimal in MB, for example 5,452,595 bytes gives "5.2 MB";
    // smaller sizes give whole KB, for example 800,000 bytes gives "781 KB".
    if (size >= 1024 * 1024) return String.format(Locale.CHINA, "%.1f MB", size / 1024d / 1024d);
    return String.format(Locale.CHINA, "%.0f KB", size / 1024d);
  }
}
