package com.solrovia.garrabex.service;

public abstract class ServiceMarker {
}
