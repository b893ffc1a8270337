/*
 * Registers and maintains a device's push endpoint in Amazon SNS and manages its topic
 * subscriptions, signing every request with temporary credentials from a Cognito identity pool.
 * Each public method blocks its caller with runBlocking, gets a brand-new client from
 * getSnsClient, makes one SNS request and closes the client in a finally block, so no client or
 * credential is shared between calls. Failures are printed and turned into null, false or a silent
 * return rather than thrown.
 */
package com.solrovia.garrabex.pushnotification

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.core.content.ContextCompat
import aws.sdk.kotlin.runtime.auth.credentials.StaticCredentialsProvider
import aws.sdk.kotlin.services.cognitoidentity.CognitoIdentityClient
import aws.sdk.kotlin.services.cognitoidentity.model.GetCredentialsForIdentityRequest
import aws.sdk.kotlin.services.cognitoidentity.model.GetIdRequest
import aws.sdk.kotlin.services.sns.SnsClient
import aws.sdk.kotlin.services.sns.model.CreatePlatformEndpointRequest
import aws.sdk.kotlin.services.sns.model.DeleteEndpointRequest
import aws.sdk.kotlin.services.sns.model.GetEndpointAttributesRequest
import aws.sdk.kotlin.services.sns.model.InvalidParameterException
import aws.sdk.kotlin.services.sns.model.NotFoundException
import aws.sdk.kotlin.services.sns.model.SetEndpointAttributesRequest
import aws.sdk.kotlin.services.sns.model.SubscribeRequest
import aws.sdk.kotlin.services.sns.model.UnsubscribeRequest
import kotlinx.coroutines.runBlocking
import aws.smithy.kotlin.runtime.http.HttpException
import aws.smithy.kotlin.runtime.net.url.Url
import java.net.UnknownHostException

object SnsEndpointManager {

    /**
     * Compares the endpoint's stored attributes with the current device token and answers as
     * (needsUpdate, needsRegistration); if no client can be built the answer is (false, true), the
     * same as a missing endpoint.
     */
    @JvmStatic
    fun isEndpointEnabled(context: Context, endpointArn: String, token: String): Pair<Boolean, Boolean> {
        return runBlocking {
            val snsClient = getSnsClient(context) ?: return@runBlocking Pair(false, true)
            try {
                val response = snsClient.getEndpointAttributes(GetEndpointAttributesRequest {
                    this.endpointArn = endpointArn
                })
                val attributes = response.attributes ?: emptyMap()
                // Both conditions must hold: with stored Token "abc" and Enabled "TRUE", passing
                // "abc" gives (false, false), while Enabled "false" or another token gives (true,
                // false). A missing key reads as null and counts as a mismatch.
                val isEnabled = attributes["Token"] == token && attributes["Enabled"].equals("true", ignoreCase = true)
                return@runBlocking Pair(!isEnabled, false) // return pair(needsUpdate, needsRegistration)
            } catch (e: NotFoundException) {
                println("Error checking endpoint NotFoundException: ${e.message}")
                return@runBlocking Pair(false, true)
            } catch (e: Exception) {
                println("Error checking endpoint status: ${e.message}")
                return@runBlocking Pair(false, false)
            } finally {
                snsClient.close()
            }
        }
    }

    /**
     * Returns the ARN of a new platform endpoint for the token, or null when no client could be
     * built or the request failed.
     */
    @JvmStatic
    fun createEndpoint(context: Context, appArn: String, token: String): String? {
        return runBlocking {
            val snsClient = getSnsClient(context) ?: return@runBlocking null
            try {
                val response = snsClient.createPlatformEndpoint(
                    CreatePlatformEndpointRequest {
                        this.platformApplicationArn = appArn
                        this.token = token
                    }
                )
                return@runBlocking response.endpointArn
            } catch (e: InvalidParameterException) {
                val errorMsg = e.message.orEmpty()
                val regex = Regex(".*Endpoint (arn:aws:sns[^ ]+) already exists with the same Token.*")
                val match = regex.find(errorMsg)
                if (match != null) {
                    return@runBlocking match.groupValues[1] // Return the existing ARN
                }else{
                    println("InvalidParameterException: ${e.message}")
                }
                return@runBlocking null
            } catch (e: Exception) {
                println("Error creating endpoint: ${e.message}")
                return@runBlocking null
            } finally {
                snsClient.close()
            }
        }
    }

