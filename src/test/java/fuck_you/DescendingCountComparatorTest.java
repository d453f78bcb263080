/*
 * Checks that DescendingCountComparator sorts items by count, highest first, and treats equal
 * counts as a tie.
 */
package fuck_you;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DescendingCountComparatorTest {

    @Test
    void ordersByCountHighestFirst() {
        CountedItem one = () -> 1;
        CountedItem three = () -> 3;
        CountedItem two = () -> 2;
        List<CountedItem> items = new ArrayList<>(List.of(one, three, two));

        items.sort(new DescendingCountComparator());

        assertEquals(List.of(three, two, one), items);
        // Two different lambdas that both return 2 must compare as 0, so only the count decides
        // order.
        assertEquals(0, new DescendingCountComparator().compare(two, (CountedItem) () -> 2));
    }
}
