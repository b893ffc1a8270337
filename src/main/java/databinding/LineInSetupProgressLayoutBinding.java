package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of res/layout/line_in_setup_progress_layout.xml: its root.
 */
public class LineInSetupProgressLayoutBinding extends ViewDataBinding {

    public LineInSetupProgressLayoutBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
    }
}
