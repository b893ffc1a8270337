/*
 * Runs the download and install of a companion app package from a screen with a progress bar.
 * createContentView2 builds the SDK helper, the intent filter and a broadcast receiver, and
 * onResume registers that receiver. Permissions are checked through the SDK on each resume until a
 * permission broadcast sets a flag; PERMISSION_FLOW_COMPLETED then binds to DownloadService, which
 * starts a download unless one is already running. A finished download opens the system installer,
 * while a failure shows a retry or close dialog. A retry stops the service and restarts only when
 * SERVICE_KILLED arrives. Cancel, close and write-permission denial all end by broadcasting
 * PHILIPS_DOWNLOAD_COMPLETE.
 */
package philips.china;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import app.ui.BaseFragment;
import app.ui.Toggleable;

import com.solrovia.garrabex.PhilipsSdk;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.service.DownloadService;

public class CompanionAppDownloadFragment extends BaseFragment implements Toggleable {
    private ProgressBar progressBar;
    private BroadcastReceiver receiver;
    /**
     * Bound to the main looper, so progress posted through it updates the progress bar on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Assigned only in createContentView2; every sdk call in onResume, the dialogs and the
     * permission callback needs that to have run first.
     */
    private PhilipsSdk sdk;
    private IntentFilter filter;
    /**
     * Set once the installer activity has started. After that, the next onResume broadcasts
     * completion and onDestroyView stops the download service.
     */
    private boolean installLaunched = false;
    /**
     * While false, each onResume asks the SDK to check permissions again; ASK_PERMISSION and
     * PERMISSION_FLOW_COMPLETED set it to true.
     */
    private boolean permissionFlowCompleted = false;
    /**
     * Set by a retry and consumed by the SERVICE_KILLED case, so a single retry leads to a single
     * restart.
     */
    private boolean cancelRequested = false;

    private void showDownloadFailedDialog() {
        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
        // Both the failure dialog and the cancel dialog use this tag, so while either is showing
        // no second dialog is added.
        DownloadDialogFragment dialog = (DownloadDialogFragment) fragmentManager.findFragmentByTag("PhilipsChinaDialog");
        if (dialog == null) {
            Bundle bundle = new Bundle();
            // The type travels as an enum ordinal that DownloadDialogFragment maps back with
            // values()[index].
            bundle.putInt("PHILIPS_DIALOG_TYPE", DownloadDialogFragment.DialogType.DOWNLOAD_FAILED.ordinal());
            
            // The button listeners exist only on this instance; a dialog rebuilt through the
            // no-argument constructor has none.
            dialog = new DownloadDialogFragment(
                (thisDialog, which) -> onRetryDownload(thisDialog, which),
                (thisDialog, which) -> onCloseDownloadFailed(thisDialog, which));
            
            dialog.setArguments(bundle);
            dialog.show(fragmentManager, "PhilipsChinaDialog");
        }
    }

    private void startDownload() {
        sdk.startDownloadService();
    }

