/*
 * Starts an Eclipse workbench whose single window uses the empty perspective, carries a fixed
 * title and offers only a Window menu holding the Preferences action. start creates the display
 * and runs the workbench until it closes, handing each window to WindowAdvisor, which sets the
 * title before the window opens and builds the menu bar. stop may be called from another thread
 * and closes the workbench through the display's UI thread.
 */
package org.um.feri.spin.rcp.framework;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/** Starts the workbench: one window with a Window menu that opens the Preferences dialog.
 */
public class Application implements IApplication {

    // SpinPreferencePage.saveAll keeps the title up to three characters past its last colon
    // (at index 10) and appends Spin's version line there.
    public static final String TITLE = "Spin tools: - ";

    public Object start(IApplicationContext context) {
        Display display = PlatformUI.createDisplay();
        try {
            // Blocks until the workbench closes; the returned code tells a restart request apart
            // from a normal exit, and that choice becomes the application's exit value.
            int code = PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
                public String getInitialWindowPerspectiveId() {
                    return Perspective.ID;
                }

                public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
                    return new WindowAdvisor(configurer);
                }
            });
            return code == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
        } finally {
            // Runs whether the workbench ends normally or throws, so the display is released only
            // once its event loop is over.
            display.dispose();
        }
    }

    public void stop() {
        if (PlatformUI.isWorkbenchRunning()) {
            Display display = PlatformUI.getWorkbench().getDisplay();
            // The workbench may only be closed on the UI thread, so syncExec runs the close there
            // and waits for it to finish.
            display.syncExec(() -> PlatformUI.getWorkbench().close());
        }
    }

    static class WindowAdvisor extends WorkbenchWindowAdvisor {

        WindowAdvisor(IWorkbenchWindowConfigurer configurer) {
            super(configurer);
        }

        public void preWindowOpen() {
            getWindowConfigurer().setTitle(TITLE);
        }

        public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
            return new ActionBarAdvisor(configurer) {
                private ActionFactory.IWorkbenchAction preferences;

                protected void makeActions(IWorkbenchWindow window) {
                    // The workbench calls makeActions before fillMenuBar, so preferences is set by
                    // the time the menu is built; registering it lets the advisor dispose of it
                    // with the window.
                    preferences = ActionFactory.PREFERENCES.create(window);
                    register(preferences);
                }

                protected void fillMenuBar(IMenuManager menuBar) {
                    // The ampersand makes W the menu's mnemonic.
                    MenuManager windowMenu = new MenuManager("&Window", "window");
                    windowMenu.add(preferences);
                    menuBar.add(windowMenu);
                }
            };
        }
    }
}
