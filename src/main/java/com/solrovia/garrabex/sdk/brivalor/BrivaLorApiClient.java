package com.solrovia.garrabex.sdk.brivalor;

class BrivaLorApiClient {
}
