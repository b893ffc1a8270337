package viewmodel;

import android.content.Intent;

import androidx.lifecycle.ViewModel;

import com.solrovia.garrabex.sdk.ixsavex.models.CommonDataSet;

import java.util.ArrayList;

/**
 * Keeps a sound machine browse result, and broadcasts waiting for the screen, across configuration
 * changes.
 */
public class IxsaVexApp extends ViewModel {
    public CommonDataSet resultSet;
    /**
     * Broadcasts that reached the sound machine screen while it was paused, replayed on resume.
     */
    public ArrayList<Intent> pendingIntents;
}
