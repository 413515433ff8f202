/*
 * Lets JUnit run a test class inside a running copy of the application. The first constructor call
 * starts the OSGi framework once for the whole JVM, installs the bundles found on the class path,
 * starts the application on a daemon thread and keeps the plug-in's bundle. Each constructor then
 * builds an OnUiThread runner from classes loaded through that bundle and passes getDescription
 * and run on to it. OnUiThread waits for the workbench window and runs the test methods on the UI
 * thread.
 */
package org.um.feri.spin.rcp.preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.Description;
import org.junit.runner.Runner;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Runs a test class inside the application: starts Equinox with every bundle of the test class
 * path (target/test-classes is a fragment of the plug-in), runs the application as start.sh does,
 * then runs the class, loaded through the plug-in, on the UI thread once the window is open.
 */
public class WorkbenchRunner extends Runner {

    /**
     * Static so that every test class in the JVM shares one framework and one workbench.
     */
    private static Bundle plugin;
    private final Runner inWorkbench;

    public WorkbenchRunner(Class<?> testClass) throws Exception {
        if (plugin == null) {
            plugin = startApplication();
        }
        // Both classes are loaded again through the plug-in's class loader, so the tests use the
        // same workbench classes as the running application rather than copies from the
        // application class path.
        inWorkbench = (Runner) plugin.loadClass(OnUiThread.class.getName()).getConstructor(Class.class)
                .newInstance(plugin.loadClass(testClass.getName()));
    }

    public Description getDescription() {
        return inWorkbench.getDescription();
    }

    public void run(RunNotifier notifier) {
        inWorkbench.run(notifier);
    }

    private static Bundle startApplication() throws Exception {
        Path area = Files.createTempDirectory("spin-workbench");
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("osgi.configuration.area", area.resolve("configuration").toString());
        properties.put("osgi.instance.area", area.resolve("workspace").toString());
        // The application class loader becomes the bundles' parent, and boot delegation sends
        // JUnit and Hamcrest to it, so the RunNotifier and assertion classes inside the framework
        // are the ones the outer JUnit uses.
        properties.put("osgi.parentClassloader", "app");
        properties.put("org.osgi.framework.bootdelegation", "org.junit,org.junit.*,junit.*,org.hamcrest.*");
        properties.put("eclipse.application", "org.um.feri.spin.rcp.application");
        properties.put("eclipse.consoleLog", "true");
        EclipseStarter.setInitialProperties(properties);
        BundleContext context = EclipseStarter.startup(new String[0], null);

        List<Bundle> bundles = new ArrayList<Bundle>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            String name = symbolicName(new File(entry));
            // Taking the part before ';' drops directives such as singleton; the framework bundle
            // is skipped because it already runs as the system bundle.
            if (name != null && !name.split(";")[0].trim().equals("org.eclipse.osgi")) {
                // A reference URL installs the jar or folder in place without copying it.
                bundles.add(context.installBundle("reference:file:" + entry));
            }
        }
        // Passing null resolves every installed bundle that is not yet resolved.
        context.getBundle(0).adapt(FrameworkWiring.class).resolveBundles(null);
        for (Bundle bundle : bundles) {
            // Only these four bundles are started by hand before the application runs.
            if (List.of("org.apache.felix.scr", "org.eclipse.equinox.common", "org.eclipse.equinox.event",
                    "org.eclipse.core.runtime").contains(bundle.getSymbolicName())) {
                bundle.start();
            }
        }
        Thread application = new Thread(() -> {
            try {
                // run blocks until the application exits, so it gets its own thread; as a daemon
                // that thread does not keep the JVM alive after the tests.
                EclipseStarter.run(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        application.setDaemon(true);
        application.start();
        for (Bundle bundle : bundles) {
            if (bundle.getSymbolicName().equals("org.um.feri.spin.rcp")) {
                return bundle;
            }
        }
        throw new IllegalStateException("the plug-in is not on the class path");
    }

    private static String symbolicName(File entry) throws Exception {
        Manifest manifest = null;
        if (entry.isFile()) {
            try (JarFile jar = new JarFile(entry)) {
                manifest = jar.getManifest();
            }
        } else if (new File(entry, "META-INF/MANIFEST.MF").isFile()) {
            try (InputStream in = new FileInputStream(new File(entry, "META-INF/MANIFEST.MF"))) {
                manifest = new Manifest(in);
            }
        }
        return manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName");
    }

    /** Loaded through the plug-in, so that it sees the running workbench. */
    public static class OnUiThread extends BlockJUnit4ClassRunner {

        public OnUiThread(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        public void run(RunNotifier notifier) {
            try {
                // Polls every 100 ms; 600 rounds give the 60 s limit.
                for (int wait = 0; !PlatformUI.isWorkbenchRunning() || !windowOpen(); wait++) {
                    if (wait == 600) {
                        throw new IllegalStateException("no workbench window after 60 s");
                    }
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // syncExec runs the whole class on the UI thread and returns only when it is done, so
            // run does not return before the tests finish.
            PlatformUI.getWorkbench().getDisplay().syncExec(() -> super.run(notifier));
        }

        private static boolean windowOpen() {
            boolean[] open = new boolean[1];
            // The active window may only be asked for on the UI thread; the one-element array
            // carries the answer out of the lambda.
            PlatformUI.getWorkbench().getDisplay().syncExec(() -> open[0] = PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null);
            return open[0];
        }
    }
}