    /**
     * Builds a signed SNS client in three steps: get an identity ID from the pool, exchange it for
     * temporary credentials, and wrap those in a static provider that never refreshes them.
     */
    private suspend fun createClient(context: Context): SnsClient?{
        return try {
            // Check network availability
            if (!isNetworkAvailable(context)) return null

            // Get Cognito credentials
            val cognitoClient = CognitoIdentityClient {
                region = "us-east-1"
            }

            val getIdResult = cognitoClient.getId(
                GetIdRequest { identityPoolId = "us-east-1:00000000-0000-0000-0000-000000000000" }
            )
            // These !! operators throw NullPointerException when Cognito omits a field; the
            // generic catch turns that into a null client.
            val identityId = getIdResult.identityId!!

            val credsResult = cognitoClient.getCredentialsForIdentity(
                GetCredentialsForIdentityRequest { this.identityId = identityId }
            )
            val creds = credsResult.credentials!!

            val staticProvider = StaticCredentialsProvider {
                accessKeyId = creds.accessKeyId!!
                secretAccessKey = creds.secretKey!!
                // The session token has to go with Cognito's temporary key pair, or SNS rejects
                // the signature.
                sessionToken = creds.sessionToken
            }

            SnsClient {
               region = "us-west-2"
               credentialsProvider = staticProvider
               // The SDK's endpoint setting (system property aws.endpointUrl) points the client at another
               // SNS endpoint; without it the regional one is used.
               System.getProperty("aws.endpointUrl")?.let { endpointUrl = Url.parse(it) }
            }

        }catch (dns: UnknownHostException) {
            // Network and service failures become null, the same result callers see when offline.
            println("DNS resolution failed: ${dns.message}")
            null
        } catch (http: HttpException) {
            println("AWS HTTP error: ${http.errorCode}")
            null
        } catch (e: Exception) {
            println("Unexpected error: ${e.message}")
            null
        }
    }

    /**
     * Failures are only printed, so the caller cannot tell whether the delete happened.
     */
    @JvmStatic
    fun deleteEndpoint(context: Context, endPointArn: String) {
        runBlocking {
            val snsClient = getSnsClient(context) ?: return@runBlocking
            try {
                snsClient.deleteEndpoint(DeleteEndpointRequest { this.endpointArn = endPointArn })
            } catch (e: Exception) {
                println("Error deleting endpoint: ${e.message}")
            } finally {
                snsClient.close()
            }
        }
    }

    /**
     * Returns a new client, or null when offline or when credential retrieval fails; the caller
     * owns it and must close it.
     */
    @JvmStatic
    fun getSnsClient(context: Context): SnsClient? {
        return runBlocking {
                return@runBlocking try {
                    createClient(context)
                } catch (e: Exception) {
                    println("Error creating SNS client: ${e.message}")
                    null
                }
        }

    }

    /**
     * True only when an active network declares the internet capability; a missing
     * ConnectivityManager, no active network or no capabilities give false.
     */
    private fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = ContextCompat.getSystemService(context, ConnectivityManager::class.java)
        return connectivityManager?.activeNetwork?.let { network ->
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        } ?: false
    }

    /**
     * Sets the given attributes, such as the Token and Enabled keys that isEndpointEnabled reads;
     * errors are printed and swallowed.
     */
    @JvmStatic
    fun setEndpointAttributes(context: Context, endpointArn: String, attrs: Map<String, String>) {
        runBlocking {
            val snsClient = getSnsClient(context) ?: return@runBlocking
            try {
                snsClient.setEndpointAttributes(SetEndpointAttributesRequest {
                    this.endpointArn = endpointArn
                    attributes = attrs
                })
            } catch (e: Exception) {
                println("Error setting endpoint attributes: ${e.message}")
            } finally {
                snsClient.close()
            }
        }
    }

    /**
     * Returns the subscription ARN that unsubscribeFromTopic expects, or null on any failure.
     */
    @JvmStatic
    fun subscribeToTopic(context: Context, topicArn: String, protocol: String, endpointArn: String): String? {
        return runBlocking {
            val snsClient = getSnsClient(context) ?: return@runBlocking null
            try {
                val response = snsClient.subscribe(
                    SubscribeRequest {
                        this.topicArn = topicArn
                        this.protocol = protocol
                        this.endpoint = endpointArn
                    }
                )
                return@runBlocking response.subscriptionArn
            } catch (e: Exception) {
                println("Error subscribing to topic: ${e.message}")
                return@runBlocking null
            } finally {
                snsClient.close()
            }
        }
    }

    /**
     * Takes the ARN from subscribeToTopic; errors are printed and the call returns normally.
     */
    @JvmStatic
    fun unsubscribeFromTopic(context: Context, subscriptionArn: String) {
        runBlocking {
            val snsClient = getSnsClient(context) ?: return@runBlocking
            try {
                snsClient.unsubscribe(UnsubscribeRequest { this.subscriptionArn = subscriptionArn })
            } catch (e: Exception) {
                println("Error unsubscribing from topic: ${e.message}")
            } finally {
                snsClient.close()
            }
        }
    }

}
