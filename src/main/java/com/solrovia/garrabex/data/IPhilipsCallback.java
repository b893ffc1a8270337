/*
 * Callback contract reporting either an exception or a result object.
 */
package com.solrovia.garrabex.data;

public interface IPhilipsCallback {

    void onError(Exception error);

    void onSuccess(Object object);
}
