package de.talletec.pes.state.util;

import java.util.LinkedList;
import java.util.List;

/**
 * Offers some useful methods to handle two lists simultaneously.
 * 
 */
public class ListUtils<E> {
	/**
	 * Make a new list containing the elements of the first list and the elements of the second list.
	 * 
	 * @param list1	The first list to concatenate
	 * @param list2	The second list to concatenate
	 * @return A new list obtained by inserting the second list at the end of the first.
	 */
	public List<E> concatLists(List<E> list1, List<E> list2) {
		// Copies into a fresh list, so neither input is modified.
		LinkedList<E> concat = new LinkedList<E>();
		for (E e : list1){
			concat.add(e);
		}
		for (E e : list2){
			concat.add(e);
		}
		return concat;
	}
	
	/**
	 * Copies all the contents of the second list at the end of the first list.
	 *  
	 * @param list1	The list to get all the elements in 
	 * @param list2	The list pour all elements from
	 */
	public void addListToList(List<E> list1, List<E> list2) {
		// Only list1 is changed; list2 is left as it is.
		for (E e : list2){
			list1.add(e);
		}
	}
}
