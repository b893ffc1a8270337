package com.solrovia.garrabex.model;

// The register app response has the same form as the base ErrorBody
public class RegisterAppResponse extends ErrorBody
{

}
