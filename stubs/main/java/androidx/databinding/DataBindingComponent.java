package androidx.databinding;

/**
 * Stand-in for the data binding runtime's DataBindingComponent (the runtime is on no registry the
 * build reaches): the holder of binding adapters, which the app's bindings do not use.
 */
public interface DataBindingComponent {
}
