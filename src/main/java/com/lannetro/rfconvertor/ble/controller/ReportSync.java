/*
 * Uploads locally cached reports to the cloud in batches and removes them from the cache once the
 * server acknowledges them. doSync reads up to 100 cached report strings, wraps the parseable ones
 * in a ReportsRequest and hands it to the shared ApiClient with syncTag as the address, while the
 * syncing flag marks a batch in flight. Replies arrive through the ApiClient onResponse observer:
 * a successful, parsed ReportResponse deletes the acknowledged reports in the background and
 * starts the next batch, and other successful API replies or a regained network connection also
 * start a pass. Instances are reference-counted, so every getInstance needs a matching release.
 */
package com.lannetro.rfconvertor.ble.controller;

import com.lannetro.rfconvertor.ble.report.ReportLogger;
import com.lannetro.rfconvertor.model.ExpiringValue;
import com.lannetro.rfconvertor.request.ReportsRequest;
import com.lannetro.rfconvertor.response.ReportResponse;
import com.lannetro.tools.connectivity.NetworkMonitor;
import com.lannetro.tools.helpers.Environment;
import com.lannetro.tools.helpers.Event;
import com.lannetro.tools.helpers.log.Diagnostics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This singleton class controls the collection and sending of
 * reports from the local database to the cloud.
 * @ingroup communication
 */
public class ReportSync extends BaseManager {

    private static ReportSync instance = null;
    private static int refCount = 0;
    /**
     * Address passed to sendRequest; the response observer compares getResponse() with it,
     * ignoring case, to tell report-batch replies from other API traffic.
     */
    private static final String syncTag = ReportSync.class.getSimpleName() + ".sync_reports";

    private ApiClient apiClient;
    private ReportLogger reportCache;
    private NetworkMonitor connectivity;
    /**
     * True while a batch has been handed to ApiClient and its reply has not yet been handled; it
     * keeps ordinary successful replies from starting a second pass.
     */
    private boolean syncing = false;

    /**
     * Syncs the Report sync
     */
    public void sync() {
        doSync();
    }

    /**
     * Gets an instance of the Report Sync
     * @return the instance
     */
    public static ReportSync getInstance() {
        if (instance == null) {
            instance = new ReportSync();
        }

        // Counted on every call, the first included, so release tears the singleton down only
        // after as many releases as getInstance calls.
        refCount++;

        return instance;
    }

    private ReportSync() {
        apiClient = ApiClient.getInstance();
        apiClient.onResponse.attachObserver(onSyncResponse);
        reportCache = ReportLogger.getInstance();
        connectivity = NetworkMonitor.getInstance();
        // A regained connection alone triggers a pass, so reports cached while offline go out once
        // the network returns.
        connectivity.onConnected.attachObserver(onNetworkBack);
    }

    private Event.Observer<ApiClient> onSyncResponse = new Event.Observer<ApiClient>(this) {
        @Override
        public void action(final ApiClient sender, Object... data) {
            com.lannetro.tools.model.TraceEvent<ApiClient.ApiStatus> status = sender.getStatus();
            if (sender.getResponse().equalsIgnoreCase(syncTag)) {
                if (status.type == ApiClient.ApiStatus.SUCCESS) {
                    // Null when the parsed reply is not a ReportResponse; syncing is then cleared
                    // and the cached reports stay for a later pass.
                    final ReportResponse report = sender.getParsedResponse(ReportResponse.class);

                    // Success in Sync
                    if (report != null) {
                        // We have success. Now delete from the cache
                        com.lannetro.tools.helpers.Environment.execute(new com.lannetro.tools.helpers.Environment.BackgroundTask() {
                            @Override
                            protected void doWork() {
                                // Delete the synced reports
                                reportCache.deleteReports(0, report.lastReport);
                                // Cleared before doSync so the next batch can be claimed; doSync
                                // sends nothing when the cache is now empty, which ends the chain.
                                syncing = false;
                                // Continue syncing if needed
                                doSync();
                            }
                        });
                    } else {
                        // Success response but error parsing it
                        syncing = false;
                    }
                } else {
                    // Error in callback
                    syncing = false;
                }
            } else {
                // regular response
                if (status.type == ApiClient.ApiStatus.SUCCESS && !syncing) {
                    // Any other successful API reply is taken as a cue to flush pending reports,
                    // but only when no batch is in flight.
                    com.lannetro.tools.helpers.Environment.execute(new com.lannetro.tools.helpers.Environment.BackgroundTask() {
                        @Override
                        protected void doWork() {
                            doSync();
                        }
                    });
                }
            }
        }
    };

    private Event.Observer<NetworkMonitor> onNetworkBack = new Event.Observer<NetworkMonitor>(this) {
        @Override
        public void action(NetworkMonitor sender, Object... data) {
            Diagnostics.logDebug("internet back");
            doSync();
        }
    };

    /**
     * Nothing is sent without an authorization value, because its string is passed as userData and
     * becomes the Authorization header of the batch.
     */
    private void doSync() {

        // only if there is an authorized handler
        if (sdk.getAuthorization() != null) {
            // Collect the stored reports
            JSONArray reports = collectReports();
            if (reports.length() > 0) {
                ReportsRequest reportsRequest = new ReportsRequest(reports);
                // Set before sendRequest so the flag is already true when the reply to this batch
                // is handled.
                syncing = true;
                ExpiringValue value = sdk.getAuthorization();
                com.lannetro.tools.model.TraceEvent<ApiClient.ApiStatus> apiSendStatus;
                apiSendStatus = apiClient.sendRequest(reportsRequest, syncTag, false, false, value.value);

                // Only a batch that did not go out is no longer in flight.
                if (apiSendStatus.type != ApiClient.ApiStatus.SUCCESS) {
                    syncing = false;
                }
            }
        }
    }

    private JSONArray collectReports() {
        JSONArray jArray = new JSONArray();

        // At most 100 stored report strings are read per pass; larger caches drain over several
        // passes chained by the success handler.
        ArrayList<String> cachedReports = reportCache.getReports(100);
        String reportJson;

        for (int index = 0, size = cachedReports.size(); index < size; index++) {
            reportJson = cachedReports.get(index);
            JSONObject report;
            try {
                // A string that is not valid JSON is logged and left out, so the batch can be
                // shorter than what was read, and empty when nothing parses.
                report = new JSONObject(reportJson);
                jArray.put(report);
            } catch (Exception e) {
                Diagnostics.logException(e);
            }
        }

        return jArray;
    }

    /**
     * Detaches observers
     * @param owner
     */
    @Override
    public void release(Object owner) {
        // A release with no outstanding getInstance is logged and otherwise ignored, so the count
        // never goes negative.
        if (refCount == 0) {
            Diagnostics.logException(new Exception("release called on a released object"));
        } else {
            // This owner's observers are detached on every release; the dependencies are released
            // only when the last reference goes.
            super.release(owner);
            refCount--;
            if (refCount == 0) {
                super.release(this);
                apiClient.release(this);
                reportCache.release(this);
                connectivity.release(this);
                // Clearing the static lets the next getInstance build a fresh instance that
                // reattaches its observers.
                instance = null;
            }
        }
    }
}
