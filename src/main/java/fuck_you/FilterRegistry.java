package fuck_you;

import java.util.List;

/**
 * Registry of combined file filters.
 */
public interface FilterRegistry {
    /**
     * Adds a filter to the existing filter list.
     * 
     * @param filter  Filter to add.
     */
    void addFilter(CombinedFileFilter filter);

    /**
     * Returns the filters registered on this instance.
     * 
     * @return  The list of filters registered on this object.
     */
    List getFilters();

    /**
     * Removes a filter from the existing filter list.
     * 
     * @param filter  Filter to remove.
     * @return  Whether the filter was removed.
     */
    boolean removeFilter(CombinedFileFilter filter);

    /**
     * Sets the registered filters for this instance.
     * 
     * @param filters  The filters to register with this object.
     * @see #addFilter(CombinedFileFilter)
     * @see #removeFilter(CombinedFileFilter)
     */
    void setFilters(List filters);

}
