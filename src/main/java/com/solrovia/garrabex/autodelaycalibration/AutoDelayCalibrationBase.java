/*
 * Empty abstract base type with no members or behaviour.
 */
package com.solrovia.garrabex.autodelaycalibration;

public abstract class AutoDelayCalibrationBase {
}
