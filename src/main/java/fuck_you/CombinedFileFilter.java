package fuck_you;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

/**
 * Interface that combines <code>FileFilter</code> and
 * <code>FilenameFilter</code> into the same single interface.
 */
public interface CombinedFileFilter extends FileFilter, FilenameFilter {

    /**
     * Tests whether or not the specified abstract pathname should be included
     * in a pathname list.
     * 
     * @param pathname The abstract pathname to be tested.
     * @return <code>true</code> if and only if <code>pathname</code> should be
     *         included.
     */
    @Override
    boolean accept(File pathname);

    /**
     * Tests whether or not the specified name should be included in a list.
     * 
     * @param dir The directory that was searched.
     * @param name The name of the item found.
     * @return <code>true</code> if and only if <code>name</code> should be
     *         included.
     */
    @Override
    boolean accept(File dir, String name);

}
