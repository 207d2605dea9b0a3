// Stand-in for the jal library's sorting, which OpenIMAJ's KD-tree calls: sorting all of
// [first, last) by comp leaves the smallest (middle - first) elements in order at the front.
package jal.objects;

import java.util.Arrays;

public class Sorting {

    /**
     * jal orders only the front part and leaves the rest in no set order; here the tail is sorted
     * too, and ties keep their input order.
     */
    public static void partial_sort(Object[] array, int first, int middle, int last, BinaryPredicate comp) {
        Arrays.sort(array, first, last, (a, b) -> comp.apply(a, b) ? -1 : (comp.apply(b, a) ? 1 : 0));
    }
}
