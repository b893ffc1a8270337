/*
 * Turns session settings and item ids into primary and secondary service URLs and shapes each
 * reply into a list whose index 0 is a header slot. Most fetches pass through fetchFromUrls, which
 * appends the session's URL parameters via buildUrl, splices in any search term, and on failure
 * runs handleError to map network codes to CONNECTION_TIMEOUT and notify ErrorReporter. The
 * single-item fetches then keep the last matching item and probe the host when none is found.
 * fetchBrowseItems loads session data first and does not use handleError.
 */
package telretia;

import com.solrovia.garrabex.sdk.controller.ZoneId;

import util.StringUtils;
import util.VtunerUrlEncoder;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Static helpers that build service URLs and fetch each one as a primary/secondary pair through
 * BralavioHttpClient. An empty result is turned into an error code.
 */
abstract class BralavioRequests
{
    /**
     * Probes the service host (the "bralavio.host" setting, as BralavioSession) with a 1.5 s connect and read timeout. Any exception,
     * including a timeout, yields false. Callers use the result to pick UNKNOWN_NETWORK_EXCEPTION
     * over CONNECTION_TIMEOUT.
     */
    protected static boolean isNetworkReachable()
    {
        URL destinationUrl;
        try
        {
            // The host comes from a system property with a local default; a malformed value throws
            // MalformedURLException and so yields false.
            destinationUrl = new URL(System.getProperty("bralavio.host", "http://127.0.0.1:8089"));
            HttpURLConnection connection = (HttpURLConnection)destinationUrl.openConnection();
            connection.setRequestProperty("Connection", "close");
            connection.setConnectTimeout(1500);
            connection.setReadTimeout(1500);
            // No response is read and no status is checked, so any host that accepts the
            // connection in time counts as reachable.
            connection.connect();
            connection.disconnect();
            return true;
        }
        catch (Exception e){
        }
        return false;
    }

