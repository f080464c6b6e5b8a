package ca.beq.util.win32.registry;

/** Stand-in for jRegistryKey's RegistryValue: a named string, DWORD or QWORD value; see RegistryKey. */
public class RegistryValue {
	final String name;
	final String type;
	final String data;

	RegistryValue(String name, String type, String data) {
		this.name = name;
		this.type = type;
		this.data = data;
	}

	public RegistryValue(String name, String data) {
		this(name, "REG_SZ", data);
	}

	public RegistryValue(String name, int data) {
		this(name, "REG_DWORD", "" + data);
	}

	public RegistryValue(String name, long data) {
		this(name, "REG_QWORD", "" + data);
	}

	/** The value's data as text. */
	@Override
	public String toString() {
		return data;
	}
}
