/*
 * Package-private list that queryInventoryAsync fills on its worker thread.
 */
package com.pelriren.mecco.util;

import java.util.ArrayList;
import java.util.List;

/** The purchases that the user owns. */
public class Inventory {
    final List<Purchase> mPurchases = new ArrayList<Purchase>();
}