    protected static URL convertToUrl(String inputUrl)
    {
        try
        {
            // decode first, then let URI re-encode each component
            String eUrl = URLDecoder.decode(inputUrl, "UTF-8");
            URL url = new URL(eUrl);
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(),
                    url.getQuery(), url.getRef());
            new StringBuilder().append("BralavioAPI -  convertToURL() ").append(uri.toString());
            return uri.toURL();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Appends the session parameters to url as given, without buildUrl, so no "asp" question-mark
     * rewrite happens. If convertToUrl returns null, that null is still passed to downloadString.
     */
    protected static String fetchDocument(BralavioSession session, String url) throws BralavioException
    {
        URL secureUrl = null;

        try
        {
            secureUrl = convertToUrl(url + session.getUrlParameters());
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        BralavioHttpClient client = new BralavioHttpClient();

        return client.downloadString(secureUrl);
    }

    /**
     * The station id gets an "X" suffix before the offset parameter. Example: id 123 with offset
     * 60 gives base + "123X&devicegmtoff=60". Returns the last BralavioPlaybackInfo in the response,
     * or null if there is none.
     */
    protected static BralavioPlaybackInfo fetchStationInfo(BralavioSession session, TrackItem station) throws BralavioException
    {
        String primaryURL = session.getPrimaryStationInfoUrl() + station.getStationId() + "X" + "&devicegmtoff=" + session.getGmtOffset();
        String secondaryURL = session.getSecondaryStationInfoUrl() + station.getStationId() + "X" + "&devicegmtoff=" + session.getGmtOffset();
        BralavioPlaybackInfo playbackInfo = null;
        // With no search term, an empty reply throws inside fetchFromUrls, so null comes back from
        // this method only when items arrive but none is a BralavioPlaybackInfo.
        List response = fetchFromUrls(session,primaryURL, secondaryURL, null);
        for (Object item : response) {
            new StringBuilder().append("bralavioSDK: ").append(item);
            if (item instanceof BralavioPlaybackInfo) {
                playbackInfo = (BralavioPlaybackInfo) item;
                new StringBuilder().append("bralavioSDK: ").append(playbackInfo.getDetails());
            }
        }
        return  playbackInfo;
    }

    /**
     * Returns a list with the header category or null at index 0, followed by the non-null items.
     * With a search term, an empty response or BRALAVIO_SERVER_NOT_REACHABLE gives an empty list
     * with no header slot. Without one, an empty response throws.
     */
    private static List fetchFromUrls(BralavioSession auth, String wrongPrimaryUrl, String wrongSecondaryUrl, String search)
     throws BralavioException
    {
        Vector<Object> tempList = new Vector<Object>();
        // Session parameters are appended before any search term is spliced in; either URL can
        // come back null from convertToUrl.
        URL primaryURL = buildUrl(wrongPrimaryUrl, auth.getUrlParameters());
        URL secondaryURL = buildUrl(wrongSecondaryUrl, auth.getUrlParameters());
        if(search != null)
        {
            // insert the encoded search term after "&search="
            try
            {
                if(primaryURL != null)
                {
                    // The offset + 8 points just past the eight-character "&search=" marker;
                    // URLEncoder turns "a b" into "a+b" before the escape step. Without the
                    // marker, lastIndexOf gives -1 and the term is inserted at index 7.
                    int i = primaryURL.toString().lastIndexOf("&search=") + 8;
                    String temp = new StringBuilder(primaryURL.toString()).insert(i, VtunerUrlEncoder.escape(URLEncoder.encode(search, "UTF-8"))).toString();
                    primaryURL = new URL(temp);
                    new StringBuilder().append("BralavioAPI - primaryURL: ").append(primaryURL);
                }

                if(secondaryURL != null)
                {
                    int i = secondaryURL.toString().lastIndexOf("&search=") + 8;
                    String temp = new StringBuilder(secondaryURL.toString()).insert(i, VtunerUrlEncoder.escape(URLEncoder.encode(search, "UTF-8"))).toString();
                    secondaryURL = new URL(temp);
                }
            }
            catch(Exception ex)
            {
                // An encoding or URL failure leaves that URL without the search term, and the
                // fetch still runs.
                ex.printStackTrace();
            }
        }
        BralavioHttpClient client = new BralavioHttpClient();
        List returnList = new ArrayList();

        try
        {
            // fetchItems fills tempList in place; when both URLs are null it is skipped, tempList
            // stays empty, and the empty-reply branch below decides the outcome.
            if(primaryURL != null || secondaryURL != null)
                client.fetchItems(primaryURL, secondaryURL, tempList);

            //first item in the list is the header
            if(tempList.size() != 0)
            {
                BralavioCategory headCat;
                try
                {
                    // Example: [Category, null, TrackItem T] gives [Category, T]; [TrackItem A,
                    // TrackItem B] fails the cast, so null fills index 0 and A stays among the
                    // items, giving [null, A, B]. A null first element passes the cast and becomes
                    // a null header.
                    headCat = (BralavioCategory)tempList.elementAt(0);
                    returnList.add(tempList.remove(0));
                }
                catch(Exception ex)
                {
                    // no header was provided
                    returnList.add(null);
                }


                for(Object item : tempList)
                {
                    if(item != null)
                        returnList.add(item);
                }

                return returnList;
            }
            else
            {
                // Both exceptions thrown in the no-search branch land in the catch below, where
                // handleError turns either code into CONNECTION_TIMEOUT before the rethrow.
                if(search != null)
                {
                    //this could just be a search not returning anything
                    return returnList;
                }
                else
                {
                    // nothing came back: tell apart an unreachable host from other failures
                    if(isNetworkReachable())
                        throw new BralavioException(ErrorCode.UNKNOWN_NETWORK_EXCEPTION);
                    else
                        throw new BralavioException(ErrorCode.CONNECTION_TIMEOUT);
                }
            }
        }
        catch(BralavioException ex)
        {
            // a search answered with "server not reachable" yields an empty list
            if(search != null && ex.getErrorCode() != null && ex.getErrorCode() == ErrorCode.BRALAVIO_SERVER_NOT_REACHABLE)
            {
                // This early return skips handleError, so no ErrorReporter notification is sent
                // for it.
                return returnList;
            }
            else
                handleError(ex);

            // The same exception object is rethrown, carrying whatever code handleError left on
            // it.
            throw ex;
        }
    }

    /**
     * Uses the request's URL pair as is with no search term, so an empty reply throws rather than
     * returning an empty list.
     */
    protected static List fetchSearchList(BralavioSession auth, BralavioListRequest request)
            throws BralavioException
    {
        return fetchFromUrls(auth,request.getPrimaryUrl(), request.getSecondaryUrl(), null);
    }

    protected static List fetchEpisodes(BralavioSession auth, StationItem item) throws BralavioException
    {
        return fetchFromUrls(auth, item.getPrimaryEpisodesUrl(), item.getSecondaryEpisodesUrl(), null);
    }

    protected static List fetchCategory(BralavioSession auth, BralavioCategory category) throws BralavioException
    {
        return fetchFromUrls(auth,category.getPrimaryUrl(), category.getSecondaryUrl(), null);
    }

    protected static StationItem fetchPodcast(BralavioSession auth, StationItem item) throws BralavioException
    {
        // The podcast id is appended to the base URLs directly, with no separator added.
        String primaryURL = auth.getPrimaryPodcastUrl() + item.getPodcastId();
        String secondaryURL = auth.getSecondaryPodcastUrl() + item.getPodcastId();
        StationItem returnPodcast = null;

        List items = fetchFromUrls(auth,primaryURL, secondaryURL, null);

        // When several StationItems arrive, the last one wins.
        for(Object temp : items)
        {
            if(temp instanceof StationItem)
                returnPodcast = (StationItem)temp;
        }

        // fetchFromUrls already throws on an empty reply, so this covers a reply whose items hold
        // no StationItem, such as only a header Category. These exceptions bypass handleError and
        // keep their codes.
        if(returnPodcast == null)
        {
            // nothing came back: tell apart an unreachable host from other failures
            if(isNetworkReachable())
                throw new BralavioException(ErrorCode.UNKNOWN_NETWORK_EXCEPTION);
            else
                throw new BralavioException(ErrorCode.CONNECTION_TIMEOUT);
        }

        return returnPodcast;
    }

    protected static TrackItem fetchStation(BralavioSession auth, TrackItem item) throws BralavioException
    {
        String primaryURL = auth.getPrimaryStationUrl() + item.getStationId();
        String secondaryURL = auth.getSecondaryStationUrl() + item.getStationId();
        TrackItem returnStation = null;

        List items = fetchFromUrls(auth,primaryURL, secondaryURL, null);

        // When several TrackItems arrive, the last one wins.
        for(Object temp : items)
        {
            if(temp instanceof TrackItem)
                returnStation = (TrackItem)temp;
        }

        // Reached when the reply has items but none is a TrackItem; the codes thrown here are not
        // passed through handleError.
        if(returnStation == null)
        {
            // nothing came back: tell apart an unreachable host from other failures
            if(isNetworkReachable())
                throw new BralavioException(ErrorCode.UNKNOWN_NETWORK_EXCEPTION);
            else
                throw new BralavioException(ErrorCode.CONNECTION_TIMEOUT);
        }

        return returnStation;
    }

    protected static URL buildUrl(String baseUrl, String remainingUrl)
    {

        if (StringUtils.hasText(baseUrl)) {
            if (baseUrl.endsWith("asp")) {
                remainingUrl = remainingUrl.replaceFirst("&", "?");
            } else if (baseUrl.endsWith("%")) {
                // escape a trailing percent sign
                int index = baseUrl.lastIndexOf("%");
                baseUrl = new StringBuilder(baseUrl).replace(index, index + 1, "%25").toString();
            }
        }
        return convertToUrl(baseUrl + remainingUrl);
    }

    /**
     * Rewrites the exception's code in place: only the four network codes are mapped and reported,
     * and ErrorReporter receives CONNECTION_TIMEOUT, not the original code, along with the core's
     * current playback ZoneId. Any other or null code leaves the exception untouched.
     */
    private static void handleError(BralavioException e)
    {
        if(e.getErrorCode() != null)
        {
            switch (e.getErrorCode()) {
                case CONNECTION_TIMEOUT:
                case BRALAVIO_SERVER_NOT_REACHABLE:
                case UNKNOWN_NETWORK_EXCEPTION:
                case HOST_IS_UNIDENTIFIED:
                    ErrorCode code = ErrorCode.CONNECTION_TIMEOUT;

                    e.setErrorCode(code);

                    GarraBexBralavioSingleton core = GarraBexBralavioSingleton.getInstance();
                    ZoneId session = core.getPlaybackSession();

                    ErrorReporter.getInstance().notifyError(code,session);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * With reloadWithStype1 set, every "sSearchtype=2" in both URLs becomes "sSearchtype=1". The
     * empty "&search=" marker goes ahead of the range parameters, the session parameters follow
     * from buildUrl, and fetchFromUrls then inserts the term right after the marker.
     */
    protected static List searchAll(BralavioSession session, BralavioSearchUrls urls, String search, boolean reloadWithStype1) throws BralavioException
    {
        String primaryUrl = urls.getPrimaryUrl();
        String secondaryUrl = urls.getSecondaryUrl();
        if(reloadWithStype1)
        {
            primaryUrl = primaryUrl.replace("sSearchtype=2", "sSearchtype=1");
            secondaryUrl = secondaryUrl.replace("sSearchtype=2", "sSearchtype=1");
        }
        primaryUrl += ("&search=&startitems=1&enditems=100");
        secondaryUrl += ("&search=&startitems=1&enditems=100");

        return fetchFromUrls(session,primaryUrl, secondaryUrl, search);
    }

    /**
     * Same URL handling as searchAll, except that enditems is 6 instead of 100.
     */
    protected static List searchPreview(BralavioSession session, BralavioSearchUrls urls, String search, boolean reloadWithStype1) throws BralavioException
    {
        String primaryUrl = urls.getPrimaryUrl();
        String secondaryUrl = urls.getSecondaryUrl();
        if(reloadWithStype1)
        {
            primaryUrl = primaryUrl.replace("sSearchtype=2", "sSearchtype=1");
            secondaryUrl = secondaryUrl.replace("sSearchtype=2", "sSearchtype=1");
        }
        primaryUrl += ("&search=&startitems=1&enditems=6");
        secondaryUrl += ("&search=&startitems=1&enditems=6");

        return fetchFromUrls(session,primaryUrl, secondaryUrl, search);
    }

    protected static List fetchBrowseItems(BralavioSession session) throws BralavioException
    {
        Vector<Object> tempList = new Vector<Object>();

        // Session data is fetched and stored first, so fetchTopLevelItems, which receives the same
        // session object, works with it.
        session.setSessionData(new BralavioHttpClient().fetchSessionData(session));

        BralavioHttpClient httpClient = new BralavioHttpClient();

        httpClient.fetchTopLevelItems(session, tempList);

        List returnList = new ArrayList();

        // Unlike fetchFromUrls, null items are kept here, and the exceptions below keep their
        // codes because handleError is not called.
        if(tempList.size() != 0)
        {
            BralavioCategory headCat;
            try
            {
                headCat = (BralavioCategory)tempList.elementAt(0);
                returnList.add(tempList.remove(0));
            }
            catch(Exception ex)
            {
                returnList.add(null);
            }


            for(int i = 0; i < tempList.size(); i++)
            {
                returnList.add(tempList.elementAt(i));
            }

            return returnList;
        }
        else
        {
            // nothing came back: tell apart an unreachable host from other failures
            if(isNetworkReachable())
                throw new BralavioException(ErrorCode.UNKNOWN_NETWORK_EXCEPTION);
            else
                throw new BralavioException(ErrorCode.CONNECTION_TIMEOUT);
        }
    }

}
