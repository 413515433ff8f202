/*
 * Supplies the initial layout of the window that Application opens, adding no views to it.
 */
package org.um.feri.spin.rcp.framework;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/** The application's first perspective, empty.
 */
public class Perspective implements IPerspectiveFactory {

    public static final String ID = "org.um.feri.spin.rcp.perspective";

    public void createInitialLayout(IPageLayout layout) {
    }
}
