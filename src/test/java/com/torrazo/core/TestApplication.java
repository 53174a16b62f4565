package com.torrazo.core;

/**
 * The app as the tests and the start have it: its exit finishes the start activity, as CoreApplication.ExitProgram
 * does, and is noted, but the JVM's process is left running (the start's restart and the tests clear the app's state).
 */
public class TestApplication extends CoreApplication {
    public volatile boolean exited;

    @Override
    public void ExitProgram() {
        if (MainAct != null) MainAct.finish();
        exited = true;
    }
}
