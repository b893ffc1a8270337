/*
 * Keeps one SNS platform endpoint per push token and subscribes it to a set of topics: global,
 * platform, platform skin, one language topic picked from the device locale, one topic per
 * push-capable music service (a user or non-user variant depending on login), and one per brand
 * marked enabled. registerEndpoint, called from the register job with a token, reuses or creates
 * the endpoint and, when the endpoint is new or registration is forced, resubscribes every topic
 * and persists the resulting subscription map. The endpoint ARN, that map as JSON, and per-brand
 * and per-service enabled flags live in one private preferences file, while token-keyed maps and
 * the pending-brand list live only in memory. A local broadcast receiver registered in the
 * constructor turns brand-found and login events into stored flags plus a forced registration job.
 * unregisterEndpoint undoes the subscriptions and deletes the endpoint, and failed attempts can be
 * retried through a delayed post on the main looper.
 */
package com.solrovia.garrabex.pushnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DebugLogger;
import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.widget.job.JobHelper;

import kotlin.Pair;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import aws.sdk.kotlin.services.sns.SnsClient;
import app.ui.DefaultValueMap;

/**
 * This is a singleton class that manages the AWS SNS endpoint and topic subscriptions used for
 * receiving push notifications.
 */

public class PushNotificationManager {
    /**
     * Platform application ARNs; registerEndpoint picks the ADM one for PushPlatform.ADM and the
     * GCM one for PushPlatform.GCM.
     */
    private static final String AMAZON_ADM_SNS_APPLICATION_ARN = "arn:aws:sns:us-west-2:AWS_ACCOUNT_ID:app/ADM/Acme";
    private static final String AMAZON_GCM_SNS_APPLICATION_ARN = "arn:aws:sns:us-west-2:AWS_ACCOUNT_ID:app/GCM/Acme";
    /**
     * Boolean extra read by the register job; true makes registerEndpoint resubscribe every topic
     * even when the stored endpoint is still usable.
     */
    static final String FORCE_REGISTRATION_INTENT_EXTRA = "force_registration_intent_extra";
    /**
     * Token handed to the unregister job; a null value makes unregisterEndpoint fall back to the
     * first token it knows.
     */
    static final String TOKEN_STRING_EXTRA = "com.solrovia.garrabex.pushnotification.token_string_extra";
    /**
     * Handled by the constructor's receiver; SERVICE_INTENT_EXTRA carries the MediaSource as a
     * serializable extra.
     */
    private static final String LOGIN_INTENT_ACTION = "com.solrovia.garrabex.pushnotification.user_logged_in_intent_action";
    private static final String SERVICE_INTENT_EXTRA = "com.solrovia.garrabex.pushnotification.service_name_intent_extra";
    /**
     * The brand extra holds topic keys produced by brandsToStrings, not brand names; the receiver
     * turns them back with brandsFromStrings.
     */
    static final String BRAND_FOUND_INTENT_ACTION = "com.solrovia.garrabex.pushnotification.speaker_brand_found_intent_action";
    static final String BRAND_INTENT_EXTRA = "com.solrovia.garrabex.pushnotification.speaker_brand_intent_extra";
    /**
     * The same file also stores booleans keyed by Brand.toString() and
     * MusicServiceType.toString(), so those strings share one key space with the keys below.
     */
    private static final String SHARED_PREFERENCE_FILE = "com.solrovia.garrabex.amazonsnspreferences";
    private static final String ENDPOINT_ARN_KEY = "endPointArn";
    private static final String SUBSCRIPTION_ARN_KEY = "endPointSubscriptionArnMap";
    /**
     * Subscription-map key for the language topic; addLanguageTopic writes the same text as a
     * literal, so both must change together.
     */
    private static final String LANGUAGE_TOPIC_KEY = "LangTopicKey";
    private static final String GLOBAL_TOPIC_ARN = "arn:aws:sns:us-west-2:AWS_ACCOUNT_ID:global";
    private static final String PLATFORM_TOPIC_ARN = "arn:aws:sns:us-west-2:AWS_ACCOUNT_ID:droid";
    private static final String PLATFORM_SKIN_TOPIC_ARN = "arn:aws:sns:us-west-2:AWS_ACCOUNT_ID:droid_skin_acme";
    /**
     * 600000 ms is ten minutes, the wait before a retried registration or unregistration job is
     * enqueued.
     */
    private static final int DELAY_INTERVAL_IN_MS = 600000;
    private static PushNotificationManager instance;
    /**
     * Filled once by the static initializer with every MusicServiceType whose isPushSupported() is
     * true, in enum order.
     */
    private static final List enabledServiceNames = new ArrayList();
    /**
     * Service to topic ARN used when the user has logged in to that service; the disabled map
     * holds the ARN used otherwise.
     */
    private static final Map serviceNameEnabledKeys = new HashMap();
    private static final Map serviceNameDisabledKeys = new HashMap();
    /**
     * Service to subscription-map key for the user topic; the disabled map holds the key for the
     * non-user topic, which addServiceNameTopics removes on login.
     */
    private static final Map serviceNameEnabledTopicKeys = new HashMap();
    private static final Map serviceNameDisabledTopicKeys = new HashMap();
    /**
     * Push-enabled brands; package-visible because the brand listener only collects brands found
     * in this list.
     */
    static final List brands = new ArrayList();
    /**
     * Brand to topic ARN, passed to buildTopicArn when subscribing.
     */
    private static final Map brandTopicNames = new HashMap();
    /**
     * brandKeys and brandByKey are inverse maps between a brand and its topic key, used to carry
     * brands through broadcast extras as strings.
     */
    private static final Map brandKeys = new HashMap();
    private static final Map brandByKey = new HashMap();
    private static final Map defaultTopicArns = new DefaultValueMap("arn:aws:sns:us-west-2:AWS_ACCOUNT_ID:droid_lang_en_default");
    /**
     * Keyed by language plus country with no separator, for example "en" + "GB" gives "enGB".
     */
    private static final Map localeTopicArns = new HashMap();
    /**
     * Each code passes through Locale.getLanguage(), the same call getLocaleTopicArn uses on the
     * device locale, so both sides of the lookup use matching codes.
     */
    private static final String languageDe = (new Locale("de")).getLanguage();
    private static final String languageEs = (new Locale("es")).getLanguage();
    private static final String languageFr = (new Locale("fr")).getLanguage();
    private static final String languageIt = (new Locale("it")).getLanguage();
    private static final String languageJa = (new Locale("ja")).getLanguage();
    private static final String languageNl = (new Locale("nl")).getLanguage();
    private static final String languagePt = (new Locale("pt")).getLanguage();
    private static final String languageRu = (new Locale("ru")).getLanguage();
    private static final String languageZh = (new Locale("zh")).getLanguage();
    private static final String languageEn = (new Locale("en")).getLanguage();
    private final Handler mainHandler;
    private final Context context;
    private final Gson gson;
    private final SharedPreferences preferences;
    private final SnsClient snsHelper;
    /**
     * Brands already subscribed in this process; the list is in memory only, so after a restart
     * every found brand counts as new again and triggers a forced registration.
     */
    private final List pendingBrands;
    /**
     * Token to endpoint ARN, filled by registerEndpoint and read by unregisterEndpoint.
     */
    private final Map endpointArns;
    /**
     * Token to subscription map (subscription key to subscription ARN); the value may be null when
     * nothing was stored and no refresh ran.
     */
    private final Map subscriptionArns;

