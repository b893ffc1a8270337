package com.amazon.identity.auth.device;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Login with Amazon sign-in page that the real SDK opens in a browser. The one
 * account it knows is the "account" object of the catalog stubs/amazon/catalog.json (class path);
 * without a catalog no account signs in. A sign-in request waits here until the user answers the
 * page with submit (e-mail and password) or cancel; the SDK stand-in classes then hand the answer
 * to their listeners. The access token it grants is the catalog account's, which the music
 * service stand-in checks. A code it grants for a request with a proof-key challenge can be
 * redeemed once, by a device holding the matching verifier (redeem).
 */
public final class SignInPage {

    /** What the page answers a waiting sign-in with. */
    public interface Answer {
        void granted(JSONObject account, String authorizationCode);

        void refused(AuthError error);

        void cancelled();
    }

    private static final List<Answer> waiting = new ArrayList<>();
    /** Proof-key challenges of the waiting sign-ins, and of the codes granted and not yet redeemed. */
    private static final Map<Answer, String> challenges = new HashMap<>();
    private static final Map<String, String> issued = new HashMap<>();
    private static JSONObject signedIn;

    private SignInPage() {
    }

    /** The catalog's account, or null when there is no catalog. */
    public static synchronized JSONObject account() {
        try (InputStream in = SignInPage.class.getClassLoader().getResourceAsStream("stubs/amazon/catalog.json")) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8)).optJSONObject("account");
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /** Opens the page for a sign-in; the answer comes when the user submits or cancels. */
    public static synchronized void open(Answer answer) {
        waiting.add(answer);
    }

    /** Opens the page for a code sign-in bound to a proof-key challenge (method S256). */
    public static synchronized void open(Answer answer, String codeChallenge) {
        waiting.add(answer);
        challenges.put(answer, codeChallenge);
    }

    /** The S256 challenge of a proof-key verifier: base64url of its SHA-256, without padding. */
    public static String s256(String verifier) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A device redeems a granted code once, with the account's client id and the verifier whose
     * challenge the sign-in carried; true when the service accepts it.
     */
    public static synchronized boolean redeem(String code, String clientId, String verifier) {
        String challenge = code == null ? null : issued.remove(code);
        JSONObject account = account();
        return challenge != null && verifier != null && account != null
                && account.optString("clientId").equals(clientId) && challenge.equals(s256(verifier));
    }

    public static synchronized boolean isOpen() {
        return !waiting.isEmpty();
    }

    /** The user types an e-mail and password and submits the page. */
    public static void submit(String email, String password) {
        List<Answer> answers;
        Map<Answer, String> codes = new HashMap<>();
        JSONObject account;
        synchronized (SignInPage.class) {
            answers = new ArrayList<>(waiting);
            waiting.clear();
            account = account();
            if (account != null && account.optString("email").equalsIgnoreCase(email)
                    && account.optString("password").equals(password)) {
                signedIn = account;
            } else {
                account = null;
            }
            for (Answer answer : answers) {
                String code = UUID.randomUUID().toString().replace("-", "");
                codes.put(answer, code);
                String challenge = challenges.remove(answer);
                if (challenge != null && account != null) {
                    issued.put(code, challenge);
                }
            }
        }
        for (Answer answer : answers) {
            if (account != null) {
                answer.granted(account, codes.get(answer));
            } else {
                answer.refused(new AuthError("Wrong e-mail or password", AuthError.ERROR_TYPE.ERROR_INVALID_GRANT));
            }
        }
    }

    /** The user closes the page without signing in. */
    public static void cancel() {
        List<Answer> answers;
        synchronized (SignInPage.class) {
            answers = new ArrayList<>(waiting);
            waiting.clear();
            challenges.clear();
        }
        for (Answer answer : answers) {
            answer.cancelled();
        }
    }

    /** The account signed in on this device, or null. */
    public static synchronized JSONObject signedInAccount() {
        return signedIn;
    }

    public static synchronized void signOut() {
        signedIn = null;
    }
}
