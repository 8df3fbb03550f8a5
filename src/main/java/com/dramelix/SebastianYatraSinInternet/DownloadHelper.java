package com.dramelix.SebastianYatraSinInternet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

// Downloads a URI into a file over HTTP, reporting its progress to a callback.
public final class DownloadHelper {

    // Told the size of a download and its progress; answers whether to stop.
    public interface ProgressCallback {
        void setTotalBytes(long totalBytes);

        int getProgressThreshold();

        // Returning true stops the download.
        boolean onProgress(long progressBytes);
    }

    private DownloadHelper() {
    }

    /**
     * Fails with an IOException for an HTTP error status or a refused Content-Type. A download
     * stopped by the callback, or broken off by an error, leaves no file behind.
     */
    public static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            // Only codes of 400 and up fail here; other codes go on to read the body.
            if (responseCode >= 400) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after the first semicolon are ignored, so "audio/mpeg; charset=x"
                // compares as "audio/mpeg", case-insensitively.
                String mimeType = contentType.split(";")[0].trim();
                for (String refused : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(refused)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                    }
                }
            }
            // The total is -1 when the server sends no length.
            callback.setTotalBytes(connection.getContentLengthLong());
            // A threshold of zero or less becomes 1, so every read is reported.
            long threshold = Math.max(callback.getProgressThreshold(), 1);
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                long reportedBytes = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // Reports at most once per threshold of bytes. With a threshold of 100000 and
                    // full 8192-byte reads, the first report comes after 13 reads, at 106496
                    // bytes.
                    if (progressBytes - reportedBytes >= threshold) {
                        reportedBytes = progressBytes;
                        if (callback.onProgress(progressBytes)) {
                            stopped = true;
                            break;
                        }
                    }
                }
                // The bytes after the last report are reported once more, so the callback sees the
                // final total unless it stopped earlier. A stop here also deletes the file.
                if (!stopped && reportedBytes != progressBytes) {
                    stopped = callback.onProgress(progressBytes);
                }
            } catch (IOException e) {
                // Runs after try-with-resources has closed both streams, so the file is no longer
                // open when it is deleted.
                file.delete();
                throw e;
            }
            if (stopped) {
                file.delete();
            }
        } finally {
            // Disconnects on every path, including the HTTP status and content type failures.
            connection.disconnect();
        }
    }
}
