package aws.sdk.kotlin.services.cognitoidentity.model

/*
 * Stand-in for the request and response models of the Amazon Cognito Identity client (aws.sdk.kotlin:cognitoidentity):
 * only the fields the app reads and writes. See CognitoIdentityClient.
 */

class GetIdRequest private constructor(val identityPoolId: String?) {
    class Builder {
        var identityPoolId: String? = null
    }

    companion object {
        operator fun invoke(block: Builder.() -> Unit): GetIdRequest = GetIdRequest(Builder().apply(block).identityPoolId)
    }
}

class GetIdResponse(val identityId: String?)

class GetCredentialsForIdentityRequest private constructor(val identityId: String?) {
    class Builder {
        var identityId: String? = null
    }

    companion object {
        operator fun invoke(block: Builder.() -> Unit): GetCredentialsForIdentityRequest =
            GetCredentialsForIdentityRequest(Builder().apply(block).identityId)
    }
}

class GetCredentialsForIdentityResponse(val identityId: String?, val credentials: Credentials?)

class Credentials(val accessKeyId: String?, val secretKey: String?, val sessionToken: String?)
