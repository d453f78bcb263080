/*
 * Orders CountedItem objects by count, highest first; compare casts both raw arguments, so any
 * other type throws ClassCastException.
 */
package fuck_you;

import java.util.Comparator;

final class DescendingCountComparator implements Comparator {

    /* Internal Implementation */
    public int compareByCount(CountedItem item1, CountedItem item2) {
        int count1 = item1.getCount();
        int count2 = item2.getCount();
        // Counts 5 and 3 yield -1, placing 5 first.
        if (count1 > count2) return -1;
        if (count2 > count1) return 1;
        return 0;
    }

    /* Interface Implementation */
    @Override
    public int compare(Object o1, Object o2) {
        return compareByCount((CountedItem) o1, (CountedItem) o2);
    }
}
