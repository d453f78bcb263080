package fuck_you;

/**
 * An item that carries a count.
 */
public interface CountedItem {

    int getCount();
}
