package com.evvizo.tiku;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import stubserver.StubServer;

/**
 * Runs the server replacement for the whole test run, outside Robolectric's sandbox
 * (surefire registers it as a listener).
 */
public class StubServerListener extends RunListener {

    @Override
    public void testRunStarted(Description description) throws Exception {
        // Started once before every test class, so all tests reach one server.
        StubServer.start();
    }

    @Override
    public void testRunFinished(Result result) {
        StubServer.stop();
    }
}
