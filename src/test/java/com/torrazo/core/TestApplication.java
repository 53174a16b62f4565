package com.torrazo.core;

/**
 * The app as the tests and the start have it: its exit does what CoreApplication.ExitProgram does (the start
 * activity finishes, the app's state is cleared) and is noted, but the JVM's process is left running.
 */
public class TestApplication extends CoreApplication {
    public volatile boolean exited;

    @Override
    public void ExitProgram() {
        if (MainAct != null) MainAct.finish();
        ClearOldData();
        exited = true;
    }
}
