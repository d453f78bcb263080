/*
 * Declares an interface with no members, so implementing it adds no methods.
 */
package fuck_you;

public interface Batch {
}
