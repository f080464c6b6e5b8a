/*
 * Runs the SWT programs and widgets on a real display, skipping when DISPLAY is unset and
 * disposing the thread's display after each test. Programs started through main are checked from
 * inside their own event loop: inLoop queues a runnable with asyncExec before the launch, and that
 * runnable records what it sees into seen and closes every shell so main returns. The tests then
 * assert on seen by index. Widget tests build shells directly and drive them with synthetic
 * events, and waitFor pumps the loop until a condition holds.
 */
package ca.pelvirex.util.swt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.util.swt.events.EditableTableColumn;
import ca.pelvirex.util.swt.events.TraversalDirection;
import ca.pelvirex.util.swt.shells.LogViewer;
import ca.pelvirex.util.swt.shells.LogViewerApp;
import ca.pelvirex.util.swt.shells.LogViewerComposite;
import ca.pelvirex.util.swt.widgets.TestWizardStep;
import ca.pelvirex.util.swt.widgets.Wizard;
import ca.pelvirex.util.swt.widgets.WizardRetry;
import ca.pelvirex.util.swt.widgets.WizardStep;

import ca.pelvirex.java.run.Application;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The SWT programs and widgets; needs an X display (.ci/run starts Xvfb). */
public class SwtTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** What the checks run inside an application's event loop saw, or what they threw. */
	private final List<Object> seen = new ArrayList<Object>();

	@Before
	public void needsDisplay() {
		// Assume marks the test as skipped instead of failed.
		Assume.assumeTrue("no X display", System.getenv("DISPLAY") != null);
	}

	@After
	public void disposeDisplay() {
		// Disposed so the next test starts with no display left on this thread.
		Display d = Display.getCurrent();
		if (d != null && !d.isDisposed())
			d.dispose();
	}

	/** Runs the event loop until cond holds or 10 s pass. */
	private static boolean waitFor(BooleanSupplier cond) {
		Display d = Display.getCurrent();
		long end = System.currentTimeMillis() + 10000;
		while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
			// readAndDispatch returns false when nothing is queued; the 20 ms timer then wakes
			// sleep so cond is checked again even if no other event arrives.
			if (!d.readAndDispatch()) {
				d.timerExec(20, () -> { });
				d.sleep();
			}
		}
		// Returns cond's final value so callers can assert on it.
		return cond.getAsBoolean();
	}

	/** Posts checks into the loop a program's main is about to run; they close its window. */
	private void inLoop(Runnable checks) {
		// getDefault creates the display if none exists, so the runnable waits on the same display
		// the program then uses.
		Display d = Display.getDefault();
		d.asyncExec(() -> {
			try {
				checks.run();
			} catch (Throwable t) {
				// Errors are recorded instead of thrown, so they don't escape through the
				// program's main; assertNothingThrown raises them later.
				seen.add(t);
			}
			// Closing every shell ends the program's loop even when the checks failed.
			for (Shell s : d.getShells())
				s.close();
		});
	}

	/** Application.launch, as a program's main calls it for its own class. */
	private static int launch(Class<?> type, String... args) throws Exception {
		// launch is not public, hence the reflection; the result is the program's exit code.
		Method launch = Application.class.getDeclaredMethod("launch", Class.class, String[].class);
		launch.setAccessible(true);
		return (Integer) launch.invoke(null, type, args);
	}

	private void assertNothingThrown() {
		// Rethrows the first recorded error with that error as its cause, keeping its stack trace.
		for (Object o : seen)
			if (o instanceof Throwable)
				throw new AssertionError(o.toString(), (Throwable) o);
	}

	@Test
	public void helloWorldOpensWindowWithLabel() throws Exception {
		// Constructing the application already builds and opens its window.
		SWTApplication app = new test.ca.pelvirex.util.HelloWorldSWTApplication();
		Shell[] shells = app.getDisplay().getShells();
		assertEquals(1, shells.length);
		assertTrue(shells[0].isVisible());
		assertEquals("Hello Monde", ((Label) shells[0].getChildren()[0]).getText());
		// Queued before run, so the loop closes the window at once and run then disposes the
		// display.
		app.asyncExec(() -> shells[0].close());
		app.run();
		assertTrue(app.getDisplay().isDisposed());
	}

	@Test
	public void logViewerShowsColoursFollowsAndCopies() throws Exception {
		File log = tmp.newFile("app.log");
		Files.write(log.toPath(), ("10:00 INFO start\n10:01 WARN low disk\n10:02 ERROR broke\n"
				+ "\tat Foo.bar\n").getBytes());
		// Records, in order: the shell title, the text after the append, five colours, the copy
		// button's enabled state and the clipboard text; the asserts below read seen by these
		// indexes.
		inLoop(() -> {
			Shell shell = Display.getCurrent().getShells()[0];
			seen.add(shell.getText());
			Composite viewer = (Composite) shell.getChildren()[0];
			StyledText text = (StyledText) viewer.getChildren()[1];
			// Waits for the first read to include the stack-trace line.
			waitFor(() -> text.getText().contains("at Foo.bar"));
			// Appended while the viewer runs, to check that it follows the file.
			try (FileWriter w = new FileWriter(log, true)) {
				w.write("10:03 DEBUG later\n");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			waitFor(() -> text.getText().contains("later"));
			seen.add(text.getText());
			for (String word : new String[] {"INFO", "WARN", "ERROR", "at Foo", "DEBUG"})
				seen.add(text.getStyleRangeAtOffset(text.getText().indexOf(word)).foreground.getRGB());
			// Selects the first 10 characters, "10:00 INFO", and fires Selection so the copy
			// button can react.
			text.setSelection(0, 10);
			text.notifyListeners(SWT.Selection, new Event());
			ToolItem copy = ((ToolBar) viewer.getChildren()[0]).getItem(2);
			seen.add(copy.getEnabled());
			copy.notifyListeners(SWT.Selection, new Event());
			seen.add(new Clipboard(Display.getCurrent()).getContents(TextTransfer.getInstance()));
		});
		assertEquals(0, launch(LogViewerApp.class, "-l", log.getPath()));
		assertNothingThrown();
		Display d = Display.getDefault();
		assertEquals("Log Viewer: app.log", seen.get(0));
		assertEquals("10:00 INFO start\n10:01 WARN low disk\n10:02 ERROR broke\n\tat Foo.bar\n"
				+ "10:03 DEBUG later\n", seen.get(1));
		// The stack-trace line is red like the ERROR line above it, INFO is white and DEBUG is
		// dark green.
		int[] colours = {SWT.COLOR_WHITE, SWT.COLOR_YELLOW, SWT.COLOR_RED, SWT.COLOR_RED, SWT.COLOR_DARK_GREEN};
		for (int i = 0; i < colours.length; i++)
			assertEquals(d.getSystemColor(colours[i]).getRGB(), seen.get(2 + i));
		assertEquals(true, seen.get(7));
		assertEquals("10:00 INFO", seen.get(8));
	}

	@Test
	public void logViewerReadsItsFileAndStoppedWatcherEnds() throws Exception {
		File log = tmp.newFile("new.log");
		// Starts with an empty line and a line with no level; the plain line is checked to be
		// white.
		Files.write(log.toPath(), "\nplain\n10:00 WARN w\n".getBytes());
		Shell shell = new LogViewer(log).createContents();
		LogViewerComposite viewer = (LogViewerComposite) shell.getChildren()[0];
		StyledText text = viewer.getLogText();
		assertTrue(waitFor(() -> text.getText().contains("WARN")));
		Display d = Display.getCurrent();
		assertEquals(d.getSystemColor(SWT.COLOR_WHITE), text.getStyleRangeAtOffset(text.getText().indexOf("plain")).foreground);
		// Stopped before its thread starts, so the watcher's run must return within the 3 s join
		// instead of watching.
		LogViewerComposite.LogWatcher watcher = viewer.new LogWatcher(log);
		watcher.stop();
		Thread t = new Thread(watcher);
		t.start();
		t.join(3000);
		assertFalse(t.isAlive());
	}

	@Test
	public void browserShowsLocalPage() throws Exception {
		File page = tmp.newFile("page.html");
		Files.write(page.toPath(), "<html><head><title>Local page</title></head><body>Hi</body></html>".getBytes());
		inLoop(() -> {
			Shell shell = Display.getCurrent().getShells()[0];
			// The title comes from the page's title element once it has loaded.
			waitFor(() -> "Local page".equals(shell.getText()));
			seen.add(shell.getText());
			seen.add(shell.getSize().x);
			seen.add(((Browser) shell.getChildren()[0]).getUrl());
		});
		assertEquals(0, launch(BrowserBasedApplication.class, "-u", page.toURI().toString()));
		assertNothingThrown();
		assertEquals("Local page", seen.get(0));
		// The window opens 800 pixels wide.
		assertEquals(800, seen.get(1));
		assertTrue(seen.get(2).toString().endsWith("page.html"));
	}

	/** A TestWizardStep that hands its fields to the wizard context when left. */
	static class ReadBackStep extends TestWizardStep {
		@Override
		public void onLeave(WizardStep to, TraversalDirection dir) {
			// "missing" names no field, and the assert below expects null for it.
			for (String name : new String[] {"firstField", "multiField", "IntegerField", "missing"})
				wizard.getContext().put(name, getStringField(name));
			wizard.getContext().put("booleanField", getBooleanField("booleanField"));
		}
	}

	@Test
	public void wizardFinishReadsTypedFields() {
		final boolean[] finished = {false};
		Wizard wizard = new Wizard("Test wizard") {
			@Override
			protected void onFinishClick() {
				// Records the click so the test can check that Finish reached this method.
				finished[0] = true;
			}
		};
		ReadBackStep step = new ReadBackStep();
		wizard.addWizardStep(step);
		Shell shell = wizard.createContents();
		shell.open();
		// The wizard's client composite is its shell itself.
		assertEquals(shell, wizard.getClientComposite());
		assertTrue(step.getComposite().isVisible());
		// Collected in child order; the asserts map them to firstField, multiField and
		// IntegerField.
		List<Text> texts = new ArrayList<Text>();
		for (Control c : step.getComposite().getChildren())
			if (c instanceof Text)
				texts.add((Text) c);
		texts.get(0).setText("typed");
		texts.get(1).setText("a\nb");
		texts.get(2).setText("7");
		// Clicking Finish makes the step's onLeave run, so the context holds the fields
		// afterwards.
		wizard.getFinishButton().notifyListeners(SWT.Selection, new Event());
		assertTrue(finished[0]);
		assertEquals("typed", wizard.getContext().get("firstField"));
		assertEquals("a\nb", wizard.getContext().get("multiField"));
		assertEquals("7", wizard.getContext().get("IntegerField"));
		assertNull(wizard.getContext().get("missing"));
		// booleanField was never touched here and still reads true.
		assertEquals(true, wizard.getContext().get("booleanField"));
	}

	@Test
	public void wizardRetryOpensItsWindow() {
		// WizardRetry.main runs its own loop; the check records the title, and the shells then
		// close.
		inLoop(() -> seen.add(Display.getCurrent().getShells()[0].getText()));
		WizardRetry.main(new String[0]);
		assertNothingThrown();
		assertEquals("SWT Application", seen.get(0));
	}

	@Test
	public void editableColumnCellIsEditedInPlace() {
		Shell shell = new Shell();
		shell.setSize(300, 200);
		Table table = Util.createEditableTable(shell, SWT.NONE);
		table.setBounds(0, 0, 300, 200);
		new TableColumn(table, SWT.NONE).setWidth(100);
		new EditableTableColumn(table, SWT.NONE).setWidth(100);
		TableItem item = new TableItem(table, SWT.NONE);
		item.setText(new String[] {"fixed", "old"});
		shell.open();
		// Clicks inside both cells; only the EditableTableColumn gets an editor, so one child
		// appears.
		for (int col = 0; col < 2; col++) {
			Rectangle r = item.getBounds(col);
			Event down = new Event();
			down.x = r.x + 2;
			down.y = r.y + 2;
			table.notifyListeners(SWT.MouseDown, down);
		}
		Control[] editors = table.getChildren();
		assertEquals(1, editors.length);
		Text editor = (Text) editors[0];
		assertEquals("old", editor.getText());
		editor.setText("new");
		Event ret = new Event();
		// Return commits the edit: doit is cleared, the editor is disposed and the text is stored
		// in the cell, leaving the other column untouched.
		ret.detail = SWT.TRAVERSE_RETURN;
		editor.notifyListeners(SWT.Traverse, ret);
		assertFalse(ret.doit);
		assertTrue(editor.isDisposed());
		assertEquals("new", item.getText(1));
		assertEquals("fixed", item.getText(0));
	}

	@Test
	public void itemAnimatorCyclesFramesAndStopsOnFirst() {
		Shell shell = new Shell();
		ToolItem item = new ToolItem(new ToolBar(shell, SWT.NONE), SWT.PUSH);
		// No matching files give an empty array, not an error.
		Image[] frames = ItemAnimator.loadImages(new File("images"), "missing", ".png");
		assertEquals(0, frames.length);
		frames = new Image[] {new Image(shell.getDisplay(), 4, 4), new Image(shell.getDisplay(), 4, 4)};
		ItemAnimator animator = new ItemAnimator(item, frames, 20);
		animator.start();
		// frames is reassigned above, so the lambdas capture this copy instead.
		Image[] last = frames;
		assertTrue(waitFor(() -> item.getImage() == last[1]));
		animator.stop();
		assertTrue(waitFor(() -> item.getImage() == last[0]));
	}

	@Test
	public void openURLRunsConfiguredBrowser() throws Exception {
		File out = tmp.newFile("args");
		File cmd = tmp.newFile("browser.sh");
		// The script writes its arguments to out, so the test sees what openURL passed to the
		// command.
		Files.write(cmd.toPath(), ("#!/bin/sh\necho \"$@\" > " + out + "\n").getBytes());
		cmd.setExecutable(true);
		System.setProperty(Util.CFG_BROWSER_CMD.toString(), cmd.getPath());
		try {
			Util.openURL("http://localhost:28001/a b");
		} finally {
			System.clearProperty(Util.CFG_BROWSER_CMD.toString());
		}
		// The URL reaches the command with its space left as is.
		assertEquals("http://localhost:28001/a b\n", new String(Files.readAllBytes(out.toPath())));
	}

	/** A Displayable that notes the thread that built its shell in created[slot]. */
	private static Displayable window(Thread[] created, int slot) {
		return new Displayable() {
			private Shell shell;

			public Shell getShell() {
				return shell;
			}

			public Shell createContents() {
				created[slot] = Thread.currentThread();
				// Built on DisplayThread's display, so this has to run on that display's thread.
				shell = new Shell(DisplayThread.getDisplay());
				return shell;
			}
		};
	}

	private static void waitForSlot(Thread[] created, int slot, long millis) throws InterruptedException {
		// Polls every 50 ms until the slot is filled or millis pass; the caller's assert reports a
		// timeout.
		long end = System.currentTimeMillis() + millis;
		while (created[slot] == null && System.currentTimeMillis() < end)
			Thread.sleep(50);
	}

	@Test
	public void displayThreadOpensShellsOnItsOwnThread() throws Exception {
		final Thread[] created = new Thread[2];
		Displayable window = window(created, 0);
		DisplayThread.addDisplayable(window);
		Display d = DisplayThread.getDisplay();
		// The display belongs to the DisplayThread instance itself.
		assertEquals(DisplayThread.getInstance(), d.getThread());
		waitForSlot(created, 0, 10000);
		assertEquals(DisplayThread.getInstance(), created[0]);
		// A window added while the idle loop sleeps opens without any other event.
		Thread.sleep(1000);
		DisplayThread.addDisplayable(window(created, 1));
		waitForSlot(created, 1, 3000);
		assertEquals(DisplayThread.getInstance(), created[1]);
		// Closing and disposing on the display thread lets its loop end, which the join and
		// isAlive check confirm.
		DisplayThread.asyncExec(() -> {
			window.getShell().close();
			d.dispose();
		});
		DisplayThread.getInstance().join(10000);
		assertFalse(DisplayThread.getInstance().isAlive());
	}
}
