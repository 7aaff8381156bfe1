/*
 * Base for device reports whose public fields are set after the no-argument constructor runs.
 * buildJson renders both enums as "ordinal. name", so a LOG report shows "2. LOG". ReportType ties
 * each report kind to the subclass that models it.
 */
package com.lannetro.rfconvertor.model;

import com.lannetro.rfconvertor.types.EntityClassProvider;

import org.json.JSONObject;

public class Report extends JsonModel
{
    public long time;
    public String message;
    public ReportType reportType;
    public Role role;

    public enum Role
    {
        UNKNOWN,
        MASTER,
        CLIENT
    }

    @Override
    protected JSONObject buildJson()
    {
        JSONObject json = new JSONObject();

        // reportType and role must be set before this runs, because both are dereferenced here;
        // time is emitted as a string.
        putObject(json, "reportType", reportType.ordinal() + ". " + reportType.name());
        putObject(json, "time", String.valueOf(time));
        putObject(json, "message", message);
        putObject(json, "role", role.ordinal() + ". " + role.name());

        return json;
    }

    protected Report()
    {
        super(null);
    }

    public enum ReportType implements EntityClassProvider<Report>
    {
        /**
         * UNKNOWN has no class, so getEntityClass returns null for it.
         */
        UNKNOWN(null),
        MESSAGE(Report.class),
        LOG(LogReport.class),
        DISCONNECT(RequestReport.class);

        private final Class<? extends Report> messageClass;

        ReportType(Class<? extends Report> messageClass)
        {
            this.messageClass = messageClass;
        }

        @Override
        public Class<? extends Report> getEntityClass()
        {
            return messageClass;
        }
    }
}
