package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import binding.ScreenBinding;

/**
 * Binding of res/layout/generic_text_card_card_layout.xml, the two-choice card of
 * DataBindingFragment (ResourceIdsSetOne.dataBindingFragmentLayout), which it uses as {@link ScreenBinding}.
 */
public class GenericTextCardCardLayoutBinding extends ScreenBinding {

    public GenericTextCardCardLayoutBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
