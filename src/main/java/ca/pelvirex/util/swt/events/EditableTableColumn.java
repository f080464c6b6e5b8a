package ca.pelvirex.util.swt.events;

import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * The Class EditableTableColumn.
 */
public class EditableTableColumn extends TableColumn {

	/**
	 * Instantiates a new editable table column.
	 *
	 * @param table the table
	 * @param style the style
	 */
	public EditableTableColumn(Table table, int style) {
		// Adds the column at the end of the table's columns.
		super(table, style);
	}

	/**
	 * Instantiates a new editable table column.
	 *
	 * @param table the table
	 * @param style the style
	 * @param index the index
	 */
	public EditableTableColumn(Table table, int style, int index) {
		// Adds the column at the given zero-based position among the table's existing columns.
		super(table, style, index);
	}

	/**
	 * SWT refuses subclasses of its widgets unless this check is overridden.
	 */
	@Override
	protected void checkSubclass() {
	}

	/**
	 * The main method.
	 *
	 * @param args the arguments
	 */
	public static void main(String[] args) {

	}

}