    static {
        // Only push-supported services get entries, so addServiceNameTopics never looks up a key
        // for a service missing from these maps.
        ApplicationSingleton.MusicServiceType[] serviceTypes = ApplicationSingleton.MusicServiceType.values();
        int count = serviceTypes.length;

        for (int index = 0; index < count; ++index) {
            ApplicationSingleton.MusicServiceType svc = serviceTypes[index];
            if (svc.isPushSupported()) {
                enabledServiceNames.add(svc);
                serviceNameEnabledKeys.put(svc, svc.getUserTopicArn());
                serviceNameDisabledKeys.put(svc, svc.getNonuserTopicArn());
                serviceNameEnabledTopicKeys.put(svc, svc.getUserTopicKey());
                serviceNameDisabledTopicKeys.put(svc, svc.getNonuserTopicKey());
            }
        }

        // Languages without an entry fall back to the default English topic.
        defaultTopicArns.put(languageDe, "arn:aws:sns:us-west-2:AWS_ACCOUNT_ID:droid_lang_de");
        defaultTopicArns.put(languageIt, "arn:aws:sns:us-west-2:AWS_ACCOUNT_ID:droid_lang_it");
        defaultTopicArns.put(languageJa, "arn:aws:sns:us-west-2:AWS_ACCOUNT_ID:droid_lang_ja");
        defaultTopicArns.put(languageNl, "arn:aws:sns:us-west-2:AWS_ACCOUNT_ID:droid_lang_nl");
        defaultTopicArns.put(languageRu, "arn:aws:sns:us-west-2:AWS_ACCOUNT_ID:droid_lang_ru");
        defaultTopicArns.put(languageFr, "arn:aws:sns:us-west-2:AWS_ACCOUNT_ID:droid_lang_fr");

        // Topics for a language and country pair.
        localeTopicArns.put(languageEs + "ES", "arn:aws:sns:us-west-2:AWS_ACCOUNT_ID:droid_lang_es_es");
        localeTopicArns.put(languageEs + "US", "arn:aws:sns:us-west-2:AWS_ACCOUNT_ID:droid_lang_es_us");
        localeTopicArns.put(languageFr + "CA", "arn:aws:sns:us-west-2:AWS_ACCOUNT_ID:droid_lang_fr_ca");
        localeTopicArns.put(languagePt + "BR", "arn:aws:sns:us-west-2:AWS_ACCOUNT_ID:droid_lang_pt_br");
        localeTopicArns.put(languageZh + "CN", "arn:aws:sns:us-west-2:AWS_ACCOUNT_ID:droid_lang_zh_cn");
        localeTopicArns.put(languageZh + "TW", "arn:aws:sns:us-west-2:AWS_ACCOUNT_ID:droid_lang_zh_tw");
        localeTopicArns.put(languageEn + "GB", "arn:aws:sns:us-west-2:AWS_ACCOUNT_ID:droid_lang_en_gb");
        localeTopicArns.put(languageEn + "AU", "arn:aws:sns:us-west-2:AWS_ACCOUNT_ID:droid_lang_en_au");
        localeTopicArns.put(languageEn + "CA", "arn:aws:sns:us-west-2:AWS_ACCOUNT_ID:droid_lang_en_ca");
        localeTopicArns.put(languageEn + "IN", "arn:aws:sns:us-west-2:AWS_ACCOUNT_ID:droid_lang_en_in");
        localeTopicArns.put(languageEn + "NZ", "arn:aws:sns:us-west-2:AWS_ACCOUNT_ID:droid_lang_en_nz");

        // Each push-enabled brand is registered in all four brand tables under the same topic key,
        // keeping brandKeys and brandByKey exact inverses.
        Brand[] allBrands = Brand.values();
        for (Brand brand : allBrands) {
            if (brand.isPushEnabled()) {
                String topicKey = brand.getTopicKey();
                brands.add(brand);
                brandTopicNames.put(brand, brand.getTopicArn());
                brandKeys.put(brand, topicKey);
                brandByKey.put(topicKey, brand);
            }
        }
    }

