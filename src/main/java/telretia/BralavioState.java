package telretia;

import android.content.Intent;

import androidx.lifecycle.ViewModel;

import java.util.ArrayList;

/**
 * Keeps the intents the Bralavio activity defers across configuration changes.
 */
public class BralavioState extends ViewModel {
    public ArrayList<Intent> pendingIntents = new ArrayList<>();
}
