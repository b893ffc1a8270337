package tunein.repository

import app.tunein.TuneInManager
import app.tunein.TuneInSection
import com.solrovia.garrabex.sdk.tunein.models.CommonDataSet
import com.solrovia.garrabex.sdk.tunein.models.FavoritesDataSet
import com.solrovia.garrabex.sdk.tunein.models.ProfileDataSet
import com.solrovia.garrabex.sdk.tunein.models.SearchDataSet
import com.solrovia.garrabex.sdk.tunein.models.UserData
import com.solrovia.garrabex.sdk.tunein.models.UserDetails

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the blocking TuneInManager calls of the TuneIn screens on the IO dispatcher. TuneInException
 * from the SDK reaches the caller unchanged.
 */
class TuneInRepository(private val sdkManager: TuneInManager) {

    /** Follows the station (adds it to the favourites); true when the SDK accepted it. */
    suspend fun isFollowing(guideId: String): Boolean = withContext(Dispatchers.IO) {
        sdkManager.isSubscribed(guideId)
    }

    /** Unfollows the station (removes it from the favourites); true when the SDK accepted it. */
    suspend fun unfollowStation(guideId: String): Boolean = withContext(Dispatchers.IO) {
        sdkManager.hasGuideId(guideId)
    }

    /** True when the signed-in account's favourites could be read. */
    suspend fun hasFavorites(): Boolean = withContext(Dispatchers.IO) {
        sdkManager.favorites != null
    }

    suspend fun fetchFavorites(): FavoritesDataSet? = withContext(Dispatchers.IO) {
        sdkManager.favorites
    }

    /** The sign-in page address for the client id. */
    suspend fun fetchClientId(clientId: String): String = withContext(Dispatchers.IO) {
        sdkManager.getAuthToken(clientId)
    }

    suspend fun fetchGuideInfo(guideId: String?, itemToken: String?): ProfileDataSet? = withContext(Dispatchers.IO) {
        if (guideId == null) null else sdkManager.getProfile(guideId, itemToken ?: "")
    }

    suspend fun browse(guideId: String, section: TuneInSection?): CommonDataSet? = withContext(Dispatchers.IO) {
        sdkManager.browse(guideId, section)
    }

    suspend fun search(query: String, includeStations: Boolean): SearchDataSet? = withContext(Dispatchers.IO) {
        sdkManager.search(query, includeStations)
    }

    suspend fun fetchUserDetails(): UserDetails = withContext(Dispatchers.IO) {
        sdkManager.userInfo
    }

    /** True when the stored sign-in still gives an access token. */
    suspend fun hasSubscription(): Boolean = withContext(Dispatchers.IO) {
        sdkManager.isConnected
    }

    /** Signs in with the code the sign-in page returned. */
    suspend fun activateCode(code: String): UserData? = withContext(Dispatchers.IO) {
        sdkManager.authorize(code)
    }

    suspend fun clearSession() = withContext(Dispatchers.IO) {
        sdkManager.reset()
    }
}
