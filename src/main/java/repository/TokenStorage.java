package repository;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.solrovia.garrabex.dto.Token;

/**
 * Keeps the access token as JSON under "Authtoken", where PhilipsSdk reads it back.
 */
public class TokenStorage {
    public final SharedPreferences preferences;

    public TokenStorage(Context context) {
        preferences = context.getSharedPreferences("com.solrovia.garrabex.philips_token", Context.MODE_PRIVATE);
    }

    public void save(Token token) {
        preferences.edit().putString("Authtoken", new Gson().toJson(token)).apply();
    }
}
