/*
 * A sample wizard page whose createBody fills one page with, in order, a two-line text, a string
 * field, a checkbox, a three-line field and an integer field.
 */
package ca.pelvirex.util.swt.widgets;

public class TestWizardStep extends WizardStep {

	public TestWizardStep() {
		super("Component test");
	}

	@Override
	protected void createBody() {
		addText("This is some\nmulti line text");
		addStringField("firstField", "First Field", "default value");
		addBooleanField("booleanField","Boolean Field",true);
	
		
		addStringField("multiField", "Multi value field", new String[]{"1","2","3"});
		
		addIntegerField("IntegerField", "Integer Field", 42);
	}
}
