/* Stand-in for android.arch.lifecycle 1.1.1 (no registry serves it); only what the support 28.0.0 jars reference. */
package android.arch.lifecycle;

public class MutableLiveData<T> extends LiveData<T> {
    @Override
    public void setValue(T value) {
        super.setValue(value);
    }
}
