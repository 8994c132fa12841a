package com.wellenia.bleandroiddevelopmentkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//	SdkLicenseAuthenticator verifies the developer's SDK license with the license server:
//	it logs in, fetches the MAC addresses assigned to the license, stores their hashes
//	in the preferences and logs out again, reporting the result through the listener.
public class SdkLicenseAuthenticator {
	
	public final String tag = SdkLicenseAuthenticator.class.getSimpleName();	// Name of class for debug using
	public SharedPreferences preferences;										// SharedPreferences obj named by the native library
	public WelleniaBleSdkEventListener listener;								// Event listener obj that is implemented by user to listen for callbacks from SDK
	public ArrayList<String> macAddresses = new ArrayList<String>();			// Stores all the MAC addresses fetched
	public String licenseId;													// User's licence id
	public String sessionId;													// String obj to hold session id fetched from server
	public boolean failureNotified = false;									// Limit number of failure feedback to one through listener
	
	// Implemented in the native library (stand-in: WelleniaNative)
	public final String getPrefName() { return WelleniaNative.getPrefName(); }
	public final String getKey() { return WelleniaNative.getKey(); }
	
	public SdkLicenseAuthenticator(Context context, String licenseId) {			// Constructor, checks validity of parameter licenseId
		if (licenseId.isEmpty()) {
			Log.e("WelleniaBleSdk", "LicenseId Passed in is empty!");
		} else {
			this.licenseId = licenseId;
			preferences = context.getSharedPreferences(getPrefName(), 0);
		}
	}
	
	// Read data stream obtained from web server connection
	public final String readStream(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		if(in != null) {
			InputStreamReader inputReader=new InputStreamReader(in, Charset.forName("UTF-8"));
		    BufferedReader bufReader=new BufferedReader(inputReader);
		    String line="";
		    while((line = bufReader.readLine()) != null) sb.append(line);
		}
		return sb.toString();
	}
	
