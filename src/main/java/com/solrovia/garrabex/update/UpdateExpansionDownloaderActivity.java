/*
 * Shows expansion-file download progress and then verifies the files. If the files are missing, it
 * asks the downloader service to start and mirrors the service's state and progress callbacks in a
 * panel with pause/resume, Wi‑Fi settings and retry buttons. If the files are present, or the
 * service reports state 5, a background task re-reads every ZIP entry, checks its CRC32, reports
 * progress through the same display method, then sets result 5001 and finishes. The client stub is
 * connected in onStart, disconnected in onStop and registered with the service in
 * onServiceConnected.
 */
package com.solrovia.garrabex.update;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Messenger;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;

import expansion.ExpansionAlarmUtils;
import expansion.ExpansionMessengerFactory;
import expansion.ExpansionStrings;
import expansion.DownloaderClientCallback;
import expansion.ExpansionDownloader;
import expansion.ExpansionClientStub;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.zip.CRC32;

import app.ui.MediumPriorityAsyncTask;

/**
 * The update's expansion file downloader activity that displays while the expansion files are being downloaded. Also provides UI for
 * user interaction when expansion file download error occurs.
 */
public class UpdateExpansionDownloaderActivity extends Activity implements DownloaderClientCallback {
    /**
     * Current mode of the primary button; flipped by its click handler and overwritten from each
     * state callback through setPausedState.
     */
    private boolean paused;
    /**
     * Set by onDestroy or by the cancel-validation button; the validation loop checks it after
     * each chunk and stops with a failure result.
     */
    private boolean destroyed;
    /**
     * Last state passed to setState; it starts at 0, so a first callback with state 0 changes no
     * text.
     */
    private int state;

    /**
     * Created in initViews, connected in onStart; onServiceConnected hands its messenger to the
     * service.
     */
    private ExpansionClientStub clientStub;
    /**
     * Stays null until onServiceConnected, which is why every button handler checks it before use.
     */
    private ExpansionDownloader downloader;

    private ProgressBar progressBar;

    private TextView statusText;
    private TextView timeRemainingText;
    private TextView percentText;
    private TextView progressSizeText;
    private TextView totalSizeText;

    private View progressContainer;
    private View retryContainer;

    private android.widget.Button primaryButton;
    private android.widget.Button secondaryButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();

        //Check if expansion files are available before going any further
        if (!ExpansionFileVerifier.verifyExpansions(this)) {
            //Get the intent that was used to start this activity
            Intent launchIntent = getIntent();

            // The notification intent copies the launch intent's action and categories so that
            // opening the notification targets this activity the same way it was started. A
            // NameNotFoundException is only printed, and onCreate then ends with the plain
            // progress layout showing.
            try {
                //Build an Intent to start this activity from the Notification
                Intent notifierIntent = new Intent(this, getClass());
                // CLEAR_TOP brings a running instance of this activity to the front, clearing
                // activities above it, instead of stacking a second copy.
                notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                notifierIntent.setAction(launchIntent.getAction());
                if (launchIntent.getCategories() != null) {
                    for (String category : launchIntent.getCategories()) {
                        notifierIntent.addCategory(category);
                    }
                }

                //Build PendingIntent used to open this activity from Notification
                PendingIntent pendingIntent = PendingIntent.getActivity(this,
                        0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                //Request to start the download
                int startResult = ExpansionAlarmUtils.startDownloadIfRequired(this, pendingIntent, UpdateExpansionDownloaderService.class);

                // A non-zero result means a download was started, so the activity stays open and
                // waits for service callbacks. On zero nothing further runs, and the screen stays
                // as laid out.
                if (startResult != 0) {
                    //The download has been started, show progress
                    initViews();
                    return;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            // Files are already present, so they are validated with the progress panel and status
            // text hidden.
            validateExpansionFiles(false);
        }
    }

    private void initViews() {
        // The stub is created on every call, ahead of the layout, so that onStart has something to
        // connect.
        clientStub = ExpansionAlarmUtils.createClientStub(this, UpdateExpansionDownloaderService.class);

        // Setting the content view replaces all views, so every field below is re-bound to the new
        // view instances.
        setContentView(ResourceIdsSetOne.expansion_downloader);

        progressBar = (ProgressBar) findViewById(ViewIds.progress_bar);

        statusText = (TextView) findViewById(ViewIds.status_text);
        timeRemainingText = (TextView) findViewById(ViewIds.time_remaining);
        percentText = (TextView) findViewById(ViewIds.percent_text);
        progressSizeText = (TextView) findViewById(ViewIds.progress_size);
        totalSizeText = (TextView) findViewById(ViewIds.total_size);

        progressContainer = findViewById(ViewIds.download_progress);
        retryContainer = findViewById(ViewIds.retry_download);

        primaryButton = (android.widget.Button) findViewById(ViewIds.primary_button);
        secondaryButton = (android.widget.Button) findViewById(ViewIds.secondary_button);

        // Pauses or resumes through the service when connected, then flips the paused flag and the
        // label; the flag flips even while the downloader is still null.
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (paused) {
                    if (downloader != null) {
                        downloader.resumeDownload();
                    }
                } else {
                    if (downloader != null) {
                        downloader.pauseDownload();
                    }
                }
                setPausedState(!paused);
            }
        });

        secondaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Go to wifi settings
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        // The retry button is only held locally; the visibility of its container is driven by
        // onDownloadStateChanged.
        Button retryButton = (Button) findViewById(ViewIds.retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Retry the download
                if (downloader != null) {
                    // Passes flag value 1 to the service before resuming. The retry panel is
                    // hidden at once, without waiting for a state callback.
                    downloader.setDownloadFlags(1);
                    downloader.resumeDownload();
                }

                retryContainer.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Result code 666 tells the caller the user left with Back, distinct from the 5001 set
        // after validation.
        setResult(666);
        finish();
    }

    private void setPausedState(boolean paused) {
        this.paused = paused;

        // The label names the action a click will perform: Resume while paused, Pause while
        // running.
        int stringResourceID = paused ? StringResourceIds.button_resume : StringResourceIds.button_pause;

        primaryButton.setText(stringResourceID);
    }

    private void setState(int newState) {
        // Repeated callbacks with the same state skip the text update.
        if (state != newState) {
            state = newState;

            statusText.setText(ExpansionStrings.getStateText(state));

            new StringBuilder()
                    .append("UpdateExpansionDownloaderActivity state: ")
                    .append(state)
                    .append(", text: \"")
                    .append(statusText.getText())
                    .append("\"");
        }
    }

    //DownloaderClientCallback implementation below --------------------------------------------------------------------

