/*
 * Base class for one wizard page. Wizard calls createContents once, which records the owning
 * wizard, builds a composite on the wizard's shell, lets the subclass fill it through createBody
 * and packs it. The add* helpers append labelled widgets to that composite in call order and
 * record them by name, and the get* helpers read their current values back. During traversal
 * Wizard calls isComplete to gate a switch, and onLeave and onEnter around it.
 */
package ca.pelvirex.util.swt.widgets;

import ca.pelvirex.java.config.ConfigurationEntry;
import ca.pelvirex.java.config.entry.BooleanConfigurationEntry;
import ca.pelvirex.java.config.entry.IntegerConfigurationEntry;
import ca.pelvirex.util.swt.events.TraversalDirection;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public abstract class WizardStep {

	/**
	 * Both fields are null until createContents, so the add* helpers work only from createBody or
	 * later.
	 */
	protected Wizard wizard;
	protected Composite composite;

	private final String name;

	/**
	 * Keyed by entry.toString() for every kind of entry passed to addConfigurationField.
	 */
	private final Map<String, ConfigurationEntry> configFieldByName = new HashMap<String, ConfigurationEntry>();

	/**
	 * Checkbox and text widgets are kept in separate maps, so one name can exist in both. Reusing
	 * a name within a map replaces the entry, and the earlier widget stays on screen but can no
	 * longer be read.
	 */
	private final Map<String, Button> booleanFieldByName = new HashMap<String, Button>();

	private final Map<String, Text> textFieldByName = new HashMap<String, Text>();

	public WizardStep(String name) {
		this.name = name;
	}

	/**
	 * The wizard must be set first because createComposite parents the new composite to the
	 * wizard's shell. createBody comes next because the add* helpers need the composite, and pack
	 * sizes it to what was added.
	 */
	public void createContents(Wizard parent, Composite clientComposite) {
		this.wizard = parent;
		this.composite = createComposite(clientComposite);
		createBody();
		composite.pack();
	}

	/**
	 * Subclasses should use composite + standard layout to add fields.
	 */
	protected abstract void createBody();

	public Composite getComposite() {
		return composite;
	}

	private Composite createComposite(Composite clientComposite) {
		// Create the composite for this wizard step on the wizard's shell
		composite = new Composite(wizard.getShell(), SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		// One-pixel margins and spacing in a single column stack every added widget vertically,
		// edge to edge.
		gridLayout.marginWidth = 1;
		gridLayout.horizontalSpacing = 1;
		gridLayout.marginHeight = 1;
		composite.setLayout(gridLayout);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		composite.setLayoutData(gridData);
		return composite;
	}

	/**
	 * Subclasses should implement some method of validation.
	 * 
	 * @return true iff this wizard step is ready for the next operation.
	 */
	public boolean isComplete() {
		// Returning true by default means a step never blocks Back or Next and always counts
		// toward enabling Finish.
		return true;
	}

	/**
	 * Wizard calls this before hiding the step; to is null when leaving through Finish. An
	 * exception aborts the switch, and Wizard only logs it.
	 */
	public void onLeave(WizardStep to, TraversalDirection dir) throws Exception {
	}

	/**
	 * Wizard calls this after setting the button states and before making the step visible; from
	 * and dir are null when the first step is shown.
	 */
	public void onEnter(WizardStep from, TraversalDirection dir)
			throws Exception {
	}

	/**
	 * Adds a name/value pair to the new pane.
	 */
	protected void addStringField(String name, String displayText,
			String defaultValue) {
		Label label = new Label(composite, SWT.NONE);
		// The label gets a fixed 88-pixel width hint, and the text below it a 249-pixel hint.
		label.setLayoutData(new GridData(88, SWT.DEFAULT));
		label.setText(displayText);
		Text text = new Text(composite, SWT.BORDER);
		GridData textData = new GridData(GridData.FILL, GridData.CENTER, false, false);
		textData.widthHint = 249;
		text.setLayoutData(textData);
		text.setText(defaultValue);
		textFieldByName.put(name, text);
	}

	protected void addText(String text) {
		// Centred label that fills the row width; it is not recorded under any name, so it cannot
		// be read back.
		Label label = new Label(composite, SWT.CENTER);
		label.setLayoutData(new GridData(GridData.FILL, GridData.CENTER,
				false, false));
		label.setText(text);
	}

	protected void addStringField(String name, String desc, String[] values) {
		Label label = new Label(composite, SWT.NONE);
		GridData labelData = new GridData(GridData.FILL, GridData.BEGINNING, false, false);
		labelData.widthHint = 91;
		label.setLayoutData(labelData);
		label.setText(desc);

		Text text = new Text(composite, SWT.MULTI | SWT.BORDER
				| SWT.V_SCROLL);
		// The multi-line field grabs spare space in both directions and scrolls vertically.
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Values are joined with newlines and no trailing one. For example {"1","2","3"} gives
		// "1\n2\n3", and an empty array gives an empty field.
		String val = "";
		for (int i = 0; i < values.length; i++) {
			val += values[i];
			if (i + 1 < values.length)
				val += "\n";
		}
		text.setText(val);
		textFieldByName.put(name, text);
	}

	protected void addBooleanField(String name, String desc, boolean checked) {
		Button button = new Button(composite, SWT.CHECK);
		// The checkbox carries its own text, so no separate label is added.
		button.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false,
				2, 1));
		button.setText(desc);
		button.setSelection(checked);

		booleanFieldByName.put(name, button);
	}

	protected boolean getBooleanField(String name) {
		// An unknown name reads as false, the same as an unchecked box.
		if (booleanFieldByName.containsKey(name))
			return booleanFieldByName.get(name).getSelection();
		return false;
	}

	/**
	 * The text of a string, multi-value or integer field as typed; an unknown name reads as null.
	 */
	protected String getStringField(String name) {
		Text text = textFieldByName.get(name);
		return text == null ? null : text.getText();
	}

	protected void addConfigurationField(ConfigurationEntry entry) {
		// Matching is by exact class, so a subclass of either entry type falls through to the text
		// branch.
		if (BooleanConfigurationEntry.class.equals(entry.getClass()))
			addBooleanField(entry.toString(), entry.getDescription(),
					((BooleanConfigurationEntry) entry).assigned());
		else if (IntegerConfigurationEntry.class.equals(entry.getClass())) {
			addIntegerField(entry.toString(), entry.getDescription(),
					((IntegerConfigurationEntry) entry).getIntValue());
		} else {
			// Each value is turned into text with "" + value, which renders null as "null", and
			// the values are joined with newlines.
			List<?> vals = entry.getValues();
			String msg = "";
			for (Iterator<?> i = vals.iterator(); i.hasNext();) {
				msg += "" + i.next();
				if (i.hasNext())
					msg += "\n";
			}
			// This text field is stored under entry.getName(), so getStringField needs that name,
			// while the boolean and integer branches use entry.toString().
			addStringField(entry.getName(), entry.getDescription(), msg);
		}

		configFieldByName.put(entry.toString(), entry);
	}

	protected void addIntegerField(String name, String description, int intValue) {
		// The label grabs spare horizontal width, and the field starts with the decimal text of
		// intValue, for example "42".
		Label intFieldLabel = new Label(composite, SWT.NONE);
		intFieldLabel.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true,
				false));
		intFieldLabel.setText(description);

		final Text text = new Text(composite, SWT.BORDER);
		text.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false));
		text.setText("" + intValue);
		textFieldByName.put(name, text);
		// Filters each key press by its character; the field's text is read back as a string
		// through getStringField.
		text.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent event) {
				// Every character below '0' passes, which takes in control keys such as backspace
				// as well as space, '-' and '+'.
				if (event.character < '0')
					event.doit = true;
				else if (event.character == '.')
					if (text.getText().contains("."))
						event.doit = false;
					else
						event.doit = true;
				else {
					// A single decimal digit parses and is let through, while a letter fails to
					// parse and is blocked.
					try {
						Integer.parseInt("" + event.character);
						event.doit = true;
					} catch (NumberFormatException e) {
						event.doit = false;
					}
				}
			}
		});
	}
}
