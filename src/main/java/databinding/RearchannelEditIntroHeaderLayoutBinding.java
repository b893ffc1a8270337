package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of res/layout/rearchannel_edit_intro_header_layout.xml: its root.
 */
public class RearchannelEditIntroHeaderLayoutBinding extends ViewDataBinding {

    public RearchannelEditIntroHeaderLayoutBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
    }
}
