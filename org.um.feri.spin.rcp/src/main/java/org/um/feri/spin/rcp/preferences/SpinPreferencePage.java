/*
 * Builds an Eclipse preference page where the user sets the paths of four external tools (Spin, a
 * C compiler, Java and Graphviz Dot), each typed in or picked through a Browse file dialog. The
 * fields are filled from the plugin's preference store when the page is built, and Defaults
 * refills them from the store's default values. Apply and OK both run saveAll, which quotes each
 * path that has spaces, starts that tool with a version or help flag and checks its output. Paths
 * that pass are stored and each failing one raises a warning. A valid Spin path is also handed to
 * MSCParser and written into the workbench window title. The validators share the proc and
 * spinVersion fields, and saveAll reads spinVersion only after isSpinPathSet has filled it.
 */
package org.um.feri.spin.rcp.preferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.um.feri.spin.rcp.framework.Activator;
import org.um.feri.spin_msc_generator.parser.MSCParser;

/** This class provides the preference page of SPIN, which allows
 * to modify the locations of the external tools: Spin, the C compiler,
 * Java and Graphviz Dot
 * 
 */
public class SpinPreferencePage extends PreferencePage implements
	IWorkbenchPreferencePage {
    Text spinText;
    Text cText;
    Text javaText;
    Text dotText;
    /**
     * One dialog reference shared by all four Browse handlers; each click replaces it with a new
     * dialog.
     */
    FileDialog fd;
    Color resultColor;
    /**
     * Set in createContents and used as the parent of every file dialog, so it is only valid once
     * the page contents exist.
     */
    Shell sh;
    String filename;
    Label result;
    /**
     * Assigned by doLoad and again by saveAll; performDefaults reads it, so it depends on doLoad
     * having run during createContents.
     */
    public IPreferenceStore store;
    /**
     * Overwritten by each validator with the tool process it last started.
     */
    Process proc;
    /**
     * Holds the last line Spin printed for "-V", not necessarily the line starting with "Spin
     * Version"; saveAll appends it to the window title.
     */
    String spinVersion;

    public SpinPreferencePage() {
        super();
    }

    public SpinPreferencePage(String title) {
        super(title);
    }

    public SpinPreferencePage(String title, ImageDescriptor image) {
        super(title, image);
    }

    protected Control createContents(Composite parent) {
        // the file dialogs open on the preference dialog's own shell
        sh = parent.getShell();
        Group pathGroup = new Group(parent, SWT.NONE);
        pathGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        pathGroup.setText("External Tool Paths");
        GridLayout pathGroupLayout = new GridLayout();
        // Three columns give each tool one row: label, stretching text field, Browse button.
        pathGroupLayout.numColumns = 3;
        pathGroup.setLayout(pathGroupLayout);
        // Spin path
        Label spinPath = new Label(pathGroup, SWT.NONE);
        spinPath.setText("&Spin path:");
        spinText = new Text(pathGroup, SWT.BORDER | SWT.SINGLE);
        spinText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Button spinButton = new Button(pathGroup, SWT.NONE);
        spinButton.setText("Browse...");
        spinButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                fd = new FileDialog(sh, SWT.OPEN);
                fd.setText("Set Spin Path");
                String[] fileTypesNames = { "Executable Files (*.exe)",
                        "All Files (*.*)" };
                String[] fileTypes = { "*.exe", "*.*" };
                fd.setFilterNames(fileTypesNames);
                fd.setFilterExtensions(fileTypes);

                // open returns null when the dialog is cancelled, so the field keeps its old text;
                // otherwise the full path is rebuilt from the chosen folder, the platform
                // separator and the file name.
                if (fd.open() != null) {
                    filename = fd.getFileName();
                    spinText.setText(fd.getFilterPath() + File.separator
                            + filename);
                }
            }
        });
        // C compiler path
        Label cPath = new Label(pathGroup, SWT.NONE);
        cPath.setText("&C compiler path:");
        cText = new Text(pathGroup, SWT.BORDER | SWT.SINGLE);
        cText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Button cButton = new Button(pathGroup, SWT.NONE);
        cButton.setText("Browse...");
        cButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                fd = new FileDialog(sh, SWT.OPEN);
                fd.setText("Set C Compiler Path");
                String[] fileTypesNames = { "Executable Files (*.exe)",
                        "All Files (*.*)" };
                String[] fileTypes = { "*.exe", "*.*" };
                fd.setFilterNames(fileTypesNames);
                fd.setFilterExtensions(fileTypes);

                if (fd.open() != null) {
                    filename = fd.getFileName();
                    cText.setText(fd.getFilterPath() + File.separator + filename);
                }
            }
        });
        // Java path
        Label javaPath = new Label(pathGroup, SWT.NONE);
        javaPath.setText("&Java path:");
        javaText = new Text(pathGroup, SWT.BORDER | SWT.SINGLE);
        javaText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Button javaButton = new Button(pathGroup, SWT.NONE);
        javaButton.setText("Browse...");
        javaButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                fd = new FileDialog(sh, SWT.OPEN);
                fd.setText("Set Java Path");
                String[] fileTypesNames = { "Executable Files (*.exe)",
                        "All Files (*.*)" };
                String[] fileTypes = { "*.exe", "*.*" };
                fd.setFilterNames(fileTypesNames);
                fd.setFilterExtensions(fileTypes);

                if (fd.open() != null) {
                    filename = fd.getFileName();
                    javaText.setText(fd.getFilterPath() + File.separator
                            + filename);
                }
            }
        });      
	// Graphviz Dot path
        Label dotPath = new Label(pathGroup, SWT.NONE);
        dotPath.setText("&Graphviz Dot path:");
        dotText = new Text(pathGroup, SWT.BORDER | SWT.SINGLE);
        dotText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Button dotButton = new Button(pathGroup, SWT.NONE);
        dotButton.setText("Browse...");
        dotButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                fd = new FileDialog(sh, SWT.OPEN);
                fd.setText("Set Graphviz Dot Path");
                String[] fileTypesNames = { "Executable Files (*.exe)",
                        "All Files (*.*)" };
                String[] fileTypes = { "*.exe", "*.*" };
                fd.setFilterNames(fileTypesNames);
                fd.setFilterExtensions(fileTypes);

                if (fd.open() != null) {
                    filename = fd.getFileName();
                    dotText.setText(fd.getFilterPath() + File.separator
                            + filename);
                }
            }
        });    
        // An empty composite that takes up the remaining space below the path group.
        Composite comp = new Composite(parent, SWT.NONE);
        comp.setLayoutData(new GridData(GridData.FILL_BOTH));
        // Must run after the four text fields are created, because it writes into them.
        doLoad();
        return null;
    }

    public void init(IWorkbench workbench) {
    }

    /**
     * Reloads the stored values, so any unsaved edits in the fields are replaced.
     */
    protected void doLoad() {
        store = Activator.getDefault().getPreferenceStore();
        spinText.setText(store.getString("stringSpinPath"));
        cText.setText(store.getString("cCompilerPath"));
        javaText.setText(store.getString("javaPath"));
        dotText.setText(store.getString("stringDotPath"));
    }

    /**
     * Saves without closing the dialog; rejected paths leave their earlier stored values in place.
     */
    public void performApply() {
        saveAll();
    }

    /**
     * Changes only the fields; nothing reaches the store until Apply or OK runs saveAll and the
     * defaults pass validation.
     */
    public void performDefaults() {
        spinText.setText(store.getDefaultString("stringSpinPath"));
        cText.setText(store.getDefaultString("cCompilerPath"));
        javaText.setText(store.getDefaultString("javaPath"));
        dotText.setText(store.getDefaultString("stringDotPath"));
    }

    /**
     * Returns true whatever saveAll found, so the dialog closes even after warnings about rejected
     * paths.
     */
    public boolean performOk() {
        saveAll();
        return true;
    }

    /** Validates the external tool paths and saves those that are set correctly
     * */
    public void saveAll() {
        String doubleQuotedPath;
        store = Activator.getDefault().getPreferenceStore();
	// The Spin path has to be double quoted only if it has any
	// blank spaces
	doubleQuotedPath = doubleQuoteThePath(spinText.getText().trim());
	// The check also sets spinVersion, which the title update below depends on.
	if (isSpinPathSet(doubleQuotedPath) == true) {
            store.setValue("stringSpinPath", doubleQuotedPath);
            MSCParser.setSpinCommandString(doubleQuotedPath);
            String currentTitleBarString = PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow().getShell().getText();
            // Updates the title only when it does not already end with the current Spin output
            // line.
            if (currentTitleBarString.endsWith(spinVersion) == false) {
                // Keeps the text up to the last colon plus the three characters after it, then
                // appends spinVersion; with the last colon at index 5 the first 9 characters are
                // kept. With no colon, lastIndexOf gives -1 and the first 3 characters are kept; a
                // title shorter than the cut throws StringIndexOutOfBoundsException.
                String newTitleBarString = currentTitleBarString.substring(0, 
                        currentTitleBarString.lastIndexOf(':') +  4) +
                        spinVersion;
                PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                    .getShell().setText(newTitleBarString);
            }
	} else {
            // A null parent shell is passed; the previously stored Spin path is kept.
            MessageDialog.openWarning(null, "Error - Spin path not set",
                                         "Spin path is not set correctly!\nPlease try again.");
	}
	// The C compiler path has to be double quoted only if it has any
	// blank spaces
	doubleQuotedPath = doubleQuoteThePath(cText.getText().trim());
	if (isCCompilerPathSet(doubleQuotedPath) == true) {
            store.setValue("cCompilerPath", doubleQuotedPath);
	} else {
            MessageDialog.openWarning(null, "Error - C Compiler path not set",
                                         "C Compiler path is not set correctly!\nPlease try again.");
	}
	// The Java path has to be double quoted only if it has any
	// blank spaces
	doubleQuotedPath = doubleQuoteThePath(javaText.getText().trim());
	if (isJavaPathSet(doubleQuotedPath) == true) {
            store.setValue("javaPath", doubleQuotedPath);
	} else {
            MessageDialog.openWarning(null, "Error - Java path not set",
                                         "Java path is not set correctly!\nPlease try again.");
	}
	// The Graphviz Dot path has to be double quoted only if it has any
	// blank spaces
	doubleQuotedPath = doubleQuoteThePath(dotText.getText().trim());
	if (isDotPathSet(doubleQuotedPath) == true) {
            store.setValue("stringDotPath", doubleQuotedPath);
	} else {
            MessageDialog.openWarning(null, "Error - Graphviz Dot path not set",
                                         "Graphviz Dot path is not set correctly!\nPlease try again.");
	}
    }

    /**
     * Wraps the path in quotes when it contains a space and is not already enclosed in quotes.
     * Example: C:\Program Files\spin.exe gives "C:\Program Files\spin.exe", while a path without
     * spaces or one already enclosed in quotes comes back unchanged. An empty string has no space
     * and is returned as is.
     */
    public String doubleQuoteThePath(String path) {
        if ((path.indexOf(' ') == -1) ||
            (path.startsWith("\"") && path.endsWith("\""))) {
            return path;
        } else {
            return "\"" + path + "\"";
        }
    }

    private boolean isSpinPathSet(String spin_path) {
        boolean spinPathSet = false;
        String[] command;
        String line = "";
	// an argument list without the quotes, so that a path with spaces stays one word
	command = new String[] { spin_path.replace("\"", ""), "-V" };
	try {
            // The array form passes each element as one argument, so spaces in the path do not
            // split the command.
            proc = Runtime.getRuntime().exec(command);
            BufferedReader inputFromSpin = new BufferedReader(
                                               new InputStreamReader(proc.getInputStream()));
            // Reads all of standard output; any line starting with "Spin Version" marks success,
            // and spinVersion ends as the last line read.
            while ((line = inputFromSpin.readLine()) != null) {
		if (line.startsWith("Spin Version") == true) {
                    spinPathSet = true;
		}
		spinVersion = line;
            }
            inputFromSpin.close();
            return(spinPathSet);
	} catch (Exception e) {
            return(spinPathSet);
	}
    }

    private boolean isCCompilerPathSet(String cCompiler_path) {
        boolean cCompilerPathSet = false;
        String[] command;
        String line = "";
        // Runs the compiler with "--help" and reads only its standard output.
        command = new String[] { cCompiler_path.replace("\"", ""), "--help" };
        try {
            proc = Runtime.getRuntime().exec(command);
            BufferedReader inputFromCCompiler =
                new BufferedReader(new InputStreamReader(proc.getInputStream()));
            while ((line = inputFromCCompiler.readLine()) != null) {
                // Accepts any of several help headings at a line start, since compilers word their
                // help differently; the loop stops at the first match.
                if ((line.startsWith("Usage:")) ||
                    (line.startsWith("OVERVIEW:")) ||
                    (line.startsWith("USAGE:")) ||
                    (line.startsWith("Options:")) ||
		    (line.startsWith("OPTIONS:"))) {
		    cCompilerPathSet = true;
                    break;
                }
            }
            inputFromCCompiler.close();
            return(cCompilerPathSet);
	} catch (Exception e) {
            return(cCompilerPathSet);
	}
    }

    private boolean isJavaPathSet(String java_path) {
        boolean javaPathSet = false;
        String line = "";
	// Quotes are removed again so the executable name is the bare path.
	ProcessBuilder pb = new ProcessBuilder(java_path.replace("\"", ""), "-version");
	// Merging standard error into the read stream lets the check see the version text whichever
	// stream the tool writes it to.
	pb.redirectErrorStream(true);
	try {
	    proc = pb.start();
	    BufferedReader inputFromJava = new BufferedReader(
		new InputStreamReader(proc.getInputStream()));
	    // Only the first output line is checked, and it must begin with "java version"; later
	    // lines are never read.
	    if (((line = inputFromJava.readLine()) != null) && 
		(line.startsWith("java version"))) {
		javaPathSet = true;
	    }
	    inputFromJava.close();
	} catch (Exception e) {
	}
	return(javaPathSet);
    }

    private boolean isDotPathSet(String dot_path) {
        boolean dotPathSet = false;
        String line = "";
	// Same pattern as the Java check, using "-V" and stderr merged into the read stream.
	ProcessBuilder pb = new ProcessBuilder(dot_path.replace("\"", ""), "-V");
	pb.redirectErrorStream(true);
	try {
	    proc = pb.start();
	    BufferedReader inputFromDot = new BufferedReader(
		new InputStreamReader(proc.getInputStream()));
	    // Only the first line is checked, and it must begin with "dot - graphviz version".
	    if (((line = inputFromDot.readLine()) != null) && 
		(line.startsWith("dot - graphviz version"))) {
		dotPathSet = true;
	    }
	    inputFromDot.close();
	} catch (Exception e) {
	}
	return(dotPathSet);
    }

    /**
     * Returns the text before the last platform separator. With '/' as separator, "a/b/c" gives
     * "a/b"; with no separator, or only one at index 0, lastChar stays 0 and the result is empty.
     */
    public String getFolder(String path) {
        String folder = "";
        int lastChar = 0;
        for (int i = 0; i < path.length(); i++) {
            if (path.charAt(i) == File.separatorChar) {
                lastChar = i;
            }
        }
        folder = path.substring(0, lastChar);
        return folder;
    }
}
