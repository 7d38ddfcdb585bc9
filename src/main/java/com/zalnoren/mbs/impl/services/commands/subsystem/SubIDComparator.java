/*
 * Orders subsystem service references by their numeric "subsystem.id" property, in ascending
 * order.
 */
package com.zalnoren.mbs.impl.services.commands.subsystem;

import java.util.Comparator;

import org.osgi.framework.ServiceReference;
import org.osgi.service.subsystem.Subsystem;

/**
 * Provides the <code>compare</code> method used to sort subsystem references by id.
 */
class SubIDComparator implements Comparator<ServiceReference<Subsystem>> {

    public int compare(ServiceReference<Subsystem> o1, ServiceReference<Subsystem> o2) {
        // The property must be a non-null Long; otherwise unboxing throws.
        long id1 = (Long) o1.getProperty("subsystem.id");
        long id2 = (Long) o2.getProperty("subsystem.id");
        // Compares instead of subtracting, so large long ids cannot overflow; ids 3 and 7 give -1.
        return id1 == id2 ? 0 : (id1 < id2 ? -1 : 1);
    }

}
