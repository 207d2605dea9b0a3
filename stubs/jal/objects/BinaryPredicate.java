// Stand-in for the jal library's binary predicate, which OpenIMAJ's KD-tree calls.
package jal.objects;

/**
 * Sorting.partial_sort reads apply(x, y) as "x comes before y".
 */
public interface BinaryPredicate {

    boolean apply(Object x, Object y);
}
