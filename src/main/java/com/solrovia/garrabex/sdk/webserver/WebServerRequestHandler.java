package com.solrovia.garrabex.sdk.webserver;

import android.graphics.Bitmap;
import android.os.Build;

import org.apache.http.protocol.HttpRequestHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * Handles every path. Files are checked before bitmaps, so a name present in both serves the file.
 */
class WebServerRequestHandler implements HttpRequestHandler {
    /**
     * Serves the hosted file or bitmap registered under the requested path.
     */
    @Override
    public void handle(final HttpRequest request, final HttpResponse response, final org.apache.http.protocol.HttpContext context) throws IOException {
        WebServerLog.logDebug("WebServerRequestHandler", "handle - request: " + request.toString() + ", response: " + response.toString());

        final WebServerSingleton webServer = WebServerSingleton.getInstance();

        // Strip the front '/'
        final String uri = request.getRequestLine().getUri();

        // Assumes the path starts with '/': "/cover.png" becomes "cover.png".
        final String fileName = uri.substring(1, uri.length());

        final String filePath = webServer.getFilePath(fileName);

        WebServerLog.logVerbose("WebServerRequestHandler", "handle - filename: " + fileName + ", filePath: " + filePath);

        if (filePath != null) {
            // Construct the fie path and set it as the body of the response

            final File file = new File(filePath);
            // Fallback type. Before API 26, java.nio.file is unavailable, so the type is guessed from
            // the file name, else image/png. probeContentType may return null when it can't tell the type.
            String mimeType = "image/png";

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                mimeType = Files.probeContentType(file.getAbsoluteFile().toPath());
            } else {
                final String guessedType = java.net.URLConnection.guessContentTypeFromName(file.getName());
                if (guessedType != null) {
                    mimeType = guessedType;
                }
            }

            final org.apache.http.entity.FileEntity fileEntity = new org.apache.http.entity.FileEntity(file, mimeType);

            response.setEntity(fileEntity);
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

                response.setEntity(new org.apache.http.entity.ByteArrayEntity(byteArray, org.apache.http.entity.ContentType.IMAGE_PNG));
            } else {
                // Construct a error status code
                response.setStatusCode(HttpStatus.SC_NOT_FOUND);
            }
        }

        WebServerLog.logVerbose("WebServerRequestHandler", "handle - completed filename: " + fileName + ", filePath: " + filePath);
    }
}
