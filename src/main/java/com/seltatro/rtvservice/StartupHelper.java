/*
 * Queues a service_start event with the running service's uuid, then flushes the event queue
 * straight away.
 */
package com.seltatro.rtvservice;

import com.seltatro.rtvservice.syntrol.SyntrolService;

public class StartupHelper {

    /**
     * Records the service's start, with its uuid.
     */
    public static void start() {
        SyntrolAddressStore.recordEvent("service_start", SyntrolService.getInstance().getUuid());
        SyntrolAddressStore.flushEvents();
    }
}
