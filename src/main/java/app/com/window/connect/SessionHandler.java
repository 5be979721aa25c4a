/*
 * Keeps session values (login flag, username, token, validity, a "first" value and a server list)
 * in one private SharedPreferences file. One editor is created in the constructor and shared by
 * every setter. Each setter commits synchronously, so the value is on disk before the call
 * returns. Getters read the same file and return "" or false for keys that were never written.
 */
package app.com.window.connect;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionHandler {

    private static final String PREF_NAME = "UserSession";
    private static final String KEY_IS_LOGGEDIN = "isLoggedIn";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_First="first";

    private static final String KEY_TOKEN = "token";

    private static final String KEY_SERVER_LIST = "Serever_list";
    private static final String KEY_EMPTY = "";
    private static final String KEY_VALIDITY="validity";

    private SharedPreferences mPreferences;
    /**
     * Every setter writes through this one editor, so a commit also saves any puts still pending
     * from another setter.
     */
    private SharedPreferences.Editor mEditor;
    private Context mContext;

    public SessionHandler( Context mContext) {
        this.mContext = mContext;
        mPreferences = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        mEditor = mPreferences.edit();
    }

    public void loginUser(String username, String password) {

        mEditor.commit();
    }

    public void logoutUser() {
        // Clearing wipes every key in the file, the server list included, so afterwards isLoggedIn
        // is false and each string getter returns "".
        mEditor.clear();
        mEditor.commit();
    }

    public void setLogin(boolean isLoggedIn) {
        mEditor.putBoolean(KEY_IS_LOGGEDIN, isLoggedIn);
        mEditor.commit();
    }
    public String getKEY_First ()
    {
        // Re-fetching by the same name and mode returns the same preferences file the constructor
        // opened.
        mPreferences = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return mPreferences.getString(KEY_First,"");
    }

    public void setKEY_First(String first)
    {
        mEditor.putString(KEY_First, first);
        mEditor.commit();
    }
    public void setKeyUsername(String username) {
        mEditor.putString(KEY_USERNAME, username);
        mEditor.commit();
    }
    public String getKeyUsername() {
        return mPreferences.getString(KEY_USERNAME, "");
    }

    public void setKeyToken(String token) {
        mEditor.putString(KEY_TOKEN, token);
        mEditor.commit();
    }
    public String getKeyValidity()
    {
        return mPreferences.getString(KEY_VALIDITY, "");
    }
    public void setKeyValidity(String validity)
    {
        mEditor.putString(KEY_VALIDITY, validity);
        mEditor.commit();
    }

    public String getKeyToken() {
        return mPreferences.getString(KEY_TOKEN, "");
    }

    public boolean isLoggedIn() {
        return mPreferences.getBoolean(KEY_IS_LOGGEDIN, false);
    }

    /**
     * String.valueOf turns null into the text "null", which getServerList then returns instead of
     * the empty default.
     */
    public void setServerList(String serverList) {
        mEditor.putString(KEY_SERVER_LIST, String.valueOf(serverList));
        mEditor.commit();
    }

    /**
     * KEY_EMPTY is the fallback when setServerList was never called or after logoutUser cleared
     * the file.
     */
    public String getServerList() {
        return mPreferences.getString(KEY_SERVER_LIST, KEY_EMPTY);
    }
}
