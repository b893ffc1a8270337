package com.solrovia.garrabex.linein;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.devices.DeviceRegistry;

/**
 * A line-in source's saved setup: mode, input source (with the source's list of input sources) and the ids of the
 * output speakers. Stored as JSON (Gson) under the source device's paired host id.
 */
public class LineInConfig {
    /**
     * Upper-cased model names of the line-in devices that only support legacy mode: the device registry's legacy
     * models.
     */
    public static final Set<String> sOnlyLegacyModeSupportedLineInOutDevice = DeviceRegistry.legacyModels;

    private final String deviceId;
    private LineInModeEnum lineInMode;
    private String inputSource;
    private List<String> inputSourceList = new ArrayList<>();
    private final List<String> outputDeviceIdList = new ArrayList<>();

    public LineInConfig(String deviceId) {
        this.deviceId = deviceId;
    }

    public LineInModeEnum getLineInModeEnum() {
        return lineInMode;
    }

    public void setLineInMode(LineInModeEnum lineInMode) {
        this.lineInMode = lineInMode;
    }

    public String getInputSource() {
        return inputSource;
    }

    public void setInputSource(String inputSource) {
        this.inputSource = inputSource;
    }

    public List<String> getInputSourceList() {
        return inputSourceList;
    }

    public void setInputSourceList(List<String> inputSourceList) {
        this.inputSourceList = inputSourceList != null ? new ArrayList<>(inputSourceList) : new ArrayList<>();
    }

    public List<String> getOutputDeviceIdList() {
        return outputDeviceIdList;
    }

    public void addOutputDevice(String deviceId) {
        outputDeviceIdList.add(deviceId);
    }
}
