/* Stand-in for the android.arch.lifecycle class of this name that support 28.0.0 calls (android.arch 1.1.1 is not served). */
package android.arch.lifecycle;

public interface ViewModelStoreOwner {
    ViewModelStore getViewModelStore();
}
