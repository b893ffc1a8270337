package stubs.tunein;

import com.google.gson.JsonObject;

import java.io.IOException;

import stubs.catalog.JsonHttpServer;

/**
 * Stand-in for the TuneIn sign-in page (tunein.com/authorize), on 127.0.0.1, answering from
 * stubs/tunein/catalog.json. GET /authorize answers the form's fields (the request's query);
 * POST /authorize with the catalog's account redirects (302) to the request's redirect_uri with the
 * catalog's authorisation code and the request's state; any other account gets 401. Point the app
 * at it with the system property "garrabex.tunein.login_url".
 */
public class TuneInSignInServer extends JsonHttpServer {

    public TuneInSignInServer() throws IOException {
        super("/", "stubs/tunein/catalog.json");
    }

    @Override
    protected Response handle(Request request) {
        if (!request.path.equals("authorize/")) {
            return error(404, "No page " + request.path);
        }
        if (!"POST".equals(request.method)) {
            JsonObject form = new JsonObject();
            request.params.forEach(form::addProperty);
            return ok(form);
        }
        if (!catalog.get("username").getAsString().equals(request.params.get("username"))
                || !catalog.get("password").getAsString().equals(request.params.get("password"))) {
            return error(401, "Wrong username or password");
        }
        return new Response(302, null, request.params.get("redirect_uri") + "?code="
                + catalog.get("authCode").getAsString() + "&state=" + request.params.get("state"));
    }
}
