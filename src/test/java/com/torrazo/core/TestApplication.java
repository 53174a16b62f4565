package com.torrazo.core;

/** The app as the tests that run it to its end have it: its exit is noted, and the test's process is left running. */
public class TestApplication extends CoreApplication {
    public volatile boolean exited;

    @Override
    public void ExitProgram() {
        exited = true;
    }
}
