package androidx.databinding;

import android.view.View;

/**
 * Stand-in for the data binding runtime's ViewDataBinding: a binding holds the root view of its
 * layout and the views of that layout that have ids.
 */
public abstract class ViewDataBinding {

    protected final DataBindingComponent mBindingComponent;
    private final View root;

    protected ViewDataBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        this.mBindingComponent = bindingComponent;
        this.root = root;
    }

    public View getRoot() {
        return root;
    }

    /** A binding has no expressions to evaluate in this app, so nothing is pending. */
    public boolean hasPendingBindings() {
        return false;
    }

    public void executePendingBindings() {
    }
}
