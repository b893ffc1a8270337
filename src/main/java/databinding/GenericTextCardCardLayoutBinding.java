package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of res/layout/generic_text_card_card_layout.xml: its root.
 */
public class GenericTextCardCardLayoutBinding extends ViewDataBinding {

    public GenericTextCardCardLayoutBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
    }
}
