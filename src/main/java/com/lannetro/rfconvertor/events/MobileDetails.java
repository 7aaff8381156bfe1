/*
 * Describes the phone that sends the events: device model, manufacturer, platform, OS and SDK
 * versions, and whether a magnetometer is present. The type is always MOBILE_DETAILS, and the
 * trace id is null because the two-argument parent constructor passes null.
 */
package com.lannetro.rfconvertor.events;

import com.lannetro.rfconvertor.types.MessageType;
import com.lannetro.rfconvertor.types.Platform;

import org.json.JSONObject;

/**
 * Mobile details, represents the mobile device model, vendor and operating system details.
 */
public class MobileDetails extends BaseMessage {

    public final String model;
    public final String manufacturer;
    public final Platform os;
    public final String osVersion;
    public final String sdkVersion;
    public final boolean magnetometer;


    /**
     * The message argument may be null; the base class stores an empty string in its place.
     */
    public MobileDetails(String message, String model, String manufacturer, Platform os, String osVersion,
                         String sdkVersion, boolean magnetometer) {
        super(MessageType.MOBILE_DETAILS, message);
        this.model = model;
        this.manufacturer = manufacturer;
        this.os = os;
        this.osVersion = osVersion;
        this.sdkVersion = sdkVersion;
        this.magnetometer = magnetometer;
    }

    @Override
    protected JSONObject buildJson() {
        JSONObject json = super.buildJson();

        putObject(json, "model", model);
        putObject(json, "manufacturer", manufacturer);
        putEnum(json, "os", os);
        putObject(json, "osVersion", osVersion);
        putObject(json, "sdkVersion", sdkVersion);
        putBoolean(json, "magnetometer", magnetometer);

        return json;
    }
}
