/*
 * Orders categories by their order number, which is stored as a string and compared as an integer,
 * ascending.
 */
package welvetra.whitelabeled.xxx.utils;

import java.util.Comparator;

import welvetra.whitelabeled.xxx.beans.Category;

/**
 * Comparator to sort categories
 */
public class CategoryComparator implements Comparator<Category> {

	@Override
	public int compare(Category category1, Category category2) {
		int result = 0;
		try {
			// If either order number is null or not an integer, the exception is swallowed and the
			// pair compares as equal (0).
			int orderNumber1 = Integer.parseInt(category1.getOrderNumber());
			int orderNumber2 = Integer.parseInt(category2.getOrderNumber());
			result = orderNumber1 - orderNumber2;
		} catch (Exception e) {
		}
		return result;
	}

}
