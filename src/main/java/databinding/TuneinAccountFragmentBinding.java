package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of res/layout/tunein_account_fragment.xml: its root.
 */
public class TuneinAccountFragmentBinding extends ViewDataBinding {

    public TuneinAccountFragmentBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
    }
}
