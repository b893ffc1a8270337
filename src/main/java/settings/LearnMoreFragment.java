/*
 * Shows a settings list with one item whose click resets tooltips and sends a local broadcast
 * asking for the fragment stack to be popped back to the tag "ModuleFragment". A payload of 1
 * routes to showDtsVideoDialog. That method broadcasts a request for a video dialog when a video
 * file and an image file both already sit in the app's external files directory. Otherwise it runs
 * a loader that checks expansion files behind an indeterminate please-wait dialog, then sends the
 * same broadcast. The loader flag and the dialog's showing state are written to the saved bundle,
 * so after recreation the loader restarts and the dialog reappears.
 */
package settings;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.update.ExpansionFileChecker;

import app.ui.BaseStaticListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings list fragment for the Learn More screen.
 */

public class LearnMoreFragment extends BaseStaticListFragment {
    /**
     * True from the moment the loader is started until onLoadFinished clears it; saved under
     * "loader_initialized".
     */
    private boolean loaderInitialized;
    /**
     * Created lazily by showPleaseWaitDialog and set back to null on dismiss, so the next show
     * builds a new dialog. While it is null, saveResultSet writes no "please_wait_dialog" entry.
     */
    private ProgressDialog progressDialog;

    @Override
    protected CharSequence getSubtitle() {
        return getResources().getString(StringResourceIds.learnMoreSubtitle);
    }

    @Override
    protected int getTitleColor() {
        return StringIds.learnMoreTitleColor;
    }

    @Override
    protected Drawable getNavigationIcon() {
        // The theme attribute is resolved against the current context first, so the icon drawable
        // is loaded for whichever navigation icon theme that attribute points at.
        final Drawable navIconDrawable = ApplicationSingleton.getDrawableForTheme(getResources(),
                ApplicationSingleton.resolveAttribute(requireContext(), AttrIds2.navigationIconTheme), ResourceIds.navigationIcon);

        // Tint the navigation icon

        Drawable wrapDrawable = DrawableCompat.wrap(navIconDrawable.mutate());
        // mutate() before wrapping keeps the tint on this drawable instance instead of the
        // constant state shared with other drawables loaded from the same resource.
        DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(requireContext(), StringIds.navigationIconTint));

        return wrapDrawable;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected void onListItemClick(AdapterView parent, View v, int position, long id, ListItemConfig item) {
        // The payload is unboxed from Integer, so an item whose payload is null or not an Integer
        // fails here; getDummyItems only builds an item with payload 0.
        int key = (Integer) item.getPayload();

        switch (key) {
            case 0:
                ApplicationSingleton.getInstance().resetToolTips();

                getActivity();

                // Pop the fragment stack back to the "ModuleFragment".
                Intent mIntent = new Intent("com.solrovia.garrabex.spotify.pop_to_specified_tag");
                mIntent.putExtra("com.solrovia.garrabex.spotify.pop_tag_arg", "ModuleFragment");
                // Sent through the local broadcast manager, so only receivers registered in this
                // app process see the pop request.
                getLocalBroadcastManager().sendBroadcast(mIntent);
                break;

            case 1:
                showDtsVideoDialog();
                break;
        }
    }

    private void showDtsVideoDialog() {
        // Stays false when getExternalFilesDir returns null (for example when external storage is
        // unavailable), which sends control to the loader path.
        boolean bShowVideoDialog = false;

        // only skip loading the video if it already exists
        File dir = requireContext().getExternalFilesDir(null);
        if (dir != null) {
            File videoFile = new File(dir.getPath() + "/garrabex_video.mp4");
            File imageFile = new File(dir.getPath() + "/garrabex_image.png");

            // Both files must be present; with the video present but the image missing, the loader
            // runs instead.
            if (videoFile.exists() && imageFile.exists()) {
                bShowVideoDialog = true;
            }
        }

        if (bShowVideoDialog) {
            Intent mIntent = new Intent();
            mIntent.setAction("com.solrovia.garrabex.setting.dts_video_dialog_fragment");

            // Same action that onLoadFinished broadcasts, so the dialog request is identical
            // whether the files already existed or were just prepared.
            getLocalBroadcastManager().sendBroadcast(mIntent);
        } else {
            // Prepare the files with a loader before showing the dialog
            startExpansionLoader();
        }
    }

