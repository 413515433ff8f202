/*
 * Checks the Spin preference page against the plug-in's preference store: the fields are filled
 * from the store, Restore Defaults brings back the shipped paths, and Apply saves only the paths
 * whose check passes, updates the Spin command and window title, and warns about each failing
 * path. Each test opens the page through the Preferences dialog with openPage, and closeAndRestore
 * then closes it and resets the four keys and the Spin command, which all tests share.
 */
package org.um.feri.spin.rcp.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.um.feri.spin.rcp.framework.Activator;
import org.um.feri.spin_msc_generator.parser.MSCParser;

/** Runs in the started application, on the UI thread; the page is opened from the Preferences dialog. */
@RunWith(WorkbenchRunner.class)
public class SpinPreferencePageTest {

    private static final String[] KEYS = { "stringSpinPath", "cCompilerPath", "javaPath", "stringDotPath" };
    private final IPreferenceStore store = Activator.getDefault().getPreferenceStore();
    private PreferenceDialog dialog;

    private SpinPreferencePage openPage() {
        // The null shell and null page list make the dialog show every registered page, with the
        // page of this id selected.
        dialog = PreferencesUtil.createPreferenceDialogOn(null, "org.um.feri.spin.rcp.preferences.SpinPreferencePage", null, null);
        // Without this, open would block the UI thread until the dialog closed and the test could
        // not go on.
        dialog.setBlockOnOpen(false);
        dialog.open();
        return (SpinPreferencePage) dialog.getSelectedPage();
    }

    /** Applies the page and closes each warning dialog that it opens; returns their titles. */
    private List<String> applyClosingWarnings(SpinPreferencePage page) {
        Display display = Display.getCurrent();
        List<String> warnings = new ArrayList<String>();
        // performApply shows its warnings as dialogs that run their own event loop, so this timer
        // keeps firing while Apply waits, closes each warning shell it finds and reschedules
        // itself every 100 ms.
        Runnable closer = new Runnable() {
            public void run() {
                for (Shell shell : display.getShells()) {
                    if (shell.isVisible() && shell.getText().startsWith("Error - ")) {
                        warnings.add(shell.getText());
                        shell.close();
                    }
                }
                display.timerExec(100, this);
            }
        };
        display.timerExec(100, closer);
        page.performApply();
        // A negative delay cancels the timer so that it stops closing shells once Apply has
        // returned.
        display.timerExec(-1, closer);
        return warnings;
    }

    @After
    public void closeAndRestore() {
        dialog.close();
        for (String key : KEYS) {
            store.setToDefault(key);
        }
        // Apply writes the saved Spin path into MSCParser's static command, so it is put back for
        // the tests that follow.
        MSCParser.setSpinCommandString("spin");
    }

    private static List<String> fields(SpinPreferencePage page) {
        return List.of(page.spinText.getText(), page.cText.getText(), page.javaText.getText(), page.dotText.getText());
    }

    @Test
    public void fieldsShowTheStoreValues() {
        for (String key : KEYS) {
            store.setValue(key, "/opt/" + key);
        }
        SpinPreferencePage page = openPage();

        assertEquals(List.of("/opt/stringSpinPath", "/opt/cCompilerPath", "/opt/javaPath", "/opt/stringDotPath"), fields(page));
    }

    @Test
    public void restoreDefaultsPutsBackTheShippedDefaults() {
        SpinPreferencePage page = openPage();
        page.spinText.setText("x");
        page.dotText.setText("x");

        page.performDefaults();

        assertEquals(List.of("spin", "gcc", "java", "dot"), fields(page));
    }

    @Test
    public void applySavesThePathsThatPassTheirCheck() {
        SpinPreferencePage page = openPage();
        // The surrounding spaces check that the page trims the path before saving it, as the store
        // assertion below shows.
        page.spinText.setText(" /usr/bin/spin ");
        page.cText.setText("/usr/bin/gcc");
        page.dotText.setText("/usr/bin/dot");
        page.javaText.setText("/usr/bin/java");

        // java 17 prints "openjdk version", which the Java check does not take
        assertEquals(List.of("Error - Java path not set"), applyClosingWarnings(page));

        assertEquals("/usr/bin/spin", store.getString("stringSpinPath"));
        assertEquals("/usr/bin/gcc", store.getString("cCompilerPath"));
        assertEquals("/usr/bin/dot", store.getString("stringDotPath"));
        // The failing Java check leaves javaPath at its default.
        assertEquals("java", store.getString("javaPath"));
        assertEquals("/usr/bin/spin", MSCParser.spinCommandString);
        String title = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getText();
        assertTrue(title, title.startsWith("Spin tools: - Spin Version 6"));
    }

    @Test
    public void aPathThatFailsItsCheckShowsItsWarningAndIsNotSaved() {
        SpinPreferencePage page = openPage();
        page.spinText.setText("/no/such/spin");
        page.cText.setText("/no such/gcc");
        // Each path fails in its own way: a missing file, a missing path with a space in it, and a
        // C compiler given as Dot; the Java path fails as in the previous test.
        page.dotText.setText("/usr/bin/gcc");

        assertEquals(List.of("Error - Spin path not set", "Error - C Compiler path not set",
                "Error - Java path not set", "Error - Graphviz Dot path not set"), applyClosingWarnings(page));

        // A failing check must leave its key unchanged, so all four keys stay at their defaults.
        for (String key : KEYS) {
            assertTrue(key, store.isDefault(key));
        }
        assertEquals("spin", MSCParser.spinCommandString);
    }

    @Test
    public void pathHelpers() {
        SpinPreferencePage page = openPage();

        // Paths with a space are quoted, already quoted ones are left as they are and ones without
        // a space stay bare; getFolder cuts at the last slash and gives an empty string when there
        // is none.
        assertEquals("\"/opt/my spin/spin\"", page.doubleQuoteThePath("/opt/my spin/spin"));
        assertEquals("\"/opt/my spin/spin\"", page.doubleQuoteThePath("\"/opt/my spin/spin\""));
        assertEquals("/opt/spin", page.doubleQuoteThePath("/opt/spin"));
        assertEquals("/opt/my spin", page.getFolder("/opt/my spin/spin"));
        assertEquals("", page.getFolder("spin"));
    }
}
