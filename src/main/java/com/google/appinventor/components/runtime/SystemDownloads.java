/*
 * Static helpers around the system download service. They read one download row by id into a
 * Status snapshot, then turn its fields into a percentage, a message for a failure reason, and a
 * plain file path.
 */
package com.google.appinventor.components.runtime;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/** Helpers around the system DownloadManager. */
final class SystemDownloads {
    private SystemDownloads() {
    }

    static DownloadManager manager(Context context) {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    static Status query(Context context, long id) {
        // The cursor is closed in the finally block on every path, including the early null
        // return.
        Cursor cursor = manager(context).query(new DownloadManager.Query().setFilterById(id));
        try {
            // Returns null when no row has this id.
            if (cursor == null || !cursor.moveToFirst())
                return null;
            Status status = new Status();
            // Stores the raw status and reason codes of the download service; callers interpret
            // them.
            status.status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            status.done = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            status.total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            status.local = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            status.reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
            return status;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    static int percent(long done, long total) {
        // Gives 0 when the total is unknown (not positive) or nothing has arrived yet, and clamps
        // to 100. For example, 512 of 2048 bytes gives 25.
        return total > 0 && done > 0 ? (int) Math.min(100, done * 100L / total) : 0;
    }

    static String reasonText(int reason, String networkText) {
        switch (reason) {
            case DownloadManager.ERROR_FILE_ERROR:
                return "文件写入失败";
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                // Network-type failures share the text the caller passes in.
                return networkText;
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                return "手机存储空间不足";
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                return "找不到存储设备";
            case DownloadManager.ERROR_CANNOT_RESUME:
                return "下载中断，无法续传";
            default:
                // Other reasons from 400 to 599 are reported as a server status, so 404 gives
                // "服务器返回错误 404".
                if (reason >= 400 && reason < 600)
                    return "服务器返回错误 " + reason;
                return "下载失败（" + reason + "）";
        }
    }

    static String localPath(String uri) {
        if (uri == null)
            return "";
        Uri value = Uri.parse(uri);
        // A file URI becomes its path; any other scheme is returned unchanged, and null becomes
        // the empty text.
        return "file".equals(value.getScheme()) && value.getPath() != null
                ? value.getPath() : uri;
    }

    static final class Status {
        int status;
        long done;
        long total;
        String local;
        int reason;
    }
}