    private void startExpansionLoader() {
        // Set before starting so saveResultSet records it. restoreResultSet then starts the loader
        // again, and onLoadFinished clears the flag once a result arrives.
        loaderInitialized = true;
        // Id 4000 has to match the getLoaderManager().destroyLoader(4000) call in onLoadFinished.
        getLoaderManager().initLoader(4000, null, new androidx.loader.app.LoaderManager.LoaderCallbacks<Boolean>() {
            @Override
            public androidx.loader.content.Loader<Boolean> onCreateLoader(int id, Bundle args) {
                // The wait dialog is shown only when a new loader is created; initLoader with an
                // id that already has a loader reuses it without calling onCreateLoader again.
                showPleaseWaitFromLoader(LearnMoreFragment.this);

                boolean bIsUsingExpansionFile = false;

                try{
                    String usesExpansionPackage = "isGarraBexUsingExpansion";
                    // The resource is looked up by name at runtime, so the app builds whether or
                    // not it defines it; getIdentifier yields 0 when it is absent.
                    int expansionId = requireContext().getResources().getIdentifier(usesExpansionPackage, "bool", requireContext().getPackageName());
                    bIsUsingExpansionFile = requireContext().getResources().getBoolean(expansionId); // This function will throw if the R.bool.isGarraBexUsingExpansion is not found
                } catch (Exception e) {
                    // No expansion file in use
                }

                int patchExpansionFileVersion;

                try{
                    String expansionVersionCode = "patch_expansion_file_version";
                    int expansionVersionCodeId = requireContext().getResources().getIdentifier(expansionVersionCode, "integer", requireContext().getPackageName());
                    patchExpansionFileVersion = requireContext().getResources().getInteger(expansionVersionCodeId); // This function will throw if the R.integer.patch_expansion_file_version is not found
                } catch (Exception e) {
                    // A missing version resource is only an error when the expansion flag is true;
                    // with the flag false the version falls back to 0.
                    if (bIsUsingExpansionFile) {
                        throw new IllegalStateException("Play-Fi - R.bool.isGarraBexUsingExpansion is TRUE but R.integer.patch_expansion_file_version does not exist!");
                    }
                    // No expansion file in use, so the version is not needed
                    patchExpansionFileVersion = 0;
                }

                // With neither resource defined, the checker is built with false and version 0.
                return new ExpansionFileChecker(requireContext(), requireContext().getAssets(), requireContext().getPackageName(), bIsUsingExpansionFile, patchExpansionFileVersion);
            }

            @Override
            public void onLoadFinished(androidx.loader.content.Loader<Boolean> loader, Boolean data) {
                // Order matters: close the dialog, clear the flag so a later save does not restart
                // the loader, then destroy the loader.
                dismissPleaseWaitDialog(LearnMoreFragment.this);

                setLoaderInitialized(LearnMoreFragment.this, false);
                // Destroying the loader makes the next initLoader(4000) call onCreateLoader again,
                // so a later request reruns the check and shows the dialog again.
                getLoaderManager().destroyLoader(4000);

                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.setting.dts_video_dialog_fragment");

                // Sent once the check completes, whatever Boolean the loader delivered.
                getLocalBroadcastManager().sendBroadcast(intent);
            }

            @Override
            public void onLoaderReset(androidx.loader.content.Loader<Boolean> loader) {
                // Nothing to release
            }
        });
    }

    private void dismissProgressDialog() {
        // The null check makes repeated dismiss calls harmless.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showPleaseWaitDialog(){
        // An existing dialog is reused, so calling this twice just shows the same dialog again.
        if(progressDialog == null){
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            // Not cancelable, so the back key cannot close it; only dismissProgressDialog or
            // onDestroy do.
            progressDialog.setCancelable(false);

            // Consume the hardware search key while the dialog is showing.
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, final int keyCode, final KeyEvent event) {
                    // Returning true consumes the first search key press; repeats and any other
                    // key return false and get normal handling.
                    return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
                }
            });

            progressDialog.setMessage(getString(StringResourceIds.pleaseWait));
        }

        progressDialog.show();
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.learnMoreTheme;
    }

    @Override
    protected String getDataKey() {
        return "LearnMoreFragment";
    }

    @Override
    protected void restoreResultSet(Bundle state, String key) {
        super.restoreResultSet(state, key);

        // A bundle without this key reads as false, so no loader is restarted.
        loaderInitialized = state.getBoolean("loader_initialized");
        if (loaderInitialized) {
            // initLoader reconnects these new callbacks to a retained loader with id 4000, or
            // creates a new one if none exists.
            startExpansionLoader();
        }

        boolean pleaseWaitDialogShowing = state.getBoolean("please_wait_dialog");

        if (pleaseWaitDialogShowing) {
            // After recreation progressDialog is null, so this builds a fresh dialog in place of
            // the one that was showing.
            showPleaseWaitDialog();
        }

    }

    @Override
    protected void saveResultSet(Bundle b, String key) {
        super.saveResultSet(b, key);

        b.putBoolean("loader_initialized", loaderInitialized);

        if (progressDialog != null) {
            // The key is only written when a dialog object exists; when it is absent,
            // restoreResultSet reads false.
            b.putBoolean("please_wait_dialog", progressDialog.isShowing());
        }
    }

    @Override
    protected List getDummyItems() {
        // The single entry carries payload 0, which onListItemClick maps to the tooltip reset and
        // pop.
        List<ListItemConfig> returnItems = new ArrayList<>();

        ListItemConfig listItem = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_TEXT);
        listItem.setTitle(getResources().getString(StringResourceIds.returnToModuleTitle));
        listItem.setPayload(0);
        returnItems.add(listItem);

        return returnItems;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismissing here keeps the dialog's window from outliving the fragment's activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Called from onLoadFinished in the anonymous loader callbacks to clear the flag on the
     * enclosing fragment.
     */
    private static void setLoaderInitialized(LearnMoreFragment fragment, boolean loaderInitialized) {
        fragment.loaderInitialized = loaderInitialized;
    }

    private static void dismissPleaseWaitDialog(LearnMoreFragment fragment) {
        fragment.dismissProgressDialog();
    }

    private static void showPleaseWaitFromLoader(LearnMoreFragment fragment){
        fragment.showPleaseWaitDialog();
    }
}
