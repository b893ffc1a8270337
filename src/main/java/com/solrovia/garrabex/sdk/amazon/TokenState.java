package com.solrovia.garrabex.sdk.amazon;

/**
 * Progress of a request for a fresh access token.
 */
enum TokenState {
    RETRY_FOR_FRESH_TOKEN_ENUM,
    RECEIVED_FRESH_TOKEN_SUCCESSFULLY,
    FAILED_TO_RECEIVE_FRESH_TOKEN
}
