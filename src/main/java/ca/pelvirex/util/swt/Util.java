/*
 * Static SWT helpers: in-place editing of table cells, an exit confirmation, a blocking display
 * loop for one shell, image loading from a configured directory, and launching an external
 * browser.
 */
package ca.pelvirex.util.swt;

import ca.pelvirex.java.config.entry.FileConfigurationEntry;
import ca.pelvirex.java.config.entry.StringConfigurationEntry;
import ca.pelvirex.java.run.SimpleRunner;
import ca.pelvirex.util.swt.events.EditableTableColumn;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class Util {

	public static final FileConfigurationEntry CFG_IMAGE_BASE = new FileConfigurationEntry("imageDir","{$RootDir}images/","Root directory for images");
	public static final StringConfigurationEntry CFG_BROWSER_CMD = new StringConfigurationEntry("browserCmd","/usr/bin/firefox","Command used to open a browser");

	private Util() {
	}

	/**
	 * Creates a table whose EditableTableColumn cells can be edited in place
	 * by clicking on them.
	 */
	public static Table createEditableTable(Composite within, int style) {
		final Table table = new Table(within, style);
		final TableEditor editor = new TableEditor(table);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
		// On each click, scans rows from the top visible one. It checks every column's cell bounds
		// for the click point and opens a Text editor on the first cell that contains it, provided
		// the cell's column is an EditableTableColumn.
		table.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				Rectangle clientArea = table.getClientArea();
				Point pt = new Point(event.x, event.y);
				int index = table.getTopIndex();
				while (index < table.getItemCount()) {
					boolean visible = false;
					final TableItem item = table.getItem(index);
					for (int i = 0; i < table.getColumnCount(); i++) {
						Rectangle rect = item.getBounds(i);
						if (rect.contains(pt) 
								&& table.getColumn(i) instanceof EditableTableColumn) {
							final int column = i;
							final Text text = new Text(table, SWT.NONE);
							Listener textListener = new Listener() {
								public void handleEvent(final Event e) {
									switch (e.type) {
									case SWT.FocusOut:
										// Losing focus commits the typed text and removes the
										// editor.
										item.setText(column, text.getText());
										text.dispose();
										break;
									case SWT.Traverse:
										switch (e.detail) {
										case SWT.TRAVERSE_RETURN:
											// Return commits and then falls through to the Escape
											// case. Escape only disposes, discarding the edit.
											// Setting doit to false stops the key from also moving
											// focus.
											item.setText(column, text.getText());
											//FALL THROUGH
										case SWT.TRAVERSE_ESCAPE:
											text.dispose();
											e.doit = false;
										}
										break;
									}
								}
							};
							text.addListener(SWT.FocusOut, textListener);
							text.addListener(SWT.Traverse, textListener);
							editor.setEditor(text, item, i);
							// The text is filled and fully selected after it is attached, so
							// typing replaces the old value.
							text.setText(item.getText(i));
							text.selectAll();
							text.setFocus();
							// Only one cell is edited per click.
							return;
						}
						// Notes whether any cell in this row lies in the visible area of the
						// table.
						if (!visible && rect.intersects(clientArea)) {
							visible = true;
						}
					}
					// A row with no visible cell means the scan has passed the bottom of the view,
					// so searching stops.
					if (!visible) return;
					index++;
				}
			}
		});
		return table;
	}
	
	public static void addClosePrompt(final Shell shell, final String applicationName) {
		shell.addShellListener(new ShellAdapter() { 
			public void shellClosed(ShellEvent e) { 
				MessageBox mb = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION);
				mb.setText("Confirm Exit");
				mb.setMessage("Are you sure you want to exit "+ applicationName + "?");
				int rc = mb.open();
				// The window closes only on OK. Cancel, or dismissing the box, keeps it open.
				e.doit = (rc == SWT.OK);
			}
		});
	}
	
	/**
	 * Blocks the caller, pumping the default Display until this one shell is disposed. It must run
	 * on the thread that owns that Display.
	 */
	public static void display(Displayable ed) {
		Shell shell = ed.createContents();
		// Packing first sizes the shell to its preferred size before laying out its children.
		shell.pack();
		shell.layout();
		shell.open();
	    while (!shell.isDisposed()) {
	      if (!Display.getDefault().readAndDispatch()) Display.getDefault().sleep();
	    }
	}

	public static void addClosePrompt(final Shell shell) {
		// Uses the title the shell has when this is called. A title set later does not change the
		// prompt.
		addClosePrompt(shell,shell.getText());
	}

	public static Image loadImage(String name) {
		// Resolves the name against the configured image directory.
		return loadImage(CFG_IMAGE_BASE.getFileValue(),name);
	}

	public static Image loadImage(File base, String name) {
		return new Image(Display.getDefault(), new File(base,name).getAbsolutePath());
	}

	public static void openURL(String url) throws IOException {
		// This string is only logged. The runner gets the command and the URL as separate array
		// elements.
		String cmd = CFG_BROWSER_CMD.getValue()+" \""+url+"\"";
		log.info("Launching: "+cmd);
		try {
			new SimpleRunner(new String[]{CFG_BROWSER_CMD.getStringValue(),url}).exec();
		} catch (InterruptedException e) {
			// An interruption is printed and not rethrown, so callers see only IOException.
			e.printStackTrace();
		}
	}

	private static final Logger log = Logger.getLogger(Util.class);

}
