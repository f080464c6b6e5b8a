package ca.beq.util.win32.registry;

/** Stand-in for jRegistryKey's RootKey (Windows registry hives); see RegistryKey. */
public enum RootKey {
	HKEY_CLASSES_ROOT, HKEY_CURRENT_USER, HKEY_LOCAL_MACHINE, HKEY_USERS, HKEY_CURRENT_CONFIG
}
