package androidx.databinding;

/**
 * The binding component the data-binding compiler generates for the app. The app's only binding
 * adapter (core.DefaultDataBindingComponent) is static, so it has no members.
 */
public interface DataBindingComponent {
}
