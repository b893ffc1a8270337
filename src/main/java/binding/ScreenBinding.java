package binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solrovia.garrabex.R;

import presentation.ScreenAdapter;

/**
 * Binding of the two-choice card layout (ResourceIdsSetOne.dataBindingFragmentLayout): the description and the two choices
 * (image, label, tap) its adapter variable fills.
 */
public class ScreenBinding extends ViewDataBinding {

    public final TextView description;
    public final View firstChoice;
    public final ImageView firstImage;
    public final TextView firstLabel;
    public final View secondChoice;
    public final ImageView secondImage;
    public final TextView secondLabel;

    public ScreenBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        description = root.findViewById(R.id.shared_choice_description);
        firstChoice = root.findViewById(R.id.shared_choice_first);
        firstImage = root.findViewById(R.id.shared_choice_first_image);
        firstLabel = root.findViewById(R.id.shared_choice_first_label);
        secondChoice = root.findViewById(R.id.shared_choice_second);
        secondImage = root.findViewById(R.id.shared_choice_second_image);
        secondLabel = root.findViewById(R.id.shared_choice_second_label);
    }

    /**
     * Sets the layout's adapter variable and shows it, as the generated setter does.
     */
    public void setAdapter(ScreenAdapter adapter) {
        description.setText(adapter.getDescriptionRes());
        firstImage.setImageResource(adapter.getFirstImageRes());
        firstLabel.setText(adapter.getFirstLabelRes());
        firstChoice.setOnClickListener(adapter.getFirstClickListener());
        secondImage.setImageResource(adapter.getSecondImageRes());
        secondLabel.setText(adapter.getSecondLabelRes());
        secondChoice.setOnClickListener(adapter.getSecondClickListener());
    }
}
