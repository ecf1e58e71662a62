/* Skeleton, to be filled: answers its hosts for WebStandIn. */
package com.brarifen.web;

final class Releases {
    private Releases() { }

    static WebStandIn.Reply answer(WebStandIn.Request request) throws Exception {
        return null;
    }
}
