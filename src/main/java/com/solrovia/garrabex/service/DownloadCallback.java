package com.solrovia.garrabex.service;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.Callback;

import util.image.StreamUtils;

public final class DownloadCallback implements Callback {
    public final DownloadService service;

    public DownloadCallback (DownloadService service) {
        this.service = service;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        service.bDownloadInProgress = false;
        service.mNotificationManager.cancelAll();

        Intent intent = new Intent("notify_download_failed");
        intent.putExtra("EXTRA_ERROR", e);

        service.mLocalBroadcastManager.sendBroadcast(intent);

        service.stopForegroundService();
        service.stopSelf();
    }

    @Override
    public final void onResponse(Call call, Response response) {
        if (!response.isSuccessful() || response.body() == null) {
            service.mNotificationManager.cancelAll();

            Intent intent = new Intent("notify_download_failed");

            service.mLocalBroadcastManager.sendBroadcast(intent);

            service.stopForegroundService();
            service.stopSelf();
        } else {
            OutputStream outputStream = null;
            InputStream inputStream = null;
            try {
                byte[] singleDownloadBufferForStreaming;
                Uri fileExportProviderUri = null;

                long lFileLength = service.getFileLength(response);
                String contentDisposition = response.header("content-disposition");

                service.updateFilename(contentDisposition);

                //open input stream to receive downloading file's bytes
                inputStream = response.body().byteStream();

                //open output stream to write data to a file
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, service.mFilename);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

                    Uri externalUri = MediaStore.Files.getContentUri("external");

                    Uri uri = service.getContentResolver().insert(externalUri, values);

                    outputStream = service.getContentResolver().openOutputStream(uri);
                    fileExportProviderUri = uri;

                } else {
                    File downloadapkFile = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS),
                            service.mFilename);

                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        outputStream = Files.newOutputStream(downloadapkFile.toPath());
                    } else {
                        outputStream = new FileOutputStream(downloadapkFile);
                    }

                    Uri fileExportUri = FileProvider.getUriForFile(
                            service, "com.philips.garrabex.provider", downloadapkFile);

                    fileExportProviderUri = fileExportUri;
                }

                //download data
                long totalBytesRead = 0;
                singleDownloadBufferForStreaming = new byte[8 * 1024];
                int iUpdateProgessPercentage = 0;
                int iTempUpdateProgessPercentage = 0;
                int bytesRead;

                // stop at end of stream or when the download was cancelled
                while (((bytesRead = inputStream.read(singleDownloadBufferForStreaming)) != -1)
                        && service.bDownloadInProgress) {

                    outputStream.write(singleDownloadBufferForStreaming, 0, bytesRead);
                    totalBytesRead += bytesRead;

                    if (lFileLength == -1) {
                        iTempUpdateProgessPercentage = 80;
                    } else {
                        iTempUpdateProgessPercentage = (int) (100 * totalBytesRead / lFileLength);
                    }

                    if (iTempUpdateProgessPercentage > iUpdateProgessPercentage) {
                        iUpdateProgessPercentage = iTempUpdateProgessPercentage;
                        service.updateNotification(iUpdateProgessPercentage);
                    }
                }

                if (lFileLength == -1) {
                    iUpdateProgessPercentage = 100;
                    service.updateNotification(iUpdateProgessPercentage);
                }

                outputStream.flush();

                // close streams when we're done using them
                outputStream.close();
                inputStream.close();

                service.bDownloadInProgress = false;

                if (bytesRead == -1 && totalBytesRead >= lFileLength) {
                    service.showDownloadCompletedNotification(fileExportProviderUri);
                    Intent completedIntent = new Intent("notify_download_complete");
                    completedIntent.putExtra("notify_download_file", fileExportProviderUri);

                    service.mLocalBroadcastManager.sendBroadcast(completedIntent);
                }
            } catch (Exception e) {
                StreamUtils.closeQuietly(outputStream);
                StreamUtils.closeQuietly(inputStream);
                response.close();
                service.bDownloadInProgress = false;
                e.printStackTrace();

                Intent intent = new Intent("notify_download_failed");
                intent.putExtra("EXTRA_ERROR", e);

                service.mLocalBroadcastManager.sendBroadcast(intent);

                service.stopForegroundService();
                service.stopSelf();
            }
        }
    }
}
