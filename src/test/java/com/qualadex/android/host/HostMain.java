package com.qualadex.android.host;

import com.qualadex.stub.StubServer;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The README's start command (./start): starts the stub server, then the app in Robolectric (which stands
 * in for the device) through {@link HostSession}, with standard input as the person at the screen.
 */
public class HostMain {
    /** args: none for the launcher, else a link to open (a deep link) and the intent's action (VIEW if none). */
    public static void main(String[] args) throws Exception {
        // JUnitCore passes no arguments to a test, so HostSession reads these properties instead.
        if (args.length > 0) System.setProperty("host.link", args[0]);
        if (args.length > 1) System.setProperty("host.action", args[1]);
        StubServer.startFromSystemProperties();
        Result result = JUnitCore.runClasses(HostSession.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("FAILED: " + failure.getTestHeader());
            System.out.println(failure.getTrace());
        }
        // Exits with 1 on any failure; exiting also ends the stub server, which nothing here
        // stops.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
