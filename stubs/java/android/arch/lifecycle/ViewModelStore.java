/* Stand-in for android.arch.lifecycle 1.1.1 (no registry serves it); only what the support 28.0.0 jars reference. */
package android.arch.lifecycle;

import java.util.HashMap;

public class ViewModelStore {
    private final HashMap<String, ViewModel> map = new HashMap<>();

    final void put(String key, ViewModel model) {
        ViewModel old = map.put(key, model);
        if (old != null)
            old.onCleared();
    }

    final ViewModel get(String key) {
        return map.get(key);
    }

    public final void clear() {
        for (ViewModel model : map.values())
            model.onCleared();
        map.clear();
    }
}
