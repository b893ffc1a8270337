package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of res/layout-land/rearchannel_surround_setup_info_layout.xml: its root.
 */
public class RearchannelSurroundSetupInfoLandBinding extends ViewDataBinding {

    public RearchannelSurroundSetupInfoLandBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
    }
}
