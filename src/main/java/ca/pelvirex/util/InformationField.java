/*
 * Package-private name and value pair that FieldContainerImpl builds from its map when printing.
 */
package ca.pelvirex.util;

class InformationField {

    public String name = null;
    public Object value = null;

    protected InformationField() {
    }

    public InformationField(String name, Object value) {
        this.name = name;
        this.value = value;
    }
}
