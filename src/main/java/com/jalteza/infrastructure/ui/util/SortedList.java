package com.jalteza.infrastructure.ui.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import org.eclipse.swt.graphics.Image;

/**
 *  SortedList:  extends ArrayList and keeps its elements sorted.  Each added
 *  element is inserted at its sorted position.  Unless a comparator is
 *  supplied, one is chosen from the type of the first element compared
 *  (String, Image or Date).
 *
 *  The sort direction can be ascending or descending; changing it resorts
 *  the list.
 */
public class SortedList extends ArrayList {

    // Set default sort direction of list... true meaning Ascending...
    // lets assume ASCEND unless they tell otherwise.
    private boolean       sortOrderIsAscending = true;

    // Comparator used to order the elements; created on demand if not
    // supplied.
    private NComparator   comparator = null;

    // Test Suite constants...
    public static final String ABNER  = "abacus";
    public static final String ALPHA  = "alpha";
    public static final String BETA   = "beta";
    public static final String CORY   = "cedar";
    public static final String DELTA  = "delta";
    public static final String GAMMA  = "gamma";
    public static final String JEFF   = "juniper";
    public static final String TEST   = "test";
    public static final String INSERT = "insert";

    /**
     * Default constructor...
     */
    public SortedList() {
    }

    /**
     * Creates the list with both the sort direction and the comparator.
     *
     * @param newSortOrderIsAscending boolean setting of how to sort.
     * @param newComparator Comparator to use for the new sortlist...
     */
    public SortedList(boolean newSortOrderIsAscending, NComparator newComparator) {
        this.sortOrderIsAscending = newSortOrderIsAscending;
        this.comparator = newComparator;
        // Overwrites the supplied comparator's direction so that list and comparator agree. A null
        // comparator throws here.
        this.comparator.setSortOrderIsAscending(newSortOrderIsAscending);
    }

    /**
     * Creates an ascending list that uses the given comparator.
     *
     * @param newComparator Comparator
     */
    public SortedList(NComparator newComparator) {
        this.comparator = newComparator;
        // A supplied comparator is forced to ascending, the list's default.
        this.comparator.setSortOrderIsAscending(this.sortOrderIsAscending);
    }

    /**
     * Handle case if you don't provide a comparator during construction
     * and you want a MANUALLY set sort order upon creation.
     *
     * @param newSortOrderIsAscending sets the direction of the sort
     */
    public SortedList(boolean newSortOrderIsAscending) {
        // No comparator yet; one is picked from the type of the first element added.
        this.sortOrderIsAscending = newSortOrderIsAscending;
    }

    /**
     * Add an item to this list.
     *
     * @param o Object to place in the list
     * @return Always returns true
     */
    public boolean add(Object o) {
        // On first use the comparator is chosen from o's type. Adding null before any comparator
        // exists throws NullPointerException from o.getClass().
        Comparator comp = getComparator(o);
        // binarySearch needs the list already sorted by comp, which holds as long as every
        // insertion goes through add.
        int index = Collections.binarySearch(this, o, comp);
        // A hit gives the index of an equal element; inserting there puts the new element before
        // that one.
        if (index >= 0) {
            super.add(index, o);
        } else {
            // A miss returns -(insertion point) - 1, e.g. -3 means insert at 2.
            super.add(-(index + 1), o);
        }
        // Always true, as Collection.add requires once the element is accepted.
        return true;
    }

    /**
     * You can't add an Object to a sorted list because it will not retain the
     * position indicated by the index.
     *
     * @param index position to add the element
     * @param element Object to add
     */
    public void add(int index, Object element) {
        // A positional insert would break the sort order, so it is rejected.
        throw new UnsupportedOperationException("Can't specify index when adding to sorted list.");
    }

    /**
     * Add a collection of objects to this list.
     *
     * @param c Collection of items to add.
     * @return Returns true if collection is added.
     */
    public boolean addAll(Collection c) {
        // Inserts each element on its own so the list stays sorted, at one binary search plus
        // shift per element.
        Iterator iterator = c.iterator();
        while (iterator.hasNext()) {
            Object o = iterator.next();
            add(o);
        }
        // Returns true even for an empty collection.
        return true;
    }

    /**
     * You cannot add a collection of objects to the list since you will not
     * be able to indicate the index.   This will just cause a list of objects
     * to not be properly sorted.   So we don't do it.  It doesn't make any sense
     * to begin with.
     *
     * @param index position to add the objects
     * @param c Collection of objects.
     */
    public boolean addAll(int index, Collection c) {
        throw new UnsupportedOperationException("Can't specify index when adding to sorted list.");
    }