    /**
     * Flag read by isServiceEnabled; apply() writes asynchronously, but the in-memory preferences
     * see the value at once.
     */
    private void markServiceEnabled(ApplicationSingleton.MusicServiceType svcName) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(svcName.toString(), true);
        editor.apply();
    }

    /**
     * Enqueues PushNotificationRegisterService under job id 16, passing the force flag through the
     * intent.
     */
    public static void scheduleRegistration(Context context, boolean forceRegister) {
        Intent intent = new Intent();
        intent.putExtra(FORCE_REGISTRATION_INTENT_EXTRA, forceRegister);
        JobHelper.getInstance(context).enqueueJobWithIntent(PushNotificationRegisterService.class, 16, intent);
    }

    private void saveEndpointArn(String endpointArn) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString(ENDPOINT_ARN_KEY, endpointArn);
        editor.apply();
    }

    /**
     * Stores the map as JSON under SUBSCRIPTION_ARN_KEY; getSubscriptionMap reads it back as a
     * string-to-string map.
     */
    private void saveSubscriptionMap(Map subscriptions) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString(SUBSCRIPTION_ARN_KEY, gson.toJson(subscriptions));
        editor.apply();
    }

    /**
     * Subscribes the endpoint to the topic ARN given as lang, using the "application" protocol,
     * and returns what subscribeToTopic returns; callers store that as the subscription ARN later
     * passed to deleteSubscription.
     */
    private String buildTopicArn(String endpointArn, String lang) {
        return SnsEndpointManager.subscribeToTopic(context, lang, "application", endpointArn);
    }

    private void deleteSubscription(String subscriptionArn) {
        SnsEndpointManager.unsubscribeFromTopic(context, subscriptionArn);
    }

    /**
     * Looks the key up in the persisted map, not the in-memory one, and returns true only when an
     * ARN was found and the unsubscribe call was issued; the stored map itself is left unchanged,
     * so callers replace or remove the entry.
     */
    private boolean unsubscribeTopic(String subscriptionKey) {
        Map defaultSubscriptionMap = getSubscriptionMap();
        if (defaultSubscriptionMap != null) {
            String subscriptionArnStr = (String) defaultSubscriptionMap.get(subscriptionKey);
            if (subscriptionArnStr != null) {
                deleteSubscription(subscriptionArnStr);
                return true;
            }
        }

        return false;
    }

    /**
     * The new ARN is persisted at once, so the next getOrCreateEndpoint call finds it instead of
     * creating another endpoint.
     */
    private String createEndpoint(SnsClient snsHelper, String platformArn, String token) {
        String endpointArn = SnsEndpointManager.createEndpoint(context, platformArn, token);
        this.saveEndpointArn(endpointArn);
        return endpointArn;
    }

    /**
     * Lazily builds the single instance under the class lock; the context passed by the first
     * caller is the one kept for good.
     */
    public static PushNotificationManager getInstance(Context context) {
        synchronized (PushNotificationManager.class) {
            if (instance == null) {
                instance = new PushNotificationManager(context, SnsEndpointManager.getSnsClient(context));
            }
        }

        return instance;
    }

    /**
     * On API 24 and above the first entry of the locale list is used. Example: French in Canada
     * gives "frCA", found in localeTopicArns; French in Belgium gives "frBE", not found, so the
     * language-only "fr" topic is used.
     */
    private String getLocaleTopicArn() {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }
        String language = locale.getLanguage();
        String country = locale.getCountry();
        String isoLangCountry = language + country;
        String lang = (String) localeTopicArns.get(isoLangCountry);

        if (lang == null) {
            lang = (String) defaultTopicArns.get(language);
        }

        return lang;
    }

    /**
     * Maps each topic key back to its Brand through brandByKey, keeping order.
     */
    private static List brandsFromStrings(List source) {
        List newArr = new ArrayList();
        Iterator iterator = source.iterator();

        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            newArr.add(brandByKey.get(key));
        }

        return newArr;
    }

    /**
     * Maps each Brand to its topic key; the brand listener uses it to build the broadcast extra.
     */
    static ArrayList brandsToStrings(List source) {
        ArrayList newArr = new ArrayList();
        Iterator iterator = source.iterator();

        while (iterator.hasNext()) {
            Brand brand = (Brand) iterator.next();
            newArr.add(brandKeys.get(brand));
        }

        return newArr;
    }

    /**
     * Unsubscribing first keeps the endpoint from staying on the old language topic when the
     * device locale has changed since the last registration.
     */
    private void addLanguageTopic(Map topics, String endpointArn) {
        // First remove any old one we find.
        unsubscribeTopic(LANGUAGE_TOPIC_KEY);
        topics.put("LangTopicKey", this.buildTopicArn(endpointArn, this.getLocaleTopicArn()));
    }

    /**
     * Example: when a service is enabled and a non-user subscription is stored, that subscription
     * is unsubscribed and its key removed, then the user topic is subscribed under the user key;
     * when it is not enabled, only the non-user topic is subscribed.
     */
    private void addServiceNameTopics(Map topics, String endpointArn) {
        Iterator iterator = enabledServiceNames.iterator();

        while (iterator.hasNext()) {
            ApplicationSingleton.MusicServiceType svcName = (ApplicationSingleton.MusicServiceType) iterator.next();
            // Services the user has logged in to use the user topic, all others the non-user topic.
            boolean on = this.isServiceEnabled(svcName);
            // Remove duplicates.
            if (on) {
                String offServiceKey = (String) serviceNameDisabledTopicKeys.get(svcName);
                boolean successfullyRemoved = this.unsubscribeTopic(offServiceKey);
                if (successfullyRemoved) {
                    topics.remove(offServiceKey);
                }
            }

            String service = on ? (String) serviceNameEnabledKeys.get(svcName) : (String) serviceNameDisabledKeys.get(svcName);
            topics.put(on ? (String) serviceNameEnabledTopicKeys.get(svcName) : (String) serviceNameDisabledTopicKeys.get(svcName), this.buildTopicArn(endpointArn, service));
        }

    }

    /**
     * Every enabled brand is subscribed and recorded as pending, which is what
     * GarraBexBrandListenerService filters against. Pending brands are cleared only by
     * unregisterEndpoint.
     */
    private void addBrandTopics(Map topics, String endpointArn) {
        // Each enabled brand is subscribed again on every full refresh, and the put replaces any
        // earlier ARN under the same topic key.
        Iterator iterator = brands.iterator();

        while (iterator.hasNext()) {
            Brand brand = (Brand) iterator.next();
            // We only want topics enabled for brands that are enabled on this device.
            if (this.isBrandEnabled(brand)) {
                String topicKey = (String) brandKeys.get(brand);
                topics.put(topicKey, this.buildTopicArn(endpointArn, (String) brandTopicNames.get(brand)));
                if (!this.pendingBrands.contains(brand)) {
                    this.pendingBrands.add(brand);
                }
            }
        }

    }

    /**
     * False until markBrandEnabled has stored the flag in response to a brand-found broadcast.
     */
    private boolean isBrandEnabled(Brand brandName) {
        return this.preferences.getBoolean(brandName.toString(), false);
    }

    private boolean isServiceEnabled(ApplicationSingleton.MusicServiceType svcName) {
        return this.preferences.getBoolean(svcName.toString(), false);
    }

    /**
     * The second argument is the default used when the push preference was never set;
     * notifications must also be enabled for the push channel.
     */
    static boolean isPushEnabled(Context context, boolean companyVersion) {
        return ApplicationSingleton.getInstance().getBooleanPref("com.solrovia.garrabex.preference.push_notification_preference",
                companyVersion) && ApplicationSingleton.areNotificationsEnabled(context, "push_notification_channel_id");

    }

    /**
     * Reuses the stored endpoint ARN or creates one; isEndpointEnabled then returns a pair
     * (enabled, should create), and a true second value replaces the endpoint with a new one. The
     * flag tells registerEndpoint whether a new endpoint exists and needs all topics.
     */
    private String getOrCreateEndpoint(String platformArn, String token, AtomicBoolean hadToCreateEndpoint) {
        String endPointArn = this.getStoredEndpointArn();
        boolean createNewEndpoint;
        if (endPointArn == null) {
            endPointArn = this.createEndpoint(this.snsHelper, platformArn, token);
            createNewEndpoint = true;
        } else {
            createNewEndpoint = false;
        }

        Pair attributeResult = SnsEndpointManager.isEndpointEnabled(context, endPointArn, token);
        boolean enabled = (Boolean) attributeResult.getFirst();
        boolean shouldCreate = (Boolean) attributeResult.getSecond();
        if (shouldCreate) {
            endPointArn = this.createEndpoint(this.snsHelper, platformArn, token);
            createNewEndpoint = true;
        }

        // For an enabled endpoint, the current token and Enabled=true are written back so the
        // endpoint matches the token being registered.
        if (enabled) {
            String tokenKey = "Token";
            Map attrs = new HashMap();
            attrs.put(tokenKey, token);
            String enabledKey = "Enabled";
            attrs.put(enabledKey, "true");
            SnsEndpointManager.setEndpointAttributes(context, endPointArn, attrs);
        }

        hadToCreateEndpoint.set(createNewEndpoint);
        return endPointArn;
    }

    private String getStoredEndpointArn() {
        return this.preferences.getString(ENDPOINT_ARN_KEY, null);
    }

    /**
     * Returns null when nothing is stored; the TypeToken supplies the generic map type that
     * erasure would otherwise lose.
     */
    private Map getSubscriptionMap() {
        String stored = this.preferences.getString(SUBSCRIPTION_ARN_KEY, null);
        if (stored != null) {
            Type type = (new TypeToken<HashMap<String, String>>() {
            }).getType();
            return (Map) this.gson.fromJson(stored, type);
        } else {
            return null;
        }
    }

    /**
     * Posted to the main looper, so the retry lives only as long as the process does.
     */
    private void scheduleDelayedRegistration(int delayInMs, boolean forceRegistration) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scheduleRegistration(context, forceRegistration);
            }
        }, delayInMs);
    }

    /**
     * Enqueues PushNotificationUnregisterService under job id 14 with the token after the delay.
     */
    private void scheduleDelayedUnregistration(int delayInMs, final String tokenString) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.putExtra(TOKEN_STRING_EXTRA, tokenString);
                JobHelper.getInstance(context).enqueueJobWithIntent(PushNotificationUnregisterService.class, 14, intent);
            }
        }, delayInMs);
    }

    private void markBrandEnabled(Brand brandName) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean(brandName.toString(), true);
        editor.apply();
    }

    /**
     * With a null token the first entry of endpointArns is used, and HashMap order decides which
     * one. When no endpoint is known for the token, nothing is deleted and true is returned.
     */
    public boolean unregisterEndpoint(String token) {
        boolean success = true;
        if (token == null && this.endpointArns.size() > 0) {
            Map.Entry firstEntry = (Map.Entry) this.endpointArns.entrySet().iterator().next();
            token = (String) firstEntry.getKey();
        }

        if (token != null) {
            String endpointArn = (String) this.endpointArns.get(token);
            if (endpointArn != null) {
                try {
                    Map subscriptionMap = (Map) this.subscriptionArns.get(token);
                    if (subscriptionMap != null) {
                        Iterator iterator = subscriptionMap.values().iterator();

                        while (iterator.hasNext()) {
                            String subscriptionArn = (String) iterator.next();
                            this.deleteSubscription(subscriptionArn);
                        }

                        // The stored map and the in-memory map are cleared together with pending
                        // brands, so the next registration with this token starts from no
                        // subscriptions.
                        this.saveSubscriptionMap(null);
                        this.subscriptionArns.remove(token);
                        this.pendingBrands.clear();
                    }

                    // The endpoint is deleted only after its subscriptions; any exception from
                    // these steps makes the result false, which the unregister job answers with a
                    // delayed retry.
                    SnsEndpointManager.deleteEndpoint(context, endpointArn);
                    this.saveEndpointArn(null);
                    this.endpointArns.remove(token);
                    new StringBuilder().append("Deleted Endpoint [").append(endpointArn).append("]");
                } catch (Exception ex) {
                    success = false;
                }
            }
        }

        return success;
    }

    /**
     * Returns a copy, so the caller's removeAll cannot change the manager's own list.
     */
    List getPendingBrands() {
        return new ArrayList(this.pendingBrands);
    }

    /**
     * Returns true when the endpoint was resolved and, if needed, subscriptions refreshed; any
     * exception, including an unsupported platform, is logged and gives false.
     */
    public boolean registerEndpoint(String token, PushPlatform platform, boolean forceEndpoint) {
        boolean success = false;

        try {
            String platformArn;
            switch (platform) {
                case GCM:
                    platformArn = AMAZON_GCM_SNS_APPLICATION_ARN;
                    break;
                case ADM:
                    platformArn = AMAZON_ADM_SNS_APPLICATION_ARN;
                    break;
                default:
                    throw new Exception("Service [" + platform + "] not supported");
            }

            AtomicBoolean hadToRecreate = new AtomicBoolean(false);
            String endpointArn = this.getOrCreateEndpoint(platformArn, token, hadToRecreate);
            this.endpointArns.put(token, endpointArn);
            new StringBuilder().append("Platform Endpoint [").append(endpointArn).append("]");
            Map subscriptions = this.getSubscriptionMap();
            // Topics are resubscribed only for a newly created endpoint or a forced run; otherwise
            // the stored map is just cached for this token.
            boolean shouldUpdateSubscriptions = hadToRecreate.get();
            if (shouldUpdateSubscriptions || forceEndpoint) {
                if (subscriptions == null) {
                    subscriptions = new HashMap();
                }

                // Fixed keys for the three topics every endpoint gets, replaced on each refresh.
                subscriptions.put("GlobalTopicKey", this.buildTopicArn(endpointArn, GLOBAL_TOPIC_ARN));
                subscriptions.put("PlatformTopicKey", this.buildTopicArn(endpointArn, PLATFORM_TOPIC_ARN));
                subscriptions.put("PlatformSkinTopicKey", this.buildTopicArn(endpointArn, PLATFORM_SKIN_TOPIC_ARN));
                addLanguageTopic(subscriptions, endpointArn);
                addServiceNameTopics(subscriptions, endpointArn);
                addBrandTopics(subscriptions, endpointArn);
                this.saveSubscriptionMap(subscriptions);
            }
            // Cached even when null, so unregisterEndpoint then skips subscription cleanup for
            // this token and only deletes the endpoint.
            subscriptionArns.put(token, subscriptions);

            success = true;
        } catch (Exception ex) {
            new StringBuilder().append("Exception [").append(ex.getMessage()).append("]");
            DebugLogger.logException(ex);
        }

        return success;
    }

    public void scheduleRegister(boolean forceRegistration) {
        this.scheduleDelayedRegistration(DELAY_INTERVAL_IN_MS, forceRegistration);
    }

    public void scheduleUnregister(String token) {
        this.scheduleDelayedUnregistration(DELAY_INTERVAL_IN_MS, token);
    }

    /**
     * The receiver is registered once with the local broadcast manager and stays for the life of
     * the singleton.
     */
    private PushNotificationManager(Context context, SnsClient snsHelper) {
        this.pendingBrands = new ArrayList();
        this.endpointArns = new HashMap();
        this.subscriptionArns = new HashMap();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.snsHelper = snsHelper;
        this.preferences = context.getSharedPreferences(SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
        this.context = context;
        this.gson = new Gson();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                switch (action) {
                    case BRAND_FOUND_INTENT_ACTION:
                        ArrayList<String> brandNames = intent.getStringArrayListExtra(BRAND_INTENT_EXTRA);
                        // Every brand in the list is marked enabled before one forced
                        // registration, which subscribes their topics even when the endpoint
                        // already exists.
                        if (!brandNames.isEmpty()) {
                            Iterator iterator = brandsFromStrings(brandNames).iterator();

                            while (iterator.hasNext()) {
                                Brand brand = (Brand) iterator.next();
                                markBrandEnabled(brand);
                            }

                            PushNotificationManager.scheduleRegistration(context, true);
                        }
                        break;
                    case LOGIN_INTENT_ACTION:
                        // The MediaSource extra is turned into a service; only the first login for
                        // a service stores the flag and, when push is on, forces a registration.
                        ApplicationSingleton.MusicServiceType svcLoggedIn = ApplicationSingleton.getServiceForSource((MediaSource) intent.getSerializableExtra(SERVICE_INTENT_EXTRA));
                        if (!isServiceEnabled(svcLoggedIn)) {

                            markServiceEnabled(svcLoggedIn);

                            if (isPushEnabled(context, true)) {
                                PushNotificationManager.scheduleRegistration(context, true);
                            }
                        }
                        break;
                }

            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(LOGIN_INTENT_ACTION);
        filter.addAction(BRAND_FOUND_INTENT_ACTION);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /**
     * Chooses the platform application ARN in registerEndpoint.
     */
    public enum PushPlatform {
        GCM,
        ADM
    }
}
