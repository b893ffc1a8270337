package com.solrovia.garrabex.sdk.webserver;

import android.graphics.Bitmap;
import android.os.Build;

import bp.k_2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import vn.q_2;
import vn.t_2;

/**
 * Handles every path. Files are checked before bitmaps, so a name present in both serves the file.
 */
class WebServerRequestHandler implements k_2 {
    /**
     * Serves the hosted file or bitmap registered under the requested path.
     */
    @Override
    public void a(final q_2 request, final t_2 response, final bp.e_2 context) throws IOException {
        WebServerLog.logDebug("WebServerRequestHandler", "handle - request: " + request.toString() + ", response: " + response.toString());

        final WebServerSingleton webServer = WebServerSingleton.getInstance();

        // Strip the front '/'
        final String uri = request.p().a();

        // Assumes the path starts with '/': "/cover.png" becomes "cover.png".
        final String fileName = uri.substring(1, uri.length());

        final String filePath = webServer.getFilePath(fileName);

        WebServerLog.logVerbose("WebServerRequestHandler", "handle - filename: " + fileName + ", filePath: " + filePath);

        if (filePath != null) {
            // Construct the fie path and set it as the body of the response

            final File file = new File(filePath);
            // Fallback type. Before API 26, java.nio.file is unavailable, so files of any type are
            // labelled image/png. probeContentType may return null when it can't tell the type.
            String mimeType = "image/png";

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                mimeType = Files.probeContentType(file.getAbsoluteFile().toPath());
            }

            final oo.g_2 fileEntity = new oo.g_2(file, mimeType);

            response.d(fileEntity);
        } else {
            // Attempt to retrieve the bitmap
            final Bitmap bitmap = webServer.getBitmap(fileName);

            if (bitmap != null) {
                // Construct the byte array and set it as the body of the response
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();

                // The bitmap is compressed again on every request. The quality of 100 is ignored
                // for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);

                final byte[] byteArray = bos.toByteArray();

                response.d(new oo.d_2(byteArray, oo.f_2.C));
            } else {
                // Construct a error status code
                response.m(404);
            }
        }

        WebServerLog.logVerbose("WebServerRequestHandler", "handle - completed filename: " + fileName + ", filePath: " + filePath);
    }
}
