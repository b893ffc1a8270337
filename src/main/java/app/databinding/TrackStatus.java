package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.speaker.RearChannelEditIntroFragment;

/**
 * Binding of the rear-channel edit list's header layout (ResourceIdsSetOne.touchHeaderLayout): the list header whose content and touch listener
 * come from the bound {@link RearChannelEditIntroFragment.TouchHeader}.
 */
public class TrackStatus extends ViewDataBinding {

    private RearChannelEditIntroFragment.TouchHeader header;

    public TrackStatus(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
    }

    /** Shows the header's layout inside the root and routes the root's touches to its listener. */
    public void setHeader(RearChannelEditIntroFragment.TouchHeader header) {
        this.header = header;
        ViewGroup root = (ViewGroup) getRoot();
        root.removeAllViews();
        LayoutInflater.from(root.getContext()).inflate(header.layoutId, root, true);
        root.setOnTouchListener(header.touchListener);
    }

    public RearChannelEditIntroFragment.TouchHeader getHeader() {
        return header;
    }
}
