package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of res/layout/rearchannel_surround_setup_info_layout.xml: its root.
 */
public class RearchannelSurroundSetupInfoLayoutBinding extends ViewDataBinding {

    public RearchannelSurroundSetupInfoLayoutBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
    }
}
