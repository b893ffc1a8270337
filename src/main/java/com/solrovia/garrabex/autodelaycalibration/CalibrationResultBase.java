/*
 * Declares an empty abstract type that has no fields or methods.
 */
package com.solrovia.garrabex.autodelaycalibration;

public abstract class CalibrationResultBase {
}
