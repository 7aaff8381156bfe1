/*
 * Reads the common head of every response from a byte iterator: error category, result code and a
 * raw message byte list. Subclass constructors call this first and keep reading from the same
 * iterator, so the field order here fixes where their data starts. buildJson decodes the message
 * on demand: it turns the bytes into text and then tries to split them into Report objects,
 * logging the error instead of throwing when that fails.
 */
package com.lannetro.rfconvertor.message.response;

import com.lannetro.rfconvertor.codec.MessageFactory;
import com.lannetro.rfconvertor.model.JsonModel;
import com.lannetro.rfconvertor.model.Report;
import com.lannetro.rfconvertor.types.ErrorCategory;
import com.lannetro.rfconvertor.types.ErrorCode;
import com.lannetro.tools.helpers.ByteSerializer;
import com.lannetro.tools.helpers.CryptoUtils;
import com.lannetro.tools.helpers.log.Diagnostics;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class BaseResponse extends JsonModel {
    public final ErrorCategory type;
    public final ErrorCode result;
    public final ArrayList<Report> reports;
    public final ArrayList<Byte> messageBytes;

    public BaseResponse(Iterator<Byte> iterator) throws Exception {
        super(null);

        this.type = readEnum(iterator, ErrorCategory.class);
        this.result = readEnum(iterator, ErrorCode.class);
        // Starts empty and is filled only by parseReports, which runs inside buildJson.
        this.reports = new ArrayList<>();
        this.messageBytes = readBytes(iterator);
    }

    @Override
    protected JSONObject buildJson() {
        JSONObject jo = new JSONObject();
        putEnum(jo, "type", this.type);
        // The result code goes into the JSON twice, once by name and once through putEnum.
        putObject(jo, "resultName", this.result.name());
        putEnum(jo, "result", this.result);
        if (this.messageBytes != null) {
            // new String without a charset decodes the bytes with the platform default charset.
            putObject(jo, "message", new String(CryptoUtils.toByteArray(this.messageBytes)));
            // A failure while parsing reports is logged and buildJson still returns the fields put
            // so far.
            try {
                parseReports();
                putCollection(jo, "message", this.reports);
            } catch (Exception e) {
                Diagnostics.logException(e);
            }
        }
        return jo;
    }

    // The message starts with one byte and a two-byte value, followed by the reports
    private void parseReports() throws Exception {
        Iterator<Byte> iterator = this.messageBytes.iterator();
        // A later buildJson reads the message again, so the reports start over.
        this.reports.clear();
        // An empty message throws, and the catch in buildJson logs it.
        if (iterator.hasNext()) {
            Byte commandByte = iterator.next();
            // The leading byte and the two-byte value are read only to move the iterator past
            // them, and neither is kept.
            long _time = ByteSerializer.readLong(iterator, 2);
            // Reads reports until the bytes run out, with each factory call consuming one report
            // from the shared iterator.
            while (iterator.hasNext()) {
                Report report = MessageFactory.createFromIterator(iterator, Report.ReportType.class);
                Diagnostics.logDebug("REPORT", report.toString());
                this.reports.add(report);
            }
        } else {
            throw new Exception();
        }
    }
}