    public boolean isSortOrderAscending() {
        return this.sortOrderIsAscending;
    }

    /**
     * Resort the current list using the proper sort direction
     *
     * @param newSortOrderIsAscending boolean can determine direction change.
     */
    public void setSortOrderIsAscending(boolean newSortOrderIsAscending) {
        // On an empty list with no comparator only the flag changes; a comparator created later
        // picks up the new direction.
        NComparator comp = null;

        // Don't do anything if same directions want to apply...
        if (newSortOrderIsAscending != this.sortOrderIsAscending) {

            // Lets see if we have elements to apply a sort too.
            if ( this.size() > 0 ) {

                // We have some...   Let's get a comparator in place and set the direction
                // and sort this list.
                comp = getComparator(this.get(0));
                // The comparator is fetched, or created from the first element's type, before its
                // direction is flipped.
                comp.setSortOrderIsAscending (newSortOrderIsAscending);
                // The sort is stable, so equal elements keep their relative order after the flip.
                Collections.sort(this, comp);
            } else if (this.comparator != null) {
                // keep an already supplied comparator in step with the list
                this.comparator.setSortOrderIsAscending(newSortOrderIsAscending);
            }

            // Now let's just change the current member state.
            this.sortOrderIsAscending = newSortOrderIsAscending;
        }
    }

    /**
     * Sort the current list.
     */
    public void sort() {
        // An empty list returns early and creates no comparator. Call this after setComparator,
        // which does not resort.
        if (this.size() > 0) {
            // Let's get a comparator in place and sort this list.
            NComparator comp = getComparator(this.get(0));
            Collections.sort(this, comp);
        }
    }

    /**
     * Utility method to get or create a comparator used to compare
     * objects in this list.
     *
     * @param o Object to place into list
     * @return Comparator to use for the current list
     */
    private NComparator getComparator(Object o) {

        // The comparator is chosen once, from the first element's type, and reused for every later
        // element. Elements of another type then fail with ClassCastException in compare.
        if (null == this.comparator) {
            if (o instanceof String) {
                // New comparators take the list's current direction.
                this.comparator = new StringComparator(this.sortOrderIsAscending);
            } else if (o instanceof Image) {
                this.comparator = new ImageComparator(this.sortOrderIsAscending);
            } else if (o instanceof Date) {
                this.comparator = new DateComparator(this.sortOrderIsAscending);
            } else {
                // Types other than String, Image and Date need a comparator supplied up front.
                throw new IllegalArgumentException("Unknown data type: "
                    +  o.getClass().getName());
            }
        }

        return this.comparator;
    }


    /**
     * Replaces the comparator at runtime; the new comparator takes over the
     * current sort direction.
     *
     * @param newComparator a sort order comparator to switch
     */
    public void setComparator(NComparator newComparator) {
        // The new comparator adopts the list's direction, but existing elements are not resorted.
        // Null makes the next add or sort choose one again from the element type.
        if (null != newComparator) {
            newComparator.setSortOrderIsAscending(this.sortOrderIsAscending);
        }
        this.comparator = newComparator;
    }

