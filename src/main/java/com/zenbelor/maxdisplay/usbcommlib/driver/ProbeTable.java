package com.zenbelor.maxdisplay.usbcommlib.driver;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps vendor and product ids to the driver class that serves them.
 */
public class ProbeTable {

    /**
     * The key is the list [vendorId, productId]. Lists compare by their elements, so a new list
     * with the same ids finds the entry.
     */
    private final Map<List<Integer>, Class<? extends UsbSerialDriver>> mDrivers = new HashMap<>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        // Adding the same ids again replaces the driver class.
        mDrivers.put(Arrays.asList(vendorId, productId), driverClass);
        return this;
    }

    /**
     * @return the driver class for these ids, or null when the table has none
     */
    public Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
        return mDrivers.get(Arrays.asList(vendorId, productId));
    }
}
