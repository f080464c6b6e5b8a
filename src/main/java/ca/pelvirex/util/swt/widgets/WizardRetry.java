/*
 * Opens a standalone SWT window with a layout similar to what TestWizardStep produces through
 * Wizard and WizardStep: a text label, a labelled single-line field, a checkbox and a multi-line
 * field in an inner composite, then an integer field and a four-button row. No listeners are
 * attached, so the buttons do nothing. open builds the widgets, shows the shell and runs the event
 * loop until the shell is disposed.
 */
package ca.pelvirex.util.swt.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class WizardRetry {

	protected Shell shell;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		try {
			WizardRetry window = new WizardRetry();
			// open blocks until the window is closed, so main returns only then, or right away if
			// an exception is printed.
			window.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Open the window.
	 */
	public void open() {
		Display display = Display.getDefault();
		createContents();
		shell.open();
		shell.layout();
		// The standard SWT loop dispatches events and sleeps when none are queued, ending once the
		// shell is disposed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * Create contents of the window.
	 */
	protected void createContents() {
		shell = new Shell();
		shell.setLayout(new GridLayout());
		// The window opens at this fixed size rather than a computed one.
		shell.setSize(459, 317);
		shell.setText("SWT Application");

		Composite topComposite = new Composite(shell, SWT.NONE);
		// The default single-column grid stacks each label above its field rather than beside it.
		GridLayout topLayout = new GridLayout();
		topLayout.marginWidth = 1;
		topLayout.horizontalSpacing = 1;
		topLayout.marginHeight = 1;
		topComposite.setLayout(topLayout);
		// The inner composite grabs both directions and keeps at least 350 by 200, so it takes all
		// extra space when the window is resized.
		GridData topLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		topLayoutData.minimumWidth = 350;
		topLayoutData.minimumHeight = 200;
		topComposite.setLayoutData(topLayoutData);

		Label thisIsSomeLabel = new Label(topComposite, SWT.CENTER);
		thisIsSomeLabel.setLayoutData(new GridData(GridData.FILL, GridData.CENTER,
				false, false));
		thisIsSomeLabel.setText("This is some\nmulti line text");

		Label singleLabel = new Label(topComposite, SWT.NONE);
		singleLabel.setLayoutData(new GridData(88, SWT.DEFAULT));
		singleLabel.setText("Single Label");

		Text singleText = new Text(topComposite, SWT.BORDER);
		GridData singleTextData = new GridData(GridData.FILL, GridData.CENTER, false,
				false);
		singleTextData.widthHint = 249;
		singleText.setLayoutData(singleTextData);

		Button checkButton = new Button(topComposite, SWT.CHECK);
		checkButton.setSelection(true);
		checkButton.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false,
				false, 2, 1));
		checkButton.setText("check button");

		Label multiLabel = new Label(topComposite, SWT.NONE);
		GridData multiLabelData = new GridData(GridData.FILL, GridData.BEGINNING, false, false);
		multiLabelData.widthHint = 91;
		multiLabel.setLayoutData(multiLabelData);
		multiLabel.setText("Multi Label");

		Text multiText = new Text(topComposite, SWT.MULTI | SWT.BORDER
				| SWT.V_SCROLL);
		multiText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// The integer label and field are parented to the shell, not the inner composite, so they
		// sit between it and the button row.
		Label intFieldLabel = new Label(shell, SWT.NONE);
		intFieldLabel.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true,
				false));
		intFieldLabel.setText("Integer Field");

		Text intText = new Text(shell, SWT.BORDER);
		intText.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false));

		// The button row repeats Wizard's: four columns, with Cancel taking the spare width and
		// Finish aligned to the end.
		Composite buttonComposite = new Composite(shell, SWT.NONE);
		GridData gridData = new GridData(GridData.FILL, GridData.CENTER, true, false);
		gridData.widthHint = 297;
		buttonComposite.setLayoutData(gridData);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 4;
		buttonComposite.setLayout(gridLayout);

		Button cancelButton = new Button(buttonComposite, SWT.NONE);
		cancelButton.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, true,
				false));
		cancelButton.setText("&Cancel");
		Button backButton = new Button(buttonComposite, SWT.NONE);
		backButton.setText("< &Back");
		Button nextButton = new Button(buttonComposite, SWT.NONE);
		shell.setDefaultButton(nextButton);
		nextButton.setText("&Next >");
		Button finishButton = new Button(buttonComposite, SWT.NONE);
		finishButton.setLayoutData(new GridData(GridData.END, GridData.CENTER, false,
				false));
		finishButton.setText("&Finish");
	}
}
