package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of res/layout-sw600dp-land/rearchannel_surround_setup_info_layout.xml: its root.
 */
public class RearchannelSurroundSetupInfoSw600dpLandBinding extends ViewDataBinding {

    public RearchannelSurroundSetupInfoSw600dpLandBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
    }
}
