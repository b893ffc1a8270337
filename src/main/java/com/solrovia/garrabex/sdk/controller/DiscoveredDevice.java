package com.solrovia.garrabex.sdk.controller;

import android.net.wifi.ScanResult;

import java.io.Serializable;

/**
 * This class is a wrapper that allows us to attach a state to a device discovery result.
 * 
 */
public class DiscoveredDevice implements Serializable {

	/**
	 * The different discovery states.
	 * 
	 */
	public enum DiscoveryState {
		/**
		 * Each code equals the constant's position in declaration order, from 0 to 8.
		 */
		DEVICE_DISCOVERED(0),
		REQUESTING_CONNECTION(1),
		SETTING_UP(2),
		SEARCHING_FOR_DEVICES(3),
		DEVICE_NOT_DISCOVERED_SEARCHING_AGAIN(4),
		COULD_NOT_CONNECT(5),
		COULD_NOT_CONNECT_TRY_AGAIN(6),
		CONNECTED(7),
		DEVICE_NOT_DISCOVERED(8);
		
		/**
		 * The code associated to the discovery state.
		 */
		private final int code;
		
		/**
		 * Discovery state constructor.
		 * 
		 * @param code		The code associated to the discovery state that will be created.
		 */
		DiscoveryState(int code) {
			this.code = code;
		}
		
		/**
		 * Get the code associated to the discovery state.
		 * 
		 * @return		The code associated to the discovery state.
		 */
		public int getCode() {
			return code;
		}
	}

	/**
     * The result associated to a device discovery.
     */
    private ScanResult scanResult;
    
    /**
     * The state associated to the device discovery. 
     */
    private DiscoveryState state;
    
    /**
     * The details of the device.
     */
    private DeviceGroup details;

    /**
     * Is the device pinned or not
     */
    private boolean pinned = false;

    /**
     * The priority of this access point. 0 means no provided priority.
     */
    private int priority = 0;

	public boolean isPinned() {
		return pinned;
	}

	public int getPriority() {
		return priority;
	}

	public DeviceGroup getDetails() {
		return details;
	}

	public DiscoveryState getState() {
		return state;
	}

	public ScanResult getScanResult() {
		return scanResult;
	}
    
    /**
     * DiscoveredDevice constructor.
     * 
     * @param scanResult		The result of the device discovery.
     * @param state				The state associated to the discovery.
     */
    public DiscoveredDevice(ScanResult scanResult, DiscoveryState state) {
    	// Details stay null, priority 0 and pinned false.
    	this.scanResult = scanResult;
    	this.state = state;
    }

    /**
     * DiscoveredDevice constructor.
     *
     * @param scanResult		The result of the device discovery.
     * @param state				The state associated to the discovery.
     * @param details			The information about the discovered device.
     */
    public DiscoveredDevice(ScanResult scanResult, DiscoveryState state, DeviceGroup details) {
    	this.scanResult = scanResult;
    	this.state = state;
    	this.details = details;
    }

    /**
     * DiscoveredDevice constructor.
     *
     * @param scanResult		The result of the device discovery.
     * @param state				The state associated to the discovery.
     * @param details			The information about the discovered device.
     * @param priority		    The priority of this access point; only values above 0 are kept.
     */
    public DiscoveredDevice(ScanResult scanResult, DiscoveryState state, DeviceGroup details, int priority) {
        // A priority of 0 or below leaves the default 0, which means no priority was provided.
        this.scanResult = scanResult;
        this.state = state;
        this.details = details;
        if(priority > 0) {
            this.priority = priority;
        }
    }

    /**
     * DiscoveredDevice constructor.
     *
     * @param scanResult		The result of the device discovery.
     * @param state				The state associated to the discovery.
     * @param details			The information about the discovered device.
     * @param priority		    The priority of this access point; only values above 0 are kept.
     * @param pinned            Whether the device is pinned.
     */
    public DiscoveredDevice(ScanResult scanResult, DiscoveryState state, DeviceGroup details, int priority, boolean pinned) {
        // Same priority rule as above: 0 or below is kept as 0.
        this.scanResult = scanResult;
        this.state = state;
        this.details = details;
        if(priority > 0) {
            this.priority = priority;
        }
        this.pinned = pinned;
    }
}
