/*
 * Runs the VPN sign-in screen: a secret key typed by the user is sent to the portal, and the
 * returned username, token and server list go into the SessionHandler. Login then flows loginUser
 * → login_request → vpn_connect → handleNewVPNEntry → editVPN → start_existing_vpn → startVPN,
 * which makes a profile from the first server and launches the permission activity. VPNConnector
 * callbacks feed updateUI, which records the connection state in mConnectionState. The two button
 * handlers and Validity_check read that field to decide whether to stop the VPN. Validity_check
 * asks the portal for the days left and stores the result in the session, and onCreate reads it on
 * a later start to lock the login button.
 */
package app.com.window.connect;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.openconnect.api.GrantPermissionsActivity;
import app.openconnect.core.OpenVpnService;
import app.openconnect.core.ProfileManager;
import app.openconnect.core.VPNConnector;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity {
    /**
     * Hold the name and ip of the last server entry parsed by handleNewVPNEntry.
     */
    public String server_ip;
    public String  server_name;
    public String valid;
    EditText username_log;
    Button log, log_out, con;
    SharedPreferences sp;
    /**
     * Parallel to list_ip: the same index gives one server's name and address.
     */
    ArrayList<String> list_name = new ArrayList<>();
    ArrayList<String> list_ip = new ArrayList<>();
    private ProgressDialog pDialog;
    private SessionHandler session;
    private String username,device_mac_id,device_name;


    private VPNConnector mConn;
    String valid_key_check;
    TextView status,valid_status;
private ProgressBar pgsBar;

    private OpenVpnService op;
    private String mUUID;
    // 6 = not connected
    private int mConnectionState = 6;
    private static final String KEY_EMPTY = "";
    /**
     * Read from the "portal.url" system property, or the built-in default when that property is
     * unset; both portal calls build their URLs on it.
     */
    private static final String PORTAL_URL = System.getProperty("portal.url", "https://api.vpn-portal.example");

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        session = new SessionHandler(getApplicationContext());
        sp = getSharedPreferences("Details", MODE_PRIVATE);

        getActionBar().setDisplayShowHomeEnabled(true);
        getActionBar().setDisplayUseLogoEnabled(true);
        getActionBar().setLogo(R.drawable.logo);
        final InputMethodManager imm = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
        String  key_token  = session.getKeyToken();

        log = findViewById(R.id.Log);
         pgsBar = findViewById(R.id.pBar);
        status = findViewById(R.id.status);
        valid_status= findViewById(R.id.validity);
        log_out = findViewById(R.id.logout);
        username_log = findViewById(R.id.username);

        device_name = getPhoneDeviceName();
        device_mac_id = getMacAddr();

        // A stored token means a user is already signed in, so the key field is hidden and the
        // expiry check runs; otherwise the keyboard is forced open for typing the key.
        if(key_token.length()>0){
            log_out.setVisibility(Button.VISIBLE);
            Validity_check();
            valid_status.setVisibility(TextView.INVISIBLE);
            status.setVisibility(TextView.VISIBLE);
            username_log.setVisibility(TextView.INVISIBLE);
        }
        else{
            log_out.setVisibility(Button.INVISIBLE);
            status.setVisibility(TextView.INVISIBLE);
            valid_status.setVisibility(TextView.INVISIBLE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
        valid_key_check =  session.getKeyValidity();
        // Runs after the layout choice, so a stored "expired" result from an earlier
        // Validity_check disables login even when a token is present.
        if( valid_key_check.length()>0){
            if("expired".equals(valid_key_check)) {
                log.setEnabled(false);
                Toast.makeText(Login.this, "Validity expired", Toast.LENGTH_SHORT).show();


            }
        }



        log_out.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Collection<VpnProfile> profiles = ProfileManager.getProfiles();
                // Stops the tunnel only when updateUI last reported state 5, shown on screen as
                // connected.
                if(mConnectionState==5){

                    mConn.service.stopVPN();


                }

                // Replaces the connector so its onUpdate keeps driving updateUI after logout.
                mConn = new VPNConnector(getApplication(), false) {
                    @Override
                    public void onUpdate(OpenVpnService service) {
                        updateUI(service);
                    }
                };




                if(!profiles.isEmpty()) {
                    ArrayList<VpnProfile> profileList = new ArrayList<>(profiles);


                    // Each removeProfile call also clears the stored server list, so a later
                    // connect needs a fresh login.
                    for(int i=0;i<profileList.size();i++){

                        removeProfile(profileList.get(i));

                    }


                    }
                session.logoutUser();

                username_log.setVisibility(EditText.VISIBLE);
                valid_status.setVisibility(TextView.INVISIBLE);
                username_log.setText("");
                   }

        });

        log.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String key_token = session.getKeyToken();
                // With a token the button toggles: a connected VPN is stopped, otherwise the first
                // saved profile is started.
                if (key_token.length() >0) {
                    if (mConnectionState == 5) {
                        mConn.service.stopVPN();
                        valid_status.setVisibility(TextView.INVISIBLE);
                        status.setText("Disconnecting...");


                    } else{
                        start_existing_vpn();}

                }
                else{
                imm.hideSoftInputFromWindow(username_log.getWindowToken(),0);
              // validateInputs checks this lowercased, trimmed copy, while loginUser reads the
              // field again trimmed but not lowercased.
              username =  username_log.getText().toString().toLowerCase().trim();
 if(validateInputs()) {
     // Clears any earlier session before the new login request stores fresh values.
     session.logoutUser();

     loginUser();
 }

          }
            }
            });

    }

    @Override
    public void onResume(){
        super.onResume();
        System.out.println("appresumeee");
        // Refreshes the remaining-days text on each return to the screen; on a start with a token
        // this is the second check after the one in onCreate.
        Validity_check();

    }
    private void loginUser() {
        final String secretKey = username_log.getText().toString().trim();

        if (TextUtils.isEmpty(secretKey)) {
            Toast.makeText(getApplicationContext(),"Please enter the secret key", Toast.LENGTH_SHORT).show();
        } else {
            // The request is asynchronous. With Volley's usual main-thread delivery, its response
            // runs only after this handler returns. The profile deletion below (which clears the
            // server list) therefore finishes before onResponse stores the new list.
            login_request(secretKey);


            Collection<VpnProfile> profiles = ProfileManager.getProfiles();

            if(profiles.isEmpty()){
                System.out.println("no files");
            }
            else{
                ArrayList<VpnProfile> profileList = new ArrayList<>(profiles);
                for(int i=0;i<profileList.size();i++){


                    removeProfile(profileList.get(i));

                }
            }

        }


    }
    protected void removeProfile(VpnProfile profile){

        // Clears the stored server list each time, not just once per batch of deletions.
        session.setServerList(null);
        mUUID = profile.getUUID().toString();

        ProfileManager.delete(mUUID);

    }
    private boolean validateInputs() {
        if (KEY_EMPTY.equals(username)) {
            Toast.makeText(getApplicationContext(),"Please enter the secret key", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
    private void login_request(String secret_key) {
        // The device id is the wlan0 MAC from getMacAddr, and is empty when none could be read.
        String user_url = PORTAL_URL + "/user_api/vpn_login/?username="+Uri.encode(secret_key)+"&device_id="+device_mac_id ;
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, user_url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String success = response.getString("success");
                    if ("true".equals(success)) {
                        String  user_name = response.getString("username");
                       String token = response.getString("token");
                        ArrayList<String> list = new ArrayList<String>();
                        JSONArray jArray = response.getJSONArray("server_list");

                        if (jArray != null) {
                            for (int i=0;i<jArray.length();i++){
                                list.add(jArray.getString(i));
                            }
                            Gson gson = new Gson();
                            String json = gson.toJson(list);

                            session.setServerList(json);
                        }
                        session.setKeyUsername(user_name);
                        session.setKeyToken(token);


                       // Runs only after the server list, username and token are stored, since the
                       // profile and the expiry check read them from the session.
                       vpn_connect();


                    } else {

                        String reason = response.getString("reason");
username_log.setVisibility(TextView.VISIBLE);
                        Toast.makeText(getApplicationContext(), reason, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failures only log and show a toast; no session value changes.
                Log.d("debugg", String.valueOf(error));
                Toast.makeText(getApplicationContext(), String.valueOf(error), Toast.LENGTH_SHORT).show();


            }
        });

        // Singleton pattern to handle Volley request

        Requester.getInstance(this).addToRequestQueue(jsonRequest);

    }
    public void vpn_connect(){
        // Builds and starts the profile, then refreshes the expiry text and switches to the
        // signed-in layout.
        handleNewVPNEntry();
        Validity_check();
        status.setVisibility(TextView.VISIBLE);
        username_log.setVisibility(TextView.INVISIBLE);
        valid_status.setVisibility(TextView.VISIBLE);
        log_out.setVisibility(Button.VISIBLE);
    }



    /**
     * Entries that fail to parse are skipped. list_name and list_ip are refilled from the stored
     * list, so index 0 is its first server; with no server, no profile is made.
     */
    private void handleNewVPNEntry() {
        final Gson gson = new Gson();
        list_name.clear();
        list_ip.clear();
        String serverListJson = session.getServerList();
        if(serverListJson.isEmpty()){
            Toast.makeText(getApplication(), "There is something error", Toast.LENGTH_LONG).show();
            return;
        }
        else{
            // Each list item is parsed again as a JSON object; an item lacking "name" or "ip" is
            // skipped without stopping the loop.
            List<String> list = gson.fromJson(serverListJson, new TypeToken<List<String>>(){}.getType());
            for (String s : list) {
                try {
                    JSONObject obj = new JSONObject(s);
                    server_name = obj.getString("name");
                    server_ip = obj.getString("ip");

                    list_name.add(server_name);
                    list_ip.add(server_ip);

                } catch (JSONException e) {
                    e.printStackTrace();
                }}}
        if(list_name.isEmpty()){
            Toast.makeText(getApplication(), "There is something error", Toast.LENGTH_LONG).show();
            return;
        }
        String  name = list_name.get(0);
        // Only the first parsed server becomes a profile; the other entries stay in the lists
        // unused here.
        VpnProfile profile = ProfileManager.create(list_ip.get(0),name);
        editVPN(profile);

    }
    private void  editVPN(VpnProfile profile) {
        String packagename = getApplicationContext().getPackageName();

        // Extras are keyed with the package name as prefix, e.g. "<package>.profileUUID".
        startActivity(new Intent(getApplication(), ConnectionEditorActivity.class)
                .putExtra(packagename + ".profileUUID", profile.getUUID().toString())
                .putExtra(packagename + ".profileName", profile.getName()));
       // startActivity returns at once, so the connect attempt starts while the editor is still
       // opening.
       start_existing_vpn();
    }


    private void startVPN(VpnProfile profile) {


            Validity_check();
            Intent intent = new Intent(getApplication(), GrantPermissionsActivity.class);
            // The permission activity receives the profile by UUID under the package-prefixed
            // ".UUID" key.
            intent.putExtra(getApplicationContext().getPackageName() + ".UUID",
                    profile.getUUID().toString());
            intent.setAction(Intent.ACTION_MAIN);
            startActivity(intent);
            OpenVpnService openVpn = new OpenVpnService();
            // The local status holds the state number, which is why the TextView is reached as
            // this.status below.
            int status = openVpn.getConnectionState();

            if (status == 5){
                 this.status.setText("Connected");

            }

        }

    ArrayList<VpnProfile> existingProfiles = new ArrayList<>();
    public void start_existing_vpn(){
        valid_status.setVisibility(TextView.VISIBLE);
        Collection<VpnProfile> profiles = ProfileManager.getProfiles();

        if(profiles.isEmpty()){
            Log.d("no files", "debugg");

        }else{
            // Refilled on each call; only index 0 is used.
            existingProfiles = new ArrayList<>(profiles);

            OpenVpnService openVpn = new OpenVpnService();
            int status = openVpn.getConnectionState();

            // State 6 (not connected) starts the first profile; any other state is treated as
            // active and stopped.
            if (status ==6){
                VpnProfile  vpnProfile = existingProfiles.get(0);

                startVPN(vpnProfile);
            }else{
                mConn.service.stopVPN();


            }

            // The connector is created after the start or stop call, so a stop in this call goes
            // through the connector made earlier.
            mConn = new VPNConnector(getApplication(), false) {
                @Override
                public void onUpdate(OpenVpnService service) {
                    updateUI(service);
                }
            };
        }
    }
    private void updateUI(OpenVpnService service) {
        final int lastKnownState = service.getConnectionState();
            // Called on every service update, before the state text is set.
            service.startActiveDialog(Login.this);

            if (lastKnownState == 5) {
                status.setText(getString(R.string.state_connected_to, service.profile.getName()));
                log.setText("Disconnect");

            } else if (lastKnownState == 4) status.setText("Connecting..");
            else if (lastKnownState == 1) status.setText("Authenticating..");
            else if (lastKnownState == 6) {status.setText(" ");
                log.setText("Connect");}
            else {status.setText(" ");
            log.setText("Connect");

            }
            // Recorded last, so the click handlers and Validity_check see the state of the latest
            // update.
            mConnectionState = lastKnownState;
    }


    private void Validity_check() {

        String user_name = session.getKeyUsername();
       Log.d("debugg", "expiry check");

        // Uses the username stored by the last successful login.
        String user_url = PORTAL_URL + "/user_api/expiry_check/?username="+Uri.encode(user_name);
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, user_url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {


                try {
                    String valid_key;
                    String success = response.getString("success");
                    if ("true".equals(success)) {
                        valid = response.getString("remining");
                        // A value of 1 gets the singular "Day"; any other number gets the plural
                        // text with that number bold and black.
                        if(Integer.valueOf(valid) == 1){


                        valid_status.setText( valid+" Day remaining to expire");
                            valid_key =valid+" Day remaining to expire";
                    }else{
                            SpannableString spanRemaining = new SpannableString(valid+" Days remaining to expire");
                            // The span covers only the digits: for "12" it spans indexes 0 to 2 of
                            // "12 Days remaining to expire".
                            spanRemaining.setSpan(new ForegroundColorSpan(Color.BLACK), 0, valid.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spanRemaining.setSpan(new StyleSpan(Typeface.BOLD), 0, valid.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            valid_status.setText( spanRemaining);
                            valid_key =valid+" Days remaining to expire";
                        }
                    } else {

                        String reason = response.getString("reason");

                        valid_status.setText( reason);
                        // A refused check stores "expired", which disables the login button at the
                        // next onCreate, and it stops the VPN now if it is connected.
                        valid_key = "expired";
                        if(mConnectionState==5){
                            mConn.service.stopVPN();
                        }

                    }
                    // Stored only when the reply parses; on a JSON or network error the previous
                    // validity value stays.
                    session.setKeyValidity(valid_key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("debugg", String.valueOf(error));
                Toast.makeText(getApplication(), String.valueOf(error), Toast.LENGTH_SHORT).show();


            }
        });

        // Singleton pattern to handle Volley request

        Requester.getInstance(getApplicationContext()).addToRequestQueue(jsonRequest);

    }

    public String getPhoneDeviceName() {
        String deviceName = null;
        BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();

        if (myDevice != null) {
            // Uses the Bluetooth adapter name first when the device has an adapter.
            deviceName = myDevice.getName();
        }
        if (TextUtils.isEmpty(deviceName)) {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // Avoids repeating the maker: manufacturer "Acme" with model "Acme X1" gives "Acme
            // X1", and with model "X1" also gives "Acme X1". The prefix test is case-sensitive.
            if (model.startsWith(manufacturer)) {
                deviceName = model;
            } else {
                deviceName = manufacturer + " " + model;
            }
        }
        return deviceName;
    }

    public static String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Only the interface named wlan0 (any case) is read; with no such interface the
                // loop ends and "" is returned.
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder mac = new StringBuilder();
                for (byte b : macBytes) {
                    // Masking with 0xFF turns a negative byte into 0 to 255, so byte -1 gives
                    // "ff", and a one-digit result such as "a" is padded to "0a".
                    String hex=Integer.toHexString(b & 0xFF);
                    if(hex.length()==1)
                        hex = "0".concat(hex);
                    mac.append(hex.concat(":"));
                }

                if (mac.length() > 0) {
                    // Drops the colon added after the last byte, so bytes 0x0A,0xFF give "0a:ff".
                    mac.deleteCharAt(mac.length() - 1);
                }
                return mac.toString();
            }
        } catch (Exception ex) {
        }
        // Also reached when reading the interfaces throws, since the catch block is empty.
        return "";
    }

}
