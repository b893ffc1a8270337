package com.solrovia.garrabex.sdk.brivalor;

public class ControllerHelper {
}
