/*
 * Shows a frameless dialog that closes on a tap of its close button or its blur layer, and uses
 * local broadcasts to tell other parts of the app when to add and remove their blur. onCreate sets
 * the style, onCreateView builds the view and sends the add broadcast, and onViewCreated wires the
 * close button. onDismiss runs the optional callback first and then sends the remove broadcast.
 */
package com.solrovia.garrabex.speaker;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ViewIds;

/**
 * This is a frameless dialog. It broadcasts add_blur_layer when its view is created and
 * remove_blur_layer when it is dismissed. The close button and a tap on the blur layer both go
 * through dismiss().
 */
public class BlurDialogFragment extends DialogFragment {

    /**
     * Optional hook, null until setDismissCallback is called; onDismiss skips it when null.
     */
    ZoneModuleFragment.Callback dismissCallback;

    private void onCloseButtonClicked(View v) {
        dismiss();
    }

    private void onBlurLayerClicked(View v) {
        dismiss();
    }

    public void setDismissCallback(ZoneModuleFragment.Callback dismissCallback) {
        this.dismissCallback = dismissCallback;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((Button) view.findViewById(ViewIds.closeButton)).setOnClickListener(this::onCloseButtonClicked);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The callback finishes before listeners receive remove_blur_layer.
        if (this.dismissCallback != null) {
            this.dismissCallback.onComplete();
        }

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
        final Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.remove_blur_layer");
        manager.sendBroadcast(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dialog without a frame
        final int diagStyle = DialogFragment.STYLE_NO_FRAME;
        // setStyle has to be called in onCreate, before the dialog is built, for the frameless
        // style and blur theme to take effect.
        setStyle(diagStyle, ResourceIdsSetSeven.blurDialogStyle);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(ResourceIdsSetOne.blurDialogLayout, container);
        DialogHelper.applyLineSpacing(getContext(), v);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
        final Intent intent = new Intent();
        // This is sent each time the view is created, so a recreated view sends add again;
        // onDismiss sends the matching remove.
        intent.setAction("com.solrovia.garrabex.add_blur_layer");
        manager.sendBroadcast(intent);

        // The inflated layout must contain this id, or the listener call below throws.
        ConstraintLayout blur_layer = v.findViewById(ViewIds.blurLayer);
        blur_layer.setOnClickListener(this::onBlurLayerClicked);

        return v;
    }
}