    /**
     * Simple self-test of the sorting behaviour.
     */
    public static void main(String args[]) {

        String key = null;

        // Self-test using the StringComparator chosen from the first String added.
        SortedList list = new SortedList(true);

        // Given out of order so that add has to place each element. Ascending, the result is
        // abacus, alpha, beta, cedar, delta, gamma, juniper, test.
        String testList[] = {TEST, ALPHA, GAMMA, DELTA, BETA, JEFF, CORY, ABNER};

        // Let's load up a bunch of strings into our sort list.
        for (int i = 0; i < testList.length; i++) {
            list.add(testList[i]);
        }

        System.out.println("------------");
        System.out.println(" Ascending:");
        System.out.println("------------");

        // Lets verify the is list is as expected ascending.
        for (int i = 0; i < list.size(); i++) {
            key  = (String) list.get(i);
            System.out.println("Element[" + i + "]: " + key);

            // The order of the element should define what they are...
            switch (i) {
                case 0:
                    if (!SortedList.ABNER.equals(key)) {
                        throw new RuntimeException("Element 0 should be: " + ABNER);
                    }
                    break;
                case 1:
                    if (!SortedList.ALPHA.equals(key)) {
                        throw new RuntimeException("Element 1 should be: " + ALPHA);
                    }
                    break;
                case 2:
                    if (!SortedList.BETA.equals(key)) {
                        throw new RuntimeException("Element 2 should be: " + BETA);
                    }
                    break;
                case 3:
                    if (!SortedList.CORY.equals(key)) {
                        throw new RuntimeException("Element 3 should be: " + CORY);
                    }
                    break;
                case 4:
                    if (!SortedList.DELTA.equals(key)) {
                        throw new RuntimeException("Element 4 should be: " + DELTA);
                    }
                    break;
                case 5:
                    if (!SortedList.GAMMA.equals(key)) {
                        throw new RuntimeException("Element 5 should be: " + GAMMA);
                    }
                    break;
                case 6:
                    if (!SortedList.JEFF.equals(key)) {
                        throw new RuntimeException("Element 6 should be: " + JEFF);
                    }
                    break;
                case 7:
                    if (!SortedList.TEST.equals(key)) {
                        throw new RuntimeException("Element 7 should be: " + TEST);
                    }
                    break;
            }
        }

        // Lets reverse the sort order to make sure it changes...
        System.out.println("------------");
        System.out.println(" Descending:");
        System.out.println("------------");
        // Flipping the direction resorts the existing elements in place.
        list.setSortOrderIsAscending(false);

        // Lets verify the is list is as expected descending.
        for (int i = 0; i < list.size(); i++) {
            key  = (String) list.get(i);
            System.out.println("Element[" + i + "]: " + key);

            // The order of the element should define what they are...
            switch (i) {
                case 0:
                    if (!SortedList.TEST.equals(key)) {
                        throw new RuntimeException("Element 7 should be: " + TEST);
                    }
                    break;
                case 1:
                    if (!SortedList.JEFF.equals(key)) {
                        throw new RuntimeException("Element 6 should be: " + JEFF);
                    }
                    break;
                case 2:
                    if (!SortedList.GAMMA.equals(key)) {
                        throw new RuntimeException("Element 5 should be: " + GAMMA);
                    }
                    break;
                case 3:
                    if (!SortedList.DELTA.equals(key)) {
                        throw new RuntimeException("Element 4 should be: " + DELTA);
                    }
                    break;
                case 4:
                    if (!SortedList.CORY.equals(key)) {
                        throw new RuntimeException("Element 3 should be: " + CORY);
                    }
                    break;
                case 5:
                    if (!SortedList.BETA.equals(key)) {
                        throw new RuntimeException("Element 2 should be: " + BETA);
                    }
                    break;
                case 6:
                    if (!SortedList.ALPHA.equals(key)) {
                        throw new RuntimeException("Element 1 should be: " + ALPHA);
                    }
                    break;
                case 7:
                    if (!SortedList.ABNER.equals(key)) {
                        throw new RuntimeException("Element 0 should be: " + ABNER);
                    }
                    break;
            }
        }

        // Now let's add one more element and check that it lands at its
        // sorted position in the descending list.
        System.out.println("------------");
        System.out.println("  Insert:");
        System.out.println("------------");
        // In descending order "insert" falls between "juniper" and "gamma", at index 2.
        list.add(INSERT);

        // Lets verify the is list is as expected descending.
        for (int i = 0; i < list.size(); i++) {
            key = (String) list.get(i);
            System.out.println("Element[" + i + "]: " + key);

            // The order of the element should define what they are...
            switch (i) {
                case 0:
                    if (!SortedList.TEST.equals(key)) {
                        throw new RuntimeException("Element 0 should be: " + TEST);
                    }
                    break;
                case 1:
                    if (!SortedList.JEFF.equals(key)) {
                        throw new RuntimeException("Element 1 should be: " + JEFF);
                    }
                    break;
                case 2:
                    if (!SortedList.INSERT.equals(key)) {
                        throw new RuntimeException("Element 2 should be: " + INSERT);
                    }
                    break;
                case 3:
                    if (!SortedList.GAMMA.equals(key)) {
                        throw new RuntimeException("Element 3 should be: " + GAMMA);
                    }
                    break;
                case 4:
                    if (!SortedList.DELTA.equals(key)) {
                        throw new RuntimeException("Element 4 should be: " + DELTA);
                    }
                    break;
                case 5:
                    if (!SortedList.CORY.equals(key)) {
                        throw new RuntimeException("Element 5 should be: " + CORY);
                    }
                    break;
                case 6:
                    if (!SortedList.BETA.equals(key)) {
                        throw new RuntimeException("Element 6 should be: " + BETA);
                    }
                    break;
                case 7:
                    if (!SortedList.ALPHA.equals(key)) {
                        throw new RuntimeException("Element 7 should be: " + ALPHA);
                    }
                    break;
                case 8:
                    if (!SortedList.ABNER.equals(key)) {
                        throw new RuntimeException("Element 8 should be: " + ABNER);
                    }
                    break;
            }
        }
    }
}
