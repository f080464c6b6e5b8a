/*
 * Abstract base for platform lookups that turn a file into a DiskSpace record.
 */
package ca.pelvirex.os;

import java.io.File;
import java.io.IOException;

public abstract class DiskSpaceCalculator {

    public abstract DiskSpace getDiskspace(File fileValue) throws IOException;

}