    private void installPackage(Uri fileUri) {
        // A null Uri from the completion broadcast does nothing: no installer is opened and no
        // toast is shown.
        if (fileUri != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content Uri it is given.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            
            // The intent is started only if some activity can handle an APK view; otherwise a
            // toast is shown and installLaunched stays false.
            if (intent.resolveActivity(getDefaultLimit().getPackageManager()) != null) {
                startActivity(intent);
                installLaunched = true;
            } else {
                Toast.makeText(requireActivity(), "Unable to start installer", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast requires the bound binder to be DownloadService's own Binder class.
            DownloadService.Binder binder = (DownloadService.Binder) service;
            DownloadService downloadService = binder.getService();
            // A null service and an idle service both lead to a fresh download; a download already
            // in progress is left running.
            if (downloadService == null) {
                restartDownload(CompanionAppDownloadFragment.this);
            } else if (!downloadService.getDownloadInProgress()) {
                restartDownload(CompanionAppDownloadFragment.this);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }
    };

    private void updateProgress(int progress) {
        progressBar.setProgress(progress);
    }

    /**
     * These static helpers take the fragment explicitly and forward to its private fields and
     * methods; the receiver and the service connection call through them.
     */
    static ServiceConnection getServiceConnection(CompanionAppDownloadFragment fragment) {
        return fragment.serviceConnection;
    }

    static Handler getHandler(CompanionAppDownloadFragment fragment) {
        return fragment.handler;
    }

    static boolean isCancelRequested(CompanionAppDownloadFragment fragment) {
        return fragment.cancelRequested;
    }

    static void setPermissionFlowCompleted(CompanionAppDownloadFragment fragment, boolean completed) {
        fragment.permissionFlowCompleted = completed;
    }

    static void setCancelRequested(CompanionAppDownloadFragment fragment, boolean requested) {
        fragment.cancelRequested = requested;
    }

    static void onDownloadFailed(CompanionAppDownloadFragment fragment) {
        fragment.showDownloadFailedDialog();
    }

    static void restartDownload(CompanionAppDownloadFragment fragment) {
        fragment.startDownload();
    }

    static void onDownloadComplete(CompanionAppDownloadFragment fragment, Uri uri) {
        fragment.installPackage(uri);
    }

    static void onProgressChanged(CompanionAppDownloadFragment fragment, int progress) {
        fragment.updateProgress(progress);
    }

    /**
     * Dismisses the dialog, stops the service, then sends PHILIPS_DOWNLOAD_COMPLETE through the
     * same getLastTaskReason() object the receiver is registered on.
     */
    private void confirmCancelDownload(DialogInterface dialog, int which) {
        dialog.dismiss();
        stopDownloadService();
        Intent intent = new Intent("PHILIPS_DOWNLOAD_COMPLETE");
        getLastTaskReason().sendBroadcast(intent);
    }


    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }


    /**
     * Retry does not start a download itself. It stops the service and sets a flag, and the actual
     * restart waits for the SERVICE_KILLED broadcast.
     */
    private void onRetryDownload(DialogInterface dialog, int which) {
        stopDownloadForRetry();
        dialog.dismiss();
    }

    /**
     * Performs the same steps as confirming a cancel, but dismisses the dialog after the broadcast
     * instead of before it.
     */
    private void onCloseDownloadFailed(DialogInterface dialog, int which) {
        stopDownloadService();
        Intent intent = new Intent("PHILIPS_DOWNLOAD_COMPLETE");
        getLastTaskReason().sendBroadcast(intent);
        dialog.dismiss();
    }

    private void stopDownloadForRetry() {
        stopDownloadService();
        // The flag is set in the same main-thread call as the stop, so it is already in place when
        // the receiver later handles SERVICE_KILLED.
        cancelRequested = true;
    }

    public void stopDownloadService() {
        sdk.stopService();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every request code goes to the SDK, including 1101 from the ASK_PERMISSION case.
        sdk.onRequestPermission(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver and filter come from createContentView2, so that method has to run before
        // the first resume.
        getLastTaskReason().registerReceiver(receiver, filter);
        
        // The fragment is resumed again after the installer activity, and at that point completion
        // is announced.
        if (installLaunched) {
            Intent intent = new Intent("PHILIPS_DOWNLOAD_COMPLETE");
            getLastTaskReason().sendBroadcast(intent);
        }
        
        if (!permissionFlowCompleted) {
            sdk.checkRequiredPermission();
        }
    }

    @Override
    protected CharSequence getActionBarTitle() {
        return "";
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.downloadFragmentStyle;
    }

    @Override
    protected Drawable getThemeResId() {
        return ContextCompat.getDrawable(requireActivity(), ResourceIds.downloadAppDrawable);
    }

    @Override
    protected String getStartAction() {
        return "DownloadPhilipsChinaAppFragment";
    }

    @Override
    protected boolean getLocalBroadcastManager() {
        return true;
    }

    @Override
    protected boolean getOffset2() {
        return true;
    }

    @Override
    protected View createContentView2(Context context, ViewGroup parent, Bundle savedInstanceState) {
        // attachToRoot is false, so the returned view is attached by the caller and not by the
        // inflater.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(ResourceIdsSetOne.appDownloadLayout, parent, false);

        progressBar = view.findViewById(ViewIds.downloadProgressBar);

        // Initialize SDK
        sdk = new PhilipsSdk(requireActivity(), String.valueOf(8711491));

        // Set up broadcast receiver
        filter = new IntentFilter();
        filter.addAction("notify_download_progress_action");
        filter.addAction("notify_download_progress");
        filter.addAction("notify_download_complete");
        filter.addAction("notify_download_failed");
        filter.addAction("ASK_PERMISSION");
        filter.addAction("WRITE_PERM_DENIED");
        filter.addAction("PERMISSION_FLOW_COMPLETED");
        filter.addAction("SERVICE_KILLED");

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Actions without a case here, such as notify_download_progress, fall through the
                // switch and are ignored.
                switch (action) {
                    case "notify_download_progress_action":
                        int progress = intent.getExtras().getInt("notify_download_progress");
                        // The value is not set on the bar directly; it is posted to the
                        // main-looper handler.
                        this.reportProgress(progress);
                        break;
                        
                    case "notify_download_complete":
                        // The Uri may be null, and installPackage then does nothing.
                        Uri fileUri = (Uri) intent.getExtras().getParcelable("notify_download_file");
                        onDownloadComplete(CompanionAppDownloadFragment.this, fileUri);
                        break;
                        
                    case "notify_download_failed":
                        onDownloadFailed(CompanionAppDownloadFragment.this);
                        Exception error = (Exception) intent.getSerializableExtra("EXTRA_ERROR");
                        if (error != null) {
                            error.getLocalizedMessage();
                        }
                        break;
                        
                    case "ASK_PERMISSION":
                        // The flag is set before the permission request, so the onResume that
                        // follows the system permission dialog does not start another permission
                        // check.
                        setPermissionFlowCompleted(CompanionAppDownloadFragment.this, true);
                        String[] permissions = intent.getExtras().getStringArray("EXTRA_PERMISSIONS");
                        // A null or empty permission list skips the request.
                        if (permissions != null && permissions.length > 0) {
                            CompanionAppDownloadFragment.this.requestPermissions(permissions, 1101);
                        }
                        break;

                    case "PERMISSION_FLOW_COMPLETED":
                        setPermissionFlowCompleted(CompanionAppDownloadFragment.this, true);
                        Context hostContext = CompanionAppDownloadFragment.this.requireActivity();
                        // BIND_AUTO_CREATE creates the service if needed, and serviceConnection
                        // then decides whether to start a download.
                        Intent serviceIntent = new Intent(CompanionAppDownloadFragment.this.getContext(), DownloadService.class);
                        hostContext.bindService(serviceIntent, getServiceConnection(CompanionAppDownloadFragment.this), Context.BIND_AUTO_CREATE);
                        break;
                        
                    case "SERVICE_KILLED":
                        // A retry stops the service first; start again once it is gone.
                        if (isCancelRequested(CompanionAppDownloadFragment.this)) {
                            // The flag is cleared before restarting, so a later SERVICE_KILLED
                            // without a new retry does not restart again.
                            setCancelRequested(CompanionAppDownloadFragment.this, false);
                            restartDownload(CompanionAppDownloadFragment.this);
                        }
                        break;
                        
                    case "WRITE_PERM_DENIED":
                        // A denied write permission ends the flow with the same completion
                        // broadcast used for cancel and close.
                        Intent completeIntent = new Intent("PHILIPS_DOWNLOAD_COMPLETE");
                        getLastTaskReason().sendBroadcast(completeIntent);
                        break;
                }
            }

            private void reportProgress(int progress) {
                getHandler(CompanionAppDownloadFragment.this).post(() -> {
                    onProgressChanged(CompanionAppDownloadFragment.this, progress);
                });
            }
        };

        return view;
    }

    @Override
    public boolean isToggled() {
        // Looks up the shared dialog tag first, so the cancel dialog is not shown over a dialog
        // that is already open.
        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
        DownloadDialogFragment dialog = (DownloadDialogFragment) fragmentManager.findFragmentByTag("PhilipsChinaDialog");
        if (dialog == null) {
            Bundle args = new Bundle();
            args.putInt("PHILIPS_DIALOG_TYPE", DownloadDialogFragment.DialogType.CANCEL_DOWNLOAD.ordinal());
            // The positive button stops the download and broadcasts completion; the negative
            // button only dismisses.
            dialog = new DownloadDialogFragment(
                (thisDialog, which) -> confirmCancelDownload(thisDialog, which),
                (thisDialog, which) -> dismissDialog(thisDialog, which));
            dialog.setArguments(args);
            dialog.show(requireActivity().getSupportFragmentManager(), "PhilipsChinaDialog");
        }
        // Returns false in every case; any cancel happens only through the dialog buttons.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getLastTaskReason().unregisterReceiver(receiver);
        // Any exception from unbinding is ignored, which also covers the case where
        // PERMISSION_FLOW_COMPLETED never arrived and nothing was bound.
        try {
            requireActivity().unbindService(serviceConnection);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Once the installer has been launched, tearing down the view also stops the download
        // service.
        if (installLaunched) {
            stopDownloadService();
        }
    }
}
