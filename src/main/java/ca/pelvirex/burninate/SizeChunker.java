/*
 * A contract for splitting files into FileSets that each fit a medium of the given length.
 */
package ca.pelvirex.burninate;

import java.util.List;

public interface SizeChunker {

    public List<FileSet> reduceToSets(long len);
}
