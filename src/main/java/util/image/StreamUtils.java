/*
 * Stream helpers for copying, draining and closing. Copying can stop early through a ContinueCheck
 * callback, which sees the bytes copied so far and an estimated total.
 */
package util.image;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class StreamUtils {

    public interface ContinueCheck {
        boolean shouldContinue(int copied, int total);
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (Exception e) {
            // best effort on close
        }
    }

    public static boolean copy(InputStream in, OutputStream out, ContinueCheck checker, int bufferSize) throws IOException {
        int contentLen = in.available();
        // available() is only an estimate. When it reports nothing, the total defaults to 500 KB,
        // which also keeps the division in shouldAbortCopy from dividing by zero.
        contentLen = contentLen <= 0 ? 500 * 1024 : contentLen; //default to 500KB if unknown

        byte[] buff = new byte[bufferSize];
        int read;

        int total = 0;

        // A false return means the copy was aborted, and the output is then not flushed.
        if (shouldAbortCopy(checker, total, contentLen)) return false;

        while ((read = in.read(buff, 0, buff.length)) != -1) {
            out.write(buff, 0, read);
            total += read;

            if (shouldAbortCopy(checker, total, contentLen)) return false;
        }

        out.flush();

        return true;
    }

    public static void drain(InputStream in) {
        byte[] ignored = new byte[32 * 1024];
        try {
            int read;
            do {
                read = in.read(ignored, 0, ignored.length);
            } while (read != -1);
        } catch (IOException e) {
            // ignoring, during drain
        } finally {
            closeQuietly(in);
        }
    }

    private static boolean shouldAbortCopy(ContinueCheck checker, int bytesCopied, int bytesTotal) {
        if (checker != null) {
            if (!checker.shouldContinue(bytesCopied, bytesTotal)) {
                // abort only while less than 75% has been copied
                if ((100L * bytesCopied / bytesTotal) < 75) {
                    return true;
                }
            }
        }
        return false;
    }
}