    @Override
    protected void onDestroy() {
        // Setting the flag before super lets a running validation loop see it and stop at its next
        // chunk.
        this.destroyed = true;
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(Messenger m) {
        // Wraps the service messenger in a downloader proxy, then gives the service this
        // activity's stub messenger to send its callbacks to.
        this.downloader = ExpansionMessengerFactory.createDownloader(m);
        this.downloader.registerClient(clientStub.getMessenger());
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        progressSizeText.setText(getString(StringResourceIds.download_speed_format, ExpansionStrings.getSpeedString(progress.mCurrentSpeed)));
        totalSizeText.setText(getString(StringResourceIds.time_remaining_format, ExpansionStrings.getTimeRemainingString(progress.mTimeRemaining)));

        // ProgressBar takes int values, so byte counts are shifted right by 8 (divided by 256) to
        // fit: a 4,294,967,296-byte total becomes a max of 16,777,216.
        progressBar.setMax((int) (progress.mOverallTotal >> 8));
        progressBar.setProgress((int) (progress.mOverallProgress >> 8));
        // The percentage uses the unshifted longs with integer division: 150,000,000 of
        // 400,000,000 bytes gives 15,000,000,000 / 400,000,000 = 37%.
        percentText.setText(Long.toString(progress.mOverallProgress * 100 / progress.mOverallTotal) + "%");
        timeRemainingText.setText(ExpansionStrings.getProgressString(progress.mOverallProgress, progress.mOverallTotal));
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        setState(newState);

        // Defaults are the progress panel shown and the retry panel hidden. The local paused
        // shadows the field until setPausedState writes it.
        boolean showDashboard = true;
        boolean showCellMessage = false;
        boolean paused;
        boolean indeterminate;
        // Maps state codes to flags. Codes 1 to 3 run with an indeterminate bar, and 4 runs with a
        // determinate bar. Codes 15, 16, 18 and 19 hide the panel and pause. Codes 8 and 9 hide
        // it, pause and show the retry panel. Codes 7, 12 and 14 pause with the panel shown. Any
        // other code pauses with an indeterminate bar.
        switch (newState) {
            case 1:
            case 2:
            case 3:
                paused = false;
                indeterminate = true;
                break;
            case 4:
                paused = false;
                indeterminate = false;
                break;
            case 18:
            case 19:
            case 16:
            case 15:
                showDashboard = false;
                paused = true;
                indeterminate = false;
                break;
            case 9:
            case 8:
                showDashboard = false;
                paused = true;
                indeterminate = false;
                showCellMessage = true;
                break;
            case 7:
                paused = true;
                indeterminate = false;
                break;
            case 12:
            case 14:
                paused = true;
                indeterminate = false;
                break;
            case 5:
                // Returns early, so none of the visibility, indeterminate or pause updates below
                // apply to this state; setState has already updated the status text.
                validateExpansionFiles(true);
                return;
            default:
                paused = true;
                indeterminate = true;
                showDashboard = true;
        }

        int showProgress = showDashboard ? View.VISIBLE : View.GONE;
        // Visibility is only written when it differs from the current value.
        if (progressContainer.getVisibility() != showProgress) {
            progressContainer.setVisibility(showProgress);
        }

        int showRetry = showCellMessage ? View.VISIBLE : View.GONE;
        if (retryContainer.getVisibility() != showRetry) {
            retryContainer.setVisibility(showRetry);
        }

        progressBar.setIndeterminate(indeterminate);

        setPausedState(paused);
    }

    void validateExpansionFiles(final boolean showProgress) {
        // doInBackground does the reading, and the values it passes to publishProgress reach
        // onProgressUpdate, which draws them with the download display.
        new MediumPriorityAsyncTask<Object, DownloadProgressInfo, Boolean>() {
            @Override
            protected void onPreExecute2() {
                if (showProgress) {
                    progressContainer.setVisibility(View.VISIBLE);
                    statusText.setVisibility(View.VISIBLE);
                } else {
                    progressContainer.setVisibility(View.GONE);
                    statusText.setVisibility(View.GONE);
                }

                retryContainer.setVisibility(View.GONE);

                statusText.setText(StringResourceIds.validating_files);

                //Stops the running validation
                View.OnClickListener primaryButtonClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        destroyed = true;
                    }
                };

                primaryButton.setOnClickListener(primaryButtonClickListener);
                primaryButton.setText(StringResourceIds.button_cancel_validation);

                super.onPreExecute2();
            }

            @Override
            protected void onProgressUpdate(DownloadProgressInfo... progress) {
                // Reuses the download display so validation fills the same speed, time and percent
                // fields.
                onDownloadProgress(progress[0]);

                super.onProgressUpdate(progress);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (showProgress) {
                    progressContainer.setVisibility(View.VISIBLE);
                    statusText.setVisibility(View.VISIBLE);
                } else {
                    progressContainer.setVisibility(View.GONE);
                    statusText.setVisibility(View.GONE);
                }

                // Both branches rebind the primary button to finish, but the code after this block
                // sets the result and finishes whatever the outcome.
                if (result) {
                    retryContainer.setVisibility(View.GONE);

                    statusText.setText(StringResourceIds.validation_succeeded);

                    primaryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    });
                    primaryButton.setText(android.R.string.ok);
                } else {
                    retryContainer.setVisibility(View.GONE);

                    statusText.setText(StringResourceIds.validation_failed);

                    primaryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    });
                    primaryButton.setText(android.R.string.cancel);
                }

                super.onPostExecute(result);

                new StringBuilder()
                        .append("Completed validateXAPKZipFiles(): ")
                        .append(result);

                // Result 5001 is set whether validation passed or failed.
                setResult(5001);

                finish();
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                //Verify each expansion one by one to ensure that there are no missing/corrupt files.
                for (ExpansionFileVerifier.ExpansionFileSpec expansionSpec : ExpansionFileVerifier.expansions) {
                    //Obtain the name of the current expansion file
                    String expansionFileName = ExpansionStrings.getExpansionFileName(UpdateExpansionDownloaderActivity.this, expansionSpec.isMainExpansion,
                            expansionSpec.versionCode);

                    new StringBuilder()
                            .append("expansion file name: ")
                            .append(expansionFileName);

                    // doesFileExist is given the expected size from the spec; a false result ends
                    // validation before any ZIP reading.
                    if (!ExpansionStrings.doesFileExist(UpdateExpansionDownloaderActivity.this, expansionFileName, expansionSpec.fileSize, false)) {
                        return false;
                    }

                    String expansionFilePath = ExpansionStrings.getExpansionFilePath(UpdateExpansionDownloaderActivity.this, expansionFileName);

                    //The internal buffer used for file verification
                    byte[] buffer = new byte[256 << 10]; //size: 256kb

                    long timeCheck;

                    try {
                        ZipResourceFile zipFile = new ZipResourceFile(expansionFilePath);
                        ZipResourceFile.ZipEntryRO[] entries = zipFile.getAllEntries();

                        // The total is the sum of compressed lengths over all entries, and it is
                        // the denominator of the progress shown.
                        long totalCompressedLength = 0;
                        for (ZipResourceFile.ZipEntryRO entry : entries) {
                            totalCompressedLength += entry.mCompressedLength;
                        }

                        long remainingLength = totalCompressedLength;
                        float smoothedSpeed = 0;

                        //loop through all the entries inside the expansion ZIP file
                        for (ZipResourceFile.ZipEntryRO entry : entries) {
                            // Entries whose stored CRC is -1 are skipped and add nothing to the
                            // progress.
                            if (-1 != entry.mCRC32) { //skip entries without a CRC32
                                long fileSize = entry.mUncompressedLength;

                                DataInputStream dataInputStream = null;

                                try {
                                    CRC32 crc32 = new CRC32();

                                    dataInputStream = new DataInputStream(zipFile.getInputStream(entry.mFileName));

                                    timeCheck = SystemClock.uptimeMillis(); //current system time

                                    // Reads the entry in chunks of at most 262,144 bytes (256 <<
                                    // 10): a 600,000-byte entry takes 262,144, 262,144, then
                                    // 75,712. readFully throws EOFException if the stream ends
                                    // early, and the IOException handler turns that into false.
                                    while (fileSize > 0) {
                                        int readLength = (int) ((fileSize > buffer.length) ? buffer.length : fileSize); //read length
                                        dataInputStream.readFully(buffer, 0, readLength);

                                        crc32.update(buffer, 0, readLength);

                                        fileSize -= readLength;

                                        long currentSystemTime = SystemClock.uptimeMillis();
                                        long timePassed = currentSystemTime - timeCheck;

                                        //progress is only reported when time has passed since the last read
                                        if (timePassed > 0) {
                                            // Speed is in bytes per millisecond. The moving
                                            // average keeps 99.5% of the old value: at 5,000, a
                                            // sample of 5,242.88 (262,144 bytes in 50 ms) gives
                                            // 4,975 + 26.21 = 5,001.21. The first sample is taken
                                            // as is.
                                            float currentSpeedSample = (float) readLength / (float) timePassed;

                                            if (0 != smoothedSpeed) {
                                                smoothedSpeed = (0.995f * smoothedSpeed) + (0.005f * currentSpeedSample);
                                            } else {
                                                smoothedSpeed = currentSpeedSample;
                                            }

                                            remainingLength -= readLength;

                                            // Dividing remaining bytes by bytes per millisecond
                                            // gives milliseconds: 10,000,000 / 5,000 = 2,000 ms.
                                            // remainingLength only drops on chunks where time has
                                            // passed, so a chunk read within the same millisecond
                                            // is not subtracted.
                                            long timeRemaining = (long) (remainingLength / smoothedSpeed);

                                            publishProgress(new DownloadProgressInfo(
                                                    totalCompressedLength, totalCompressedLength - remainingLength, timeRemaining, smoothedSpeed));
                                        }

                                        // Checked after each chunk, so cancelling or destroying
                                        // the activity stops reading partway through an entry.
                                        if (destroyed) {
                                            return false;
                                        }

                                        // Timing restarts from the end of this chunk, so each
                                        // speed sample covers one read.
                                        timeCheck = currentSystemTime;
                                    }

                                    //Error out if the entry's CRC32 does not match its expected value
                                    if (crc32.getValue() != entry.mCRC32) {
                                        new StringBuilder()
                                                .append("CRC does not match for entry: ")
                                                .append(entry.mFileName);
                                        new StringBuilder()
                                                .append("In file: ")
                                                .append(entry.getZipFileName());

                                        return false;
                                    }
                                } finally {
                                    // Runs on every exit from the entry, including the early false
                                    // returns for cancellation and CRC mismatch.
                                    if (null != dataInputStream) {
                                        dataInputStream.close();
                                    }
                                }
                            }
                        }
                    } catch (IOException e) {
                        // Any error opening the ZIP or reading an entry fails the whole
                        // validation.
                        e.printStackTrace();
                        return false;
                    }
                }

                // Reached only when every listed expansion exists and every entry that carries a
                // CRC matched it.
                return true;
            }
        }.execute(new Object());
    }

    @Override
    protected void onStart() {
        // Connects to the downloader service while the activity is visible, paired with the
        // disconnect in onStop.
        if (clientStub != null) {
            clientStub.connect(this);
        }

        super.onStart();
    }

    @Override
    protected void onStop() {
        if (clientStub != null) {
            clientStub.disconnect(this);
        }

        super.onStop();
    }

}
