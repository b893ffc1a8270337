package com.solrovia.garrabex.sdk.player; public class GarraBexPlayer { public static GarraBexPlayer getInstance(){return null;} }
