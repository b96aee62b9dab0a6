/* Stand-in for the android.arch.lifecycle class of this name that support 28.0.0 calls (android.arch 1.1.1 is not served). */
package android.arch.lifecycle;

import java.util.HashMap;

public class ViewModelStore {
    private final HashMap<String, ViewModel> map = new HashMap<>();

    final void put(String key, ViewModel vm) {
        ViewModel old = map.put(key, vm);
        if (old != null) old.onCleared();
    }

    final ViewModel get(String key) { return map.get(key); }

    public final void clear() {
        for (ViewModel vm : map.values()) vm.onCleared();
        map.clear();
    }
}
