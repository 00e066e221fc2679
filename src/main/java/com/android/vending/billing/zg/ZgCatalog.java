package com.android.vending.billing.zg;

import com.drabeza.freezone.R;

import java.util.ArrayList;

import net.miridor.miridorCheckin.util.LogZg;

/**
 * A custom class to store the in-app products.
 */
public class ZgCatalog {

    private enum Managed { MANAGED, UNMANAGED }
    public class CatalogEntry {
        public String sku;
        public int nameId;
        public Managed managed;
        
        public CatalogEntry(String sku, int nameId, Managed managed) {
            this.sku = sku;
            this.nameId = nameId;
            this.managed = managed;
        }
    }
    
    /** The products that will be sold. */
    private final CatalogEntry[] CATALOG = new CatalogEntry[] {
        new CatalogEntry("net.miridor.alouwcheckin.in_app_item_pro_version",
                R.string.in_app_item_pro_version, Managed.MANAGED)
    };
    
    private ArrayList<CatalogEntry> catalog = new ArrayList<CatalogEntry>();
    
	/**
	 * Constructor method of the class
	 */
    public ZgCatalog() {
        // Entries are copied in declaration order, so getCatalogItem searches them in the same
        // order.
        for (CatalogEntry entry : CATALOG) {
        	LogZg.debug(ZgCatalog.class, "[BILLING_CATALOG] entry.sku: " + entry.sku);
        	LogZg.debug(ZgCatalog.class, "[BILLING_CATALOG] entry.nameId: " + entry.nameId);
        	LogZg.debug(ZgCatalog.class, "[BILLING_CATALOG] entry.managed: " + entry.managed);
            catalog.add(entry);
        }
    }
    
    /**
     * 
     * @param nameId - string resource id of the product name
     * @return the matching entry, or null if there is none
     */
    public CatalogEntry getCatalogItem(int nameId) {
        for (CatalogEntry item : catalog) {
            // Matches on the string resource id, not on the SKU. The first matching entry wins,
            // and null is returned when no entry has this id.
            if (item.nameId == nameId) {
                return item;
            }
        }
        
        return null;
    }
}
