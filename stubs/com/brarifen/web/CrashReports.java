/*
 * Stands in for the app's crash report service (crash-reports.example POST
 * /api/mycar-crash-report): keeps each report it receives, in order, and answers with the report's
 * own id as its reference, which is what the app checks.
 */
package com.brarifen.web;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class CrashReports {
    private static final List<JSONObject> RECEIVED = new CopyOnWriteArrayList<>();

    private CrashReports() { }

    static WebStandIn.Reply answer(WebStandIn.Request request) throws Exception {
        if (!request.method.equals("POST") || !request.path.equals("/api/mycar-crash-report")) return null;
        JSONObject report = new JSONObject(new String(request.body, StandardCharsets.UTF_8));
        RECEIVED.add(report);
        return WebStandIn.Reply.json(new JSONObject().put("id", report.getString("id")));
    }

    /** The reports received so far, oldest first. */
    public static List<JSONObject> received() { return new ArrayList<>(RECEIVED); }
}