	// MD5 hex digest of the given string, null if MD5 is unavailable
	public final String md5(String s) {
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();
	        
	        // Create Hex String
	        StringBuilder hexString = new StringBuilder();
	        for (byte aMessageDigest : messageDigest)
	            hexString.append(Integer.toHexString(0xFF & aMessageDigest | 0x100).substring(1,3));
	        return hexString.toString();
	        
	    } catch (NoSuchAlgorithmException e) {
	    	Log.d(tag, "MD5 Error:" + e);
	    }
	    return null;
	}
	
	// GET request to the server, returns the response body or "" on failure
	public final String fetch(URL url) throws IOException {
		String response = "";
	    HttpURLConnection urlConnection= null;
	    InputStream in = null;
	    try {
	        urlConnection = (HttpURLConnection) url.openConnection();			// Create and open the connection
	        urlConnection.setRequestMethod("GET");
	        urlConnection.setReadTimeout(10000);								// Set next to make sure that the connection is not "idle" for long time
	        urlConnection.setConnectTimeout(15000);								// Max time limit to establish connection

	        urlConnection.connect();
	        in = urlConnection.getInputStream();
	        response = readStream(in);
	        
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        if(urlConnection != null)
	            urlConnection.disconnect();
	        if(in != null)
	            in.close();
	    }
	    return response;
	}
	
	// Starts the license verification				
	public void authenticate() {
		new LoginTask().execute();
	}

	public class LoginTask extends AsyncTask<Void, Void, Void> {
		
		public String response;
		
		@Override
		public void onPreExecute() {
			if (listener != null) listener.onGetMacAddress();
		}
		
		@Override
		public Void doInBackground(Void... voids) {
			String url = new Uri.Builder()
					.scheme("https")
					.authority("www.license-server.example")
					.appendPath("webService")
					.appendPath("developerAPI.php")
					.appendQueryParameter("sAction", "wsLogin2")
					.appendQueryParameter("sLogin", "devlogin")				// Login name as user name
					.appendQueryParameter("sPassword", md5("YOUR_PASSWORD") )	// password sent as MD5
					.build()
					.toString();
			try {
			    response = fetch(new URL(url));
			    
			} catch(IOException e) {
				if (listener != null && !failureNotified) {
					listener.onGetMacAddressFailed();
					failureNotified = true;
				}
			    e.printStackTrace();
			}
			return null;
		}
		
		@Override
		public void onPostExecute(Void param) {
			JSONObject json;
			String status = "";
			String data = "";
			try {
				json = new JSONObject( response );
				status = json.getString("status");
				data = json.getString("data");
				
			} catch (JSONException e) {
				if (listener != null && !failureNotified) {
					listener.onGetMacAddressFailed();
					failureNotified = true;
				}
				e.printStackTrace();
			}
			
			if (status.equalsIgnoreCase("success")) {
				try {
					json = new JSONObject(data);
					sessionId = json.getString("session");
					Log.d("Session id", sessionId.isEmpty() ? "empty" : "received");
					if (!sessionId.isEmpty()) {
						new MacAddressTask().execute();
					} else {
						if (listener != null && !failureNotified) {
							listener.onGetMacAddressFailed();
							failureNotified = true;
						}
					}
				} catch (JSONException e) {
					if (listener != null && !failureNotified) {
						listener.onGetMacAddressFailed();
						failureNotified = true;
					}
					e.printStackTrace();
				}
			} else {
				if (listener != null && !failureNotified) {
					listener.onGetMacAddressFailed();
					failureNotified = true;
				}
			}
		}
//        usage:getSDKMacAddress
//        input: sSession, sLicense
//        sLicense=string
//        output: macAddress
		
	}
	
	public class MacAddressTask extends AsyncTask<Void, Void, Void> {
		public String response = "";
		
		@Override
		public Void doInBackground(Void... params) {
			String url = new Uri.Builder()
					.scheme("https")
					.authority("www.license-server.example")
					.appendPath("webService")
					.appendPath("developerAPI.php")
					.appendQueryParameter("sAction", "getSDKMacAddress")
					.appendQueryParameter("sSession", sessionId)
					.appendQueryParameter("sLicense", licenseId)
					.build()
					.toString();
			
			try {
			    response = fetch(new URL(url));
			    
			} catch(IOException e) {
				if (listener != null && !failureNotified) {
					listener.onGetMacAddressFailed();
					failureNotified = true;
				}
			    e.printStackTrace();
			}
			return null;
		}
		
		@Override
		public void onPostExecute(Void param) {
			try {
				MessageDigest mDigest = MessageDigest.getInstance("SHA-256");
				String key = getKey();
				JSONObject macAddressStatus = new JSONObject(response);
				if (macAddressStatus.getString("status").equalsIgnoreCase("success")) {    // on success, store the SHA-256 of each MAC address with the key
					JSONArray macAddressArray = new JSONArray(macAddressStatus.getString("data"));
					for (int i=0; i<macAddressArray.length(); i++) {
						JSONObject object = macAddressArray.getJSONObject(i);
						byte[] result = mDigest.digest((object.getString("macAddress")+key).getBytes());
						StringBuilder sb = new StringBuilder();
						for (int j = 0; j < result.length; j++) {
							sb.append(Integer.toString((result[j] & 0xff) + 0x100, 16).substring(1));
						}
						macAddresses.add(sb.toString());
					}
					saveMacAddresses(SdkLicenseAuthenticator.this);
				} else {
					if (listener != null && !failureNotified) {
						listener.onGetMacAddressFailed();
						failureNotified = true;
					}
				}
			}catch (Exception e) {
				if (listener != null && !failureNotified) {
					listener.onGetMacAddressFailed();
					failureNotified = true;
				}
				e.printStackTrace();
			}
			new LogoutTask().execute();
		}
		
	}

	public class LogoutTask extends AsyncTask<Void, Void, Void> {
		public String response;

		@Override
		public Void doInBackground(Void... params) {
			String url = new Uri.Builder()
					.scheme("https")
					.authority("www.license-server.example")
					.appendPath("webService")
					.appendPath("developerAPI.php")
					.appendQueryParameter("sAction", "wsLogout2")
					.appendQueryParameter("sSession", sessionId)
					.build()
					.toString();

			try {
				response = fetch(new URL(url));

			} catch(IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onPostExecute(Void param) {
			try {
				JSONObject logoutStatus = new JSONObject(response);
				if (logoutStatus.getString("status").equalsIgnoreCase("success")) {    // report success unless a failure was already reported
					if (listener != null && !failureNotified) listener.onGetMacAddressSuccess();
				} else {
					if (listener != null && !failureNotified) {
						listener.onGetMacAddressFailed();
						failureNotified = true;
					}
				}
			}catch (JSONException e) {
				if (listener != null && !failureNotified) {
					listener.onGetMacAddressFailed();
					failureNotified = true;
				}
				e.printStackTrace();
			}
		}
	}
																									
	public static void saveMacAddresses(SdkLicenseAuthenticator authenticator) {
		int size = authenticator.macAddresses.size();
		SharedPreferences.Editor prefsEditor = authenticator.preferences.edit();
 		prefsEditor.putInt("mac_size", size);
        for (int i=0; i<size; i++)
        {
            prefsEditor.remove("address_no_" + i);
            prefsEditor.putString("address_no_" + i, authenticator.macAddresses.get(i));
        }
        prefsEditor.apply();
	}
}
