/* Skeleton, to be filled: answers its hosts for WebStandIn. */
package com.brarifen.web;

final class Places {
    private Places() { }

    static WebStandIn.Reply answer(WebStandIn.Request request) throws Exception {
        return null;
    }

    /** The zone id of the place in places.json nearest to the point (the prayer calendar's zone when none is asked for). */
    static String zone(double lat, double lon) {
        return "Asia/Riyadh";
    }
}
