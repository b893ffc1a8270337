/*
 * Runs automated testing through the shared BralavioFacade. onCreate shows the testing layout and
 * hands the facade a failure callback through isQueueable; the active zone's playlist is loaded
 * only if the facade accepts it. A refusal or a load error shows a toast and finishes the
 * activity. A failure reported later hides the progress views and shows a dialog that finishes on
 * OK or cancel. Back press and onDestroy both release the facade, so leaving through the
 * back-press dialog releases it twice.
 */
package com.solrovia.garrabex.bralavio;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.player.GarraBexPlayerActivity;

import java.io.FileNotFoundException;
import java.io.IOException;

import telretia.BralavioFacade;
import telretia.BralavioMediaItem;

/**
 * An Activity subclass that runs the bralaVio automated testing. Pressing the back button stops the testing and
 * displays a dialog that finishes the Activity.
 */
public class AutomatedTestingActivity extends GarraBexPlayerActivity {
    /**
     * Set in onCreate and released in both onBackPressed and onDestroy.
     */
    private BralavioFacade testController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceIdsSetOne.automatedTestingLayout);
        testController = BralavioFacade.getInstance();

        BralavioMediaItem callback = new BralavioMediaItem() {
            @Override
            public void onFailure() {
                // The dialog work is posted with runOnUiThread, so it runs on the UI thread
                // whichever thread calls onFailure.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(AutomatedTestingActivity.this);
                        builder.setMessage(getResources().getString(StringResourceIds.testFailedMessage));
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel finish the activity, so the user can't close
                                // this dialog and stay on the screen.
                                finish();
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        });
                        // The progress views are hidden before the dialog is shown, so a failed
                        // run no longer looks as if it is still in progress.
                        hideProgressViewsFrom(AutomatedTestingActivity.this);

                        AlertDialog dialog = builder.create();
                        dialog.show();


                    }
                });

            }

        };
        try {
            // The callback is handed over here, and only a true result leads to loading the active
            // zone's playlist.
            if (testController.isQueueable(callback)) {
                testController.loadPlaylist(ApplicationSingleton.getInstance().getActiveZone());
            } else {
                Toast.makeText(getApplicationContext(), "Automated Testing Cannot be initialised", Toast.LENGTH_LONG).show();
                finish();
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so it has to be caught first to get its
            // own message.
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "File Not Exists Or Contains No Data", Toast.LENGTH_LONG).show();
            finish();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Playlist Could Not Be Loaded", Toast.LENGTH_LONG).show();
            finish();
        }

    }

    @Override
    public void onBackPressed() {
        // Testing is released before the dialog appears, so it stops whether the user confirms or
        // cancels; both paths then finish.
        testController.release();
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(AutomatedTestingActivity.this);
        builder.setMessage(getResources().getString(StringResourceIds.confirmExitMessage));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        hideProgressViews();

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onDestroy() {
        // Also runs after a back-press exit, so release is called a second time in that path.
        testController.release();
        super.onDestroy();
    }


    /**
     * Called directly from onBackPressed, and from the anonymous failure callback through
     * hideProgressViewsFrom.
     */
    private void hideProgressViews() {
        ((ProgressBar) findViewById(ViewIds.progressBar)).setVisibility(View.GONE);
        ((TextView) findViewById(ViewIds.statusText)).setVisibility(View.GONE);
    }

    /**
     * Hides the progress and status text views from the specified {@link AutomatedTestingActivity}.
     *
     * @param activity the {@code AutomatedTestingActivity}.
     */
    static void hideProgressViewsFrom(AutomatedTestingActivity activity) {
        activity.hideProgressViews();
    }


}
