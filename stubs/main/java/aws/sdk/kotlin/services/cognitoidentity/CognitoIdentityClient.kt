package aws.sdk.kotlin.services.cognitoidentity

import aws.sdk.kotlin.services.cognitoidentity.model.Credentials
import aws.sdk.kotlin.services.cognitoidentity.model.GetCredentialsForIdentityRequest
import aws.sdk.kotlin.services.cognitoidentity.model.GetCredentialsForIdentityResponse
import aws.sdk.kotlin.services.cognitoidentity.model.GetIdRequest
import aws.sdk.kotlin.services.cognitoidentity.model.GetIdResponse
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Stand-in for the Amazon Cognito Identity client of the AWS SDK for Kotlin (aws.sdk.kotlin:cognitoidentity, which no
 * registry serves at the SDK version in use): the two calls the app makes, GetId and GetCredentialsForIdentity, sent
 * as the service's JSON protocol (POST, X-Amz-Target) to the endpoint the SDK setting "aws.endpointUrl" (system
 * property) or AWS_ENDPOINT_URL names, else to the regional Cognito endpoint. Unsigned, as these two calls are.
 */
class CognitoIdentityClient private constructor(val config: Config) {

    class Config(val region: String?) {
        class Builder {
            var region: String? = null
        }
    }

    companion object {
        operator fun invoke(block: Config.Builder.() -> Unit): CognitoIdentityClient {
            val builder = Config.Builder().apply(block)
            return CognitoIdentityClient(Config(builder.region))
        }
    }

    suspend fun getId(input: GetIdRequest): GetIdResponse {
        val body = JSONObject().put("IdentityPoolId", input.identityPoolId)
        val reply = call("GetId", body)
        return GetIdResponse(reply.optString("IdentityId").ifEmpty { null })
    }

    suspend fun getCredentialsForIdentity(input: GetCredentialsForIdentityRequest): GetCredentialsForIdentityResponse {
        val body = JSONObject().put("IdentityId", input.identityId)
        val reply = call("GetCredentialsForIdentity", body)
        val creds = reply.optJSONObject("Credentials")
        return GetCredentialsForIdentityResponse(
            reply.optString("IdentityId").ifEmpty { null },
            creds?.let {
                Credentials(it.optString("AccessKeyId").ifEmpty { null }, it.optString("SecretKey").ifEmpty { null },
                    it.optString("SessionToken").ifEmpty { null })
            })
    }

    private fun endpoint(): String =
        System.getProperty("aws.endpointUrl") ?: System.getenv("AWS_ENDPOINT_URL")
        ?: "https://cognito-identity.${config.region ?: "us-east-1"}.amazonaws.com"

    private fun call(operation: String, body: JSONObject): JSONObject {
        val connection = URL(endpoint().trimEnd('/') + "/").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-amz-json-1.1")
            connection.setRequestProperty("X-Amz-Target", "AWSCognitoIdentityService.$operation")
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            val text = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            if (code !in 200..299) {
                throw IllegalStateException("Cognito $operation failed: HTTP $code $text")
            }
            return JSONObject(text.ifEmpty { "{}" })
        } finally {
            connection.disconnect()
        }
    }
}
