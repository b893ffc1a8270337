package com.solrovia.garrabex.sdk.brivalor.models;

public class Image {
}
