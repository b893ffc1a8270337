package androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the data binding runtime's DataBindingUtil. A bound layout's root view carries the
 * tag "layout/<name>_0"; bind asks the app's generated mapper (com.solrovia.garrabex
 * .DataBinderMapperImpl, and the mappers it depends on) for the binding of that layout.
 */
public final class DataBindingUtil {

    private static List<DataBinderMapper> mappers;

    private DataBindingUtil() {
    }

    private static synchronized List<DataBinderMapper> mappers() {
        if (mappers == null) {
            List<DataBinderMapper> found = new ArrayList<>();
            try {
                DataBinderMapper app = (DataBinderMapper) Class.forName("com.solrovia.garrabex.DataBinderMapperImpl")
                        .getDeclaredConstructor().newInstance();
                found.add(app);
                found.addAll(app.collectDependencies());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No data binding mapper in the app", e);
            }
            mappers = found;
        }
        return mappers;
    }

    /** The binding of an inflated layout root, or null when the view is no bound layout. */
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T bind(View root) {
        Object tag = root.getTag();
        if (!(tag instanceof String)) {
            throw new IllegalArgumentException("View is not a binding layout");
        }
        for (DataBinderMapper mapper : mappers()) {
            int layoutId = mapper.getLayoutId((String) tag);
            if (layoutId != 0) {
                return (T) mapper.getDataBinder(null, root, layoutId);
            }
        }
        throw new IllegalArgumentException("View is not a binding layout. Tag: " + tag);
    }

    /** Inflates the layout (attached to parent when asked) and returns the binding of its root. */
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(layoutId, parent, attachToParent);
        if (attachToParent && parent != null) {
            root = parent.getChildAt(parent.getChildCount() - 1);
        }
        for (DataBinderMapper mapper : mappers()) {
            ViewDataBinding binding = mapper.getDataBinder(null, root, layoutId);
            if (binding != null) {
                return (T) binding;
            }
        }
        return bind(root);
    }

    /** The binding of a root view that has one. */
    public static <T extends ViewDataBinding> T getBinding(View root) {
        return bind(root);
    }
}
