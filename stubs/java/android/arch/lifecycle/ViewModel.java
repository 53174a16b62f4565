/* Stand-in for android.arch.lifecycle 1.1.1 (no registry serves it); only what the support 28.0.0 jars reference. */
package android.arch.lifecycle;

public abstract class ViewModel {
    protected void onCleared() {
    }
}
