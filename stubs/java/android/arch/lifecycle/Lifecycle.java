/* Stand-in for android.arch.lifecycle 1.1.1 (no registry serves it); only what the support 28.0.0 jars reference. */
package android.arch.lifecycle;

public abstract class Lifecycle {
    public abstract State getCurrentState();

    public enum Event { ON_CREATE, ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_DESTROY, ON_ANY }

    public enum State {
        DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED;

        public boolean isAtLeast(State state) {
            return compareTo(state) >= 0;
        }
    }
}
