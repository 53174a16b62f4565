/*
 * Sorts a Comparable array ascending in place with heapsort. It first builds a max-heap by sifting
 * down every parent node, from the last one to the root. It then repeatedly swaps the root maximum
 * to the end of the shrinking heap range and sifts the new root down. Elements must be non-null
 * and comparable to each other; arrays of length 0 or 1 are left unchanged.
 */
package com.torrazo.richclient.files;

public class HeapSort {

    private static int leftChild(int i) {
        return 2*i+1;
    }

    private static int rightChild(int i) {
        return 2*i+2;
    }

    public static void sort(Comparable[] a) {
        int n = a.length;

        Comparable copy;

        if( n > 1 ) { // the loop below builds the heap

            int last = n-1;

            // Starts at n/2-1, the last index that has a child; for n=7 that is index 2, whose
            // children are 5 and 6.
            for( int curr=n/2-1; curr>=0; curr-- ) {

                int root = curr;

                for(;;) {

                    int child = leftChild(root);
                    int rightChild = rightChild(root);

                    // Set child to larger subheap
                    if( child>last || a[child].compareTo(a[root])<=0 ) {
                        child = root;
                    }
                    // Here child holds the larger of root and its left child; the right child
                    // replaces it only if strictly larger.
                    if( rightChild<=last && a[rightChild].compareTo(a[child])>0) {
                        child = rightChild;
                    }
                    if( child!=root ) { // swap only if necessary
                        copy = a[child];
                        a[child] = a[root];
                        a[root] = copy;
                        root = child;
                    } else {
                        break;
                    }
                }

            }

            // Each pass puts the current maximum at index last, so the sorted suffix grows by one;
            // the loop stops once the heap holds one element.
            for(;;) { // deleteMax's in one for(::) statement

                // below five lines are swap(a[0],a[last]);
                copy = a[last];
                a[last] = a[0];
                a[0] = copy;
                last--;
                n--;

                int root = 0;
                for(;;) { // sift the new root down
                    int child = leftChild(root);
                    int rightChild = rightChild(root);

                    // Set child to larger subheap
                    if( child > last || a[child].compareTo(a[root])<=0) {
                        child = root;
                    }
                    if( rightChild <= last && a[rightChild].compareTo(a[child])>0) {
                        child = rightChild;
                    }
                    if( child != root ) {
                        copy = a[child];
                        a[child] = a[root];
                        a[root] = copy;
                        root = child;
                    } else {
                        break;
                    }

                }

                if( n<=1 ) {
                    break;
                }

            }

            return;
        }
    }

}
