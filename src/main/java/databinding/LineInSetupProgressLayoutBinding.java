package databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solrovia.garrabex.R;

import app.dialog.MenuItemInfo;

/**
 * Binding of res/layout/line_in_setup_progress_layout.xml: its root and the views its menuItemInfo
 * variable fills (title, source icon, source label, description).
 */
public class LineInSetupProgressLayoutBinding extends ViewDataBinding {

    public final TextView title;
    public final ImageView icon;
    public final TextView label;
    public final TextView description;

    public LineInSetupProgressLayoutBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        title = root.findViewById(R.id.line_in_progress_title);
        icon = root.findViewById(R.id.line_in_progress_icon);
        label = root.findViewById(R.id.line_in_progress_label);
        description = root.findViewById(R.id.line_in_progress_description);
    }

    /**
     * Sets the layout's menuItemInfo variable and shows it, as the generated setter does.
     */
    public void setMenuItemInfo(MenuItemInfo menuItemInfo) {
        title.setText(menuItemInfo.getTitleResId());
        if (menuItemInfo.getIconResId() != -1) {
            icon.setImageResource(menuItemInfo.getIconResId());
        }
        label.setText(menuItemInfo.getLabel());
        description.setText(menuItemInfo.getDescription());
    }
}
