package databinding;

import android.view.View;
import android.widget.ProgressBar;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solrovia.garrabex.R;

/**
 * Binding of res/layout/fragment_chromecast_checking.xml: its root and the views it names.
 */
public class FragmentChromecastCheckingBinding extends ViewDataBinding {

    public final ProgressBar progress;

    public FragmentChromecastCheckingBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        progress = root.findViewById(R.id.chromecast_progress);
    }
}
