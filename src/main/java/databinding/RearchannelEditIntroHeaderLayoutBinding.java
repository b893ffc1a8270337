package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import app.databinding.TrackStatus;

/**
 * Binding of res/layout/rearchannel_edit_intro_header_layout.xml, the rear-channel edit list's
 * header (ResourceIdsSetOne.touchHeaderLayout), which RearChannelEditIntroFragment uses as {@link TrackStatus}.
 */
public class RearchannelEditIntroHeaderLayoutBinding extends TrackStatus {

    public RearchannelEditIntroHeaderLayoutBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
