/*
 * The host's answer to the older version ending its process (System.exit when it leaves the app,
 * when its storage stays locked or its HTML5 bundle cannot be written): on a device only the app's
 * process ends; here every test shares one JVM, so the exit is refused and thrown to the caller
 * instead, failing at most the test that runs then. Surefire's own exit at the end passes.
 * Registered as a JUnit listener in the pom's surefire configuration.
 */
package host;

import java.security.Permission;

import org.junit.runner.notification.RunListener;

@SuppressWarnings("removal")
public class NoExit extends RunListener {

    public NoExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkPermission(Permission permission, Object context) {
            }

            @Override
            public void checkExit(int status) {
                for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
                    if (element.getClassName().startsWith("net.miridor.")) {
                        throw new SecurityException("the app's System.exit(" + status + ") is refused on the host");
                    }
                }
            }
        });
    }
}
