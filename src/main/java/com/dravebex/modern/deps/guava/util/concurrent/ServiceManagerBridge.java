package com.dravebex.modern.deps.guava.util.concurrent;

import com.dravebex.modern.deps.guava.collect.ImmutableMultimap;

/**
 * Exposes the managed services grouped by their state.
 */
@ElementTypesAreNonnullByDefault
interface ServiceManagerBridge {

    /**
     * A multimap, so one state may list several services, or none.
     */
    ImmutableMultimap<Service.State, Service> servicesByState();
}
