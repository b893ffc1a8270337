package com.solrovia.garrabex.sdk.controller;

/**
 * Interface for receiving operation states.
 */
public interface OperationListener {
    /**
     * @param state of the operation.
     * @param message description of state.
     */
    void onOperationResult(OperationState state, String message);
}
