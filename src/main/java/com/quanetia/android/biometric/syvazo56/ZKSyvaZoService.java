/*
 * Exposes a static, status-code face recognition API in which each call writes its results into
 * arrays the caller supplies and returns an int code, handing the real work to the single
 * FaceEngine held in sSyvaZo. init must succeed first. It checks chip or license authorization,
 * applies a license taken from system properties when needed, picks the engine type from the
 * strict-mode property and initializes it, and can switch Wi-Fi on for the duration. Settings
 * travel as JVM system properties named "ZKSyvaZo.0." plus a parameter code: setParameter writes
 * them, init and the detect methods read them, and terminate clears most of them. Failure text is
 * stored under key 0 of sLastErrorMsg, and getLastError hands it out once.
 */
package com.quanetia.android.biometric.syvazo56;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Base64;

import common.PrefsUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Has only static members, so every caller in the process shares one engine, one set of settings
 * properties and one error map.
 */
public class ZKSyvaZoService {

	/**
	 * Parameter codes for setParameter/getParameter. Each one is stored as the system property
	 * "ZKSyvaZo.0." plus the code, and other methods read those literal names back.
	 */
	public static final int ZKLIVEFACE_PARAMETER_GLOBAL_LICENSE_FILENAME = 1011;
	/**
	 * Codes 1011 and 1012 hold the license as a file path or as Base64 text; authorize and
	 * applyLicense read them, and terminate does not clear them.
	 */
	public static final int ZKLIVEFACE_PARAMETER_GLOBAL_LICENSE_DATA = 1012;
	/**
	 * setParameter never stores this code. It forwards the value to setRecognitionConfidence,
	 * which returns ERR_UNSUPPORT, while getParameter still reads the property "ZKSyvaZo.0.1009".
	 */
	public static final int ZKLIVEFACE_PARAMETER_SET_THRESHOLD_IFCAE_VERIFY = 1009;

	public static final int ZKLIVEFACE_PARAMETER_SET_MAXFACES = 1008;
	/**
	 * Minimum eye distance. detectFaces, detectFacesFromNV21 and detectFacesFromBitmap2 read it
	 * and double it before passing it to the engine.
	 */
	public static final int ZKLIVEFACE_PARAMETER_SET_MIN_EYE_DIST = 1005;
	/**
	 * Parsed as a boolean by init only when the engine is created. "true" selects
	 * SynchronizedFaceEngine and anything else selects StandardFaceEngine.
	 */
	public static final int ZKLIVEFACE_PARAMETER_STRICT_MODE_ENABLED = 2010;
	public static final int ZKLIVEFACE_PARAMETER_SET_DETECT_OPTION = 2001;
	public static final int ZKLIVEFACE_PARAMETER_SET_DETECT_ACCURACY = 2002;
	public static final int ZKLIVEFACE_PARAMETER_SET_DETECT_DISTANCE_TYPE = 2003;

	public static final int ZKLIVEFACE_PARAMETER_MAX_FACE_ENABLED = 2012;

	/**
	 * When this reads "true", openWifiIfNeeded switches Wi-Fi on around licensing and engine
	 * initialization.
	 */
	public static final int ZKLIVEFACE_PARAMETER_TRY_TO_TURN_ON_WIFI_IF_NEEDED = 2011;


    /**
     * Feature IDs for getFaceICaoFeature, passed to the engine's getFaceAttribute without a range
     * check here.
     */
    public static final int ZKFACE_ICAO_FEATURE_ID_AGE = 0;
    public static final int ZKFACE_ICAO_FEATURE_ID_GENDER = 1;
    public static final int ZKFACE_ICAO_FEATURE_QUALITY = 2;
    public static final int ZKFACE_ICAO_FEATURE_ANGLE = 3;
    public static final int ZKFACE_ICAO_FEATURE_GLASSES = 4;
    public static final int ZKFACE_ICAO_FEATURE_MASK = 5;
    public static final int ZKFACE_ICAO_FEATURE_HAT = 6;
    public static final int ZKFACE_ICAO_FEATURE_BEARD = 7;
    public static final int ZKFACE_ICAO_FEATURE_HAIR = 8;
    public static final int ZKFACE_ICAO_FEATURE_SKIN_COLOR = 9;
    public static final int ZKFACE_ICAO_FEATURE_SMILE = 10;



	/* Errors Code*/
	public static final int ERR_AUTH_NOT_LICENSE =  (-7); 
	/**
	 * Negative codes below -1 come from the license steps. init returns authorize's code
	 * unchanged, and setLastError has text for every negative code in this class except -18, -19
	 * and -20.
	 */
	public static final int ERR_AUTH_FAIL =  (-10);
	public static final int ERR_AUTH_FILE_OPEN =   (-16);  /* open file fail */
	public static final int ERR_AUTH_GET_CONTEXT_FAIL =  (-5);    /* get context fail */
	public static final int ERR_AUTH_INIT_FAIL =  (-4);    /* init module fail */
	public static final int ERR_AUTH_INCOMPLETE = (-15); /* license is incomplete */
	public static final int ERR_AUTH_INVALID_PARAM = (-17);  /* invalid parameter */
	public static final int ERR_AUTH_CHECK_LICENSE_FAIL = -13;
	public static final int ERR_AUTH_CONNECT_FAIL = -11;
	public static final int ERR_AUTH_INIT_CURL_FAIL = -9;
	public static final int ERR_AUTH_INVALID_LICENSE = -12;
	public static final int ERR_AUTH_MEMORY_NOT_ENOUGH = -3;
	public static final int ERR_AUTH_PARSE_LICENSE_FAIL = -14;
	public static final int ERR_AUTH_READ_HWID_FAIL = -2;
	public static final int ERR_AUTH_WRITE_LICENSE_FAIL = -6;
	public static final int ERR_AUTH_WRONG_DEVICE = -8;

	public static final int ERROR_AUTH_READFILE_FAIL = -19;    /* read the file fails */
	public static final int ERROR_AUTH_CREATEFILE_FAIL = -20;  /* create the file fails */
	public static final int ERROR_AUTH_MKDIR_FAIL = -18;       /* Creation directory fails */

	/**
	 * Zero is success. Positive codes are returned by the API methods themselves for buffer,
	 * handle, face, template and database failures.
	 */
	public static final int ERR_OPERATE_FAIL = -1;
	public static final int ERR_OK = 0;
	public static final int ERR_OVER_MEMORY = 1;
	public static final int ERR_PARAM_GENERIC = 2;
	public static final int ERR_MALLOC_FAIL = 3;
	public static final int ERR_INVALID_HANDLE = 4;
	public static final int ERR_INVALID_PARAMCODE = 5;
	public static final int ERR_EYEDISTANCE = 6;
	public static final int ERR_FACEINDEX = 7;
	public static final int ERR_VERFY_SCORE_LOW = 8;
	public static final int ERR_OVER_MAX_TEMPALATE_LEN = 9;
	public static final int ERR_UNSUPPORT = 10;
	public static final int ERR_OTHER = 11;
	public static final int ERR_INVALID_FACEID = 12;
	public static final int ERR_IDENTIFY_FAIL = 13;
	public static final int ERR_PARAM_COLOR_SPACE_TYPE = 15;
	public static final int ERR_OVER_FACEIDCAPACITY = 16;
	public static final int ERR_OVER_MAX_THUMBNAIL_LEN = 17;
	public static final int ERR_INVALID_CROP = 18;
	public static final int ERR_TEMPLATE_LEN = 26;
	public static final int ERR_DBBUFFER_FULL = 27;
	public static final int ERR_OTHER_GENERIC = 28;
	public static final int ERR_INVALID_DBADDFACEID = 29;
	public static final int ERR_INVALID_MEMORY = 30;
	public static final int ERR_OVER_MAX_FACEID = 31;
	public static final int ERR_INVALID_GROUP_NAME = 32;
	public static final int ERR_EXTRACT_TEMPLATE = 33;
	public static final int ERR_NO_FACE_DETECTED = 34;
	public static final int ERR_VERIFY_FAIL = 35;
	
	
	/**
	 * Null before init and after terminate. Most methods test it first and return
	 * ERR_INVALID_HANDLE when it is null.
	 */
	public static FaceEngine sSyvaZo;
	
	/**
	 * Every writer in this class uses key 0. getLastError removes an entry once it has been read,
	 * and terminate removes the entry for the key it is given.
	 */
	public static HashMap<Long, String> sLastErrorMsg = new HashMap<Long, String>();


	/**
	 * Passes a null context, so the two-argument init fetches one from
	 * LicenseUtil.getCurrentContext.
	 */
	public static int   init(long[] tempContext) {
		return init(null, tempContext);
	}

	/**
	 * Steps, in order: check the output slot, check authorization, resolve a context, create the
	 * engine once, initialize it with Wi-Fi possibly switched on, then hand out a handle. On every
	 * failure except a full tempContext or a missing context, text is left under key 0 for
	 * getLastError.
	 */
	public static int   init(Context context, long[] tempContext) {
		// Runs before any license or engine work, so too small a tempContext costs nothing and
		// changes no state.
		if (!LicenseUtil.hasEnoughLongs(tempContext, 1)) {
			return ERR_OVER_MEMORY;
		}
		// A passing chip check skips the license path entirely. Otherwise a missing license is
		// applied from the 1011 or 1012 properties.
		if (getChipAuthStatus() == false)
		{
			if (isAuthorized() == false)
			{
				// The authorize code is returned to the caller as it is, and setLastError records
				// text for it when that code has a mapping.
				int ret = authorize();
				if (ret != ERR_OK)
				{
					setLastError(ret);
					return ret;
				}
				else if (isAuthorized() == false)
				{
					// authorize reported ERR_OK, but the second isAuthorized check still fails, so
					// initialization stops here.
					sLastErrorMsg.put(0L, "Failed to initialize the algorithm(Unauthorized)");
					return ERR_OTHER;	
				}
			}
		}
		if (context == null) {
			context = LicenseUtil.getCurrentContext();
		}
		if (context == null) {
			sLastErrorMsg.put(0L, "Failed to get application context");
			return ERR_OTHER;
		}
		// The engine type is chosen only at first creation. Changing the 2010 property later has
		// no effect until terminate has set sSyvaZo back to null.
		if (sSyvaZo == null) {
			if (Boolean.parseBoolean(System.getProperty("ZKSyvaZo.0.2010", String.valueOf(false)))) {
				sSyvaZo = new SynchronizedFaceEngine();
			} else {
				sSyvaZo = new StandardFaceEngine();
			}
		}
		// openWifiIfNeeded returns true only when it switched Wi-Fi on itself. Only in that case
		// is Wi-Fi switched off again after the engine's init, whatever that init returned.
		boolean hasConnectedToNetwork = openWifiIfNeeded(context);
		int errorCode = sSyvaZo.init(context);
		if (hasConnectedToNetwork) {
			WifiUtils.setWifiEnabledAndWait(context, false);
		}
		if (errorCode == 0) {
			// The handle is a fresh random positive long. This class keeps no record of it.
			tempContext[0] = LicenseUtil.randomPositiveLong();
			return ERR_OK;
		}
		// Releases the half-initialized engine and clears the settings properties, so the next
		// init starts from scratch. The error text is written afterwards under key 0, which
		// terminate's removal of key Long.MIN_VALUE does not touch.
		terminate(Long.MIN_VALUE);
		sLastErrorMsg.put(0L, "Failed to initialize the algorithm(" + errorCode + ")");
		return ERR_OTHER;
	}
  
	/**
	 * Clears the settings properties 1005, 1008, 1009, 2001 through 2003 and 2010 through 2012,
	 * drops the error text under the FaceContext key, releases the engine and asks for garbage
	 * collection and finalization. The license properties 1011 and 1012 survive for the next init.
	 */
	public static int   terminate(long FaceContext) {
		if (sSyvaZo == null) {
			return ERR_INVALID_HANDLE;
		}
		System.clearProperty("ZKSyvaZo.0.1005");
		System.clearProperty("ZKSyvaZo.0.1008");
		System.clearProperty("ZKSyvaZo.0.1009");
		System.clearProperty("ZKSyvaZo.0.2001");
		System.clearProperty("ZKSyvaZo.0.2002");
		System.clearProperty("ZKSyvaZo.0.2003");
		System.clearProperty("ZKSyvaZo.0.2010");
		System.clearProperty("ZKSyvaZo.0.2011");
		System.clearProperty("ZKSyvaZo.0.2012");
		sLastErrorMsg.remove((Long.valueOf(FaceContext)));
		// Setting sSyvaZo to null makes every later call return ERR_INVALID_HANDLE and lets the
		// next init build a new engine.
		if (sSyvaZo != null) {
			sSyvaZo.release();
			sSyvaZo = null;
		}
		try {
			Runtime.getRuntime().gc();
			System.runFinalization();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ERR_OK;
	}
  
	/**
	 * Returns -1 when no text is stored under the FaceContext key. Because this class stores
	 * messages under key 0, callers pass 0 to read them. The text is copied as bytes with no
	 * terminator, and it is removed only after both buffers pass their checks, so a call that
	 * fails for lack of space can be retried.
	 */
	public static int   getLastError(long FaceContext,byte[] LastAppError,int[] nLength) {
		if (sLastErrorMsg.get((Long.valueOf(FaceContext))) == null) {
			return -1;
		}
		byte[] bytes = LicenseUtil.toBytes(sLastErrorMsg.get((Long.valueOf(FaceContext))));
		int length = bytes.length;
		if (!LicenseUtil.hasEnoughBytes(LastAppError, length)) {
			return ERR_OVER_MEMORY;
		}
		if (!LicenseUtil.hasEnoughInts(nLength, 1)) {
			return ERR_OVER_MEMORY;
		}
		System.arraycopy(bytes, 0, LastAppError, 0, length);
		nLength[0] = length;
		sLastErrorMsg.remove((Long.valueOf(FaceContext)));
		return ERR_OK;
	}
	/**
	 * FaceContext is passed to the engine as a face handle, such as one from getFaceContext. The
	 * engine reports an unknown handle with IllegalArgumentException, which is mapped to
	 * ERR_INVALID_FACEID.
	 */
	public static int   getLiveness(long FaceContext,int[] liveness) {
		if (sSyvaZo == null) {
			return ERR_INVALID_HANDLE;
		}
		if (!LicenseUtil.hasEnoughInts(liveness, 1)) {
			return ERR_OVER_MEMORY;
		}
		try {
			liveness[0] = sSyvaZo.getLiveness(FaceContext);
		} catch (IllegalArgumentException e) {
			return ERR_INVALID_FACEID;
		}
		return ERR_OK;
	}	
	/**
	 * An IllegalArgumentException from the chip check is turned into false plus "Operate failed"
	 * text, so init falls back to the license path instead of throwing.
	 */
	public static boolean getChipAuthStatus() {
		try {
			return LicenseUtil.isChipAuthorized();
		} catch (IllegalArgumentException e) {
			setLastError(ERR_OPERATE_FAIL);
			return false;
		}
	}
  
	/**
	 * The frame is passed to the engine's detectEncoded. Whatever count the engine returns, zero
	 * included, is written to FaceCount with ERR_OK.
	 */
	public static int   detectFaces(long FaceContext, byte[] data, int nFrameWidth, int nFrameHeight, int[] FaceCount) {
		if (sSyvaZo == null) {
			return ERR_INVALID_HANDLE;
		}
		if (!LicenseUtil.hasEnoughInts(FaceCount, 1)) {
			return ERR_PARAM_GENERIC;
		}
		// The default is 100. A stored value is doubled, so "40" becomes 80. An empty or absent
		// property keeps 100, and text that is not a number returns ERR_EYEDISTANCE before
		// detection runs.
		int minEyesDistance = 100;
		String minEyesDistanceStr = System.getProperty("ZKSyvaZo.0.1005");
		if (!TextUtils.isEmpty(minEyesDistanceStr)) {
			try {
				minEyesDistance = Integer.parseInt(minEyesDistanceStr) * 2;
			} catch (NumberFormatException e) {
				return ERR_EYEDISTANCE;
			}
		}
		FaceCount[0] = sSyvaZo.detectEncoded(data, nFrameWidth, nFrameHeight, minEyesDistance);
		return ERR_OK;
	}

	/**
	 * Same checks and eye-distance rule as detectFaces, but the frame goes to the engine's
	 * detectRaw.
	 */
	public static int   detectFacesFromNV21(long FaceContext, byte[] data, int nFrameWidth, int nFrameHeight, int[] FaceCount) {
		if (sSyvaZo == null) {
			return ERR_INVALID_HANDLE;
		}
		if (!LicenseUtil.hasEnoughInts(FaceCount, 1)) {
			return ERR_PARAM_GENERIC;
		}
		int minEyesDistance = 100;
		String minEyesDistanceStr = System.getProperty("ZKSyvaZo.0.1005");
		if (!TextUtils.isEmpty(minEyesDistanceStr)) {
			try {
				minEyesDistance = Integer.parseInt(minEyesDistanceStr) * 2;
			} catch (NumberFormatException e) {
				return ERR_EYEDISTANCE;
			}
		}
		FaceCount[0] = sSyvaZo.detectRaw(data, nFrameWidth, nFrameHeight, minEyesDistance);
		return ERR_OK;
	}

	/**
	 * All three output arrays are checked before the engine is called, so a failed check leaves
	 * every one of them unchanged.
	 */
	public static int   getFacePose(long FaceContext, float[] Yaw, float[] Pitch, float[] Roll) {
		if (sSyvaZo == null) {
			return ERR_INVALID_HANDLE;
		}
		if (!LicenseUtil.hasEnoughFloats(Yaw, 1)) {
			return ERR_OVER_MEMORY;
		}
		if (!LicenseUtil.hasEnoughFloats(Pitch, 1)) {
			return ERR_OVER_MEMORY;
		}
		if (!LicenseUtil.hasEnoughFloats(Roll, 1)) {
			return ERR_OVER_MEMORY;
		}
		try {
			float[] result = sSyvaZo.getFacePose(FaceContext);
			// The engine must return exactly three values, in yaw, pitch, roll order. A null or
			// different-length result is reported as ERR_OTHER with text under key 0.
			if (result != null && result.length == 3) {
				Yaw[0] = result[0];
				Pitch[0] = result[1];
				Roll[0] = result[2];
				return ERR_OK;
			}
			sLastErrorMsg.put(0L, "Failed to get the face pose");
			return ERR_OTHER;
		} catch (IllegalArgumentException e) {
			return ERR_INVALID_FACEID;
		}
	}

	/**
	 * Fills eight ints with the face box as four corner points in x,y pairs: top-left, top-right,
	 * bottom-right, bottom-left.
	 */
	public static int   getFaceRect(long FaceContext, int[] Rect4Point, int DistanceType) {
		if (sSyvaZo == null) {
			return ERR_INVALID_HANDLE;
		}

		if (!LicenseUtil.hasEnoughInts(Rect4Point, 8)) {
			return ERR_OVER_MEMORY;
		}
		

		
		try {
			Rect rect = sSyvaZo.getFaceRect(FaceContext);
			if (rect == null) {
				return ERR_OTHER;
			}



			// For example, left 10, top 20, right 110, bottom 150 gives {10,20, 110,20, 110,150,
			// 10,150}.
			Rect4Point[0] = rect.left;
			Rect4Point[1] = rect.top;
			Rect4Point[2] = rect.right;
			Rect4Point[3] = rect.top;
			Rect4Point[4] = rect.right;
			Rect4Point[5] = rect.bottom;
			Rect4Point[6] = rect.left;
			Rect4Point[7] = rect.bottom;
			return ERR_OK;
		} catch (IllegalArgumentException e) {
			return ERR_INVALID_FACEID;
		}
	}	


	public static int   getFaceFeature(long FaceContext, int FaceDilishID, int[] xPoint, int[] yPoint,int[] DilishPointCount) {
		// not supported
		return ERR_UNSUPPORT;
	}


	/**
	 * Only Length is checked before the copy. Width, Height and CropImageData must already be
	 * large enough.
	 */
	public static int   getCropImageData(long FaceContext,int[] Width,int[] Height,int[] Length,byte[] CropImageData) {
		if (sSyvaZo == null) {
			return ERR_INVALID_HANDLE;
		}
		if (!LicenseUtil.hasEnoughInts(Length, 1)) {
			return ERR_OVER_MEMORY;
		}
		try {
			byte[] imageData = sSyvaZo.getFaceData(FaceContext);
			if (imageData == null) {
				return ERR_OTHER;
			}
			// The bytes are decoded only to learn the width and height. CropImageData receives the
			// engine's bytes exactly as returned, and Length receives their count.
			Bitmap bitmap = ImageUtils.decodeBytes(imageData);
			if (bitmap == null) {
				return ERR_OTHER;
			}
			Width[0] = bitmap.getWidth();
			Height[0] = bitmap.getHeight();
			Length[0] = imageData.length;
			System.arraycopy(imageData, 0, CropImageData, 0, imageData.length);
		} catch (IllegalArgumentException e) {
			// Unlike the other per-face calls, an unknown face handle here is reported as
			// ERR_INVALID_CROP.
			return ERR_INVALID_CROP;
		}
		return ERR_OK;
	}	


	/**
	 * The feature value is whatever int the engine's getFaceAttribute returns for this ID.
	 */
	public static int   getFaceICaoFeature(long FaceContext,int nICaoFeatureID, int[] ICaoFeatureValue) {
		if (sSyvaZo == null) {
			return ERR_INVALID_HANDLE;
		}
		if (!LicenseUtil.hasEnoughInts(ICaoFeatureValue, 1)) {
			return ERR_OVER_MEMORY;
		}
		try {
			ICaoFeatureValue[0] = sSyvaZo.getFaceAttribute(FaceContext, nICaoFeatureID);
		} catch (IllegalArgumentException e) {
			return ERR_INVALID_FACEID;
		}
		return ERR_OK;
	}	


	/**
	 * Copies the engine's template for the face handle into tmp. A null template gives
	 * ERR_EXTRACT_TEMPLATE, and a tmp too small for it gives ERR_OVER_MAX_TEMPALATE_LEN with
	 * Length left unchanged.
	 */
	public static int   extractTemplate(long FaceContext, byte[] tmp,int[] Length,int[] Score) {
		if (sSyvaZo == null) {
			return ERR_INVALID_HANDLE;
		}

		if (!LicenseUtil.hasEnoughInts(Length, 1)) {
			return ERR_OVER_MEMORY;
		}

		try {
			byte[] template = sSyvaZo.getFaceFeature(FaceContext);
			if (template != null) {
				// Length is written only after a successful copy, so callers can trust it only
				// when the result is ERR_OK.
				if (LicenseUtil.hasEnoughBytes(tmp, template.length)) {
					System.arraycopy(template, 0, tmp, 0, template.length);
					Length[0] = template.length;
					return ERR_OK;
				}
				return ERR_OVER_MAX_TEMPALATE_LEN;
			}
			return ERR_EXTRACT_TEMPLATE;
		} catch (IllegalArgumentException e) {
			return ERR_INVALID_FACEID;
		}
	}
  



	/**
	 * Compares two stored templates. The engine's compareFeatures result is written to Score
	 * without any threshold applied here.
	 */
	public static int   verify(long FaceContext, byte[] template1,byte[] template2,int[] Score) {

		if (sSyvaZo == null) {
			return ERR_INVALID_HANDLE;
		}

		if (!LicenseUtil.hasEnoughInts(Score, 1)) {
			return ERR_OVER_MEMORY;
		}

		// Both templates must be exactly 256 bytes, the same size that dbAdd and dbIdentify
		// require.
		if (template1 == null || template1.length != /*TEMPLATE_LEN*/256
				|| template2 == null || template2.length != /*TEMPLATE_LEN*/256) {
			return ERR_TEMPLATE_LEN;
		}
		Score[0] = sSyvaZo.compareFeatures(template1, template2);
		return ERR_OK;    
	}
  

	/**
	 * Calls the engine's clearTemplates. dbClearAll calls the engine's separate clearAll, and the
	 * group overload clears a single group.
	 */
	public static int   dbClear(long FaceContext) {
		if (sSyvaZo == null) {
			return ERR_INVALID_HANDLE;
		}
		if (!sSyvaZo.clearTemplates()) {
			sLastErrorMsg.put(0L, "Db clear failed");
			return ERR_OTHER;
		}
		return ERR_OK;
	}

	/**
	 * A null FaceID is rejected, but an empty string is passed to the engine. An engine failure
	 * leaves "Db del failed" under key 0.
	 */
	public static int   dbDel(long FaceContext, String FaceID) {
		if (sSyvaZo == null) {
			return ERR_INVALID_HANDLE;
		}
		if (FaceID == null) {
			return ERR_INVALID_FACEID;
		}
		if (!sSyvaZo.deleteTemplate(FaceID)) {
			sLastErrorMsg.put(0L, "Db del failed");
			return ERR_OTHER;
		}
		return ERR_OK;
	}

	/**
	 * The group name is checked before FaceID, so a call with both invalid returns
	 * ERR_INVALID_GROUP_NAME.
	 */
	public static int   dbDel(long FaceContext, String UserGroup,String FaceID) {
		if (sSyvaZo == null) {
			return ERR_INVALID_HANDLE;
		}
		if (TextUtils.isEmpty(UserGroup)) { 
			return ERR_INVALID_GROUP_NAME;
		}
		if (FaceID == null) {
			return ERR_INVALID_FACEID;
		}
		if (!sSyvaZo.deleteGroupTemplate(UserGroup, FaceID)) {
			sLastErrorMsg.put(0L, "Db del failed");
			return ERR_OTHER;
		}
		return ERR_OK;
	}

	public static int   dbClear(long FaceContext, String UserGroup) {
		if (sSyvaZo == null) {
			return ERR_INVALID_HANDLE;
		}
		if (TextUtils.isEmpty(UserGroup)) {
			return ERR_INVALID_GROUP_NAME;
		}
		if (!sSyvaZo.clearGroupTemplates(UserGroup)) {
			sLastErrorMsg.put(0L, "Db clear failed");
			return ERR_OTHER;
		}
		return ERR_OK;
	}

	/**
	 * Any false result from the engine becomes ERR_OTHER, with text under key 0.
	 */
	public static int   dbClearAll(long FaceContext) {
		if (sSyvaZo == null) {
			return ERR_INVALID_HANDLE;
		}
		if (!sSyvaZo.clearAll()) {
			sLastErrorMsg.put(0L, "Db clear all failed");
			return ERR_OTHER;
		}
		return ERR_OK;
	}

 	/**
 	 * Writes the engine's template count, with no group filter.
 	 */
 	public static int   dbCount(long FaceContext, int[] Count) {
		if (sSyvaZo == null) {
			return ERR_INVALID_HANDLE;
		}
		if (!LicenseUtil.hasEnoughInts(Count, 1)) {
			return ERR_OVER_MEMORY;
		}
		Count[0] = sSyvaZo.getTemplateCount();
		return ERR_OK;
	}

	public static int   dbCount(long FaceContext, String UserGroup,int[] Count) {
		if (sSyvaZo == null) {
			return ERR_INVALID_HANDLE;
		}
		if (TextUtils.isEmpty(UserGroup)) {
			return ERR_INVALID_GROUP_NAME;
		}
		if (!LicenseUtil.hasEnoughInts(Count, 1)) {
			return ERR_OVER_MEMORY;
		}
		Count[0] = sSyvaZo.getGroupTemplateCount(UserGroup);
		return ERR_OK;
	}

	/**
	 * A template is accepted only at exactly 256 bytes, so templates from extractTemplate can be
	 * stored only when they have that size.
	 */
	public static int   dbAdd(long FaceContext, String tempFaceID, byte[] template) {
		if (sSyvaZo == null) {
			return ERR_INVALID_HANDLE;
		}
		if (tempFaceID == null) {
			return ERR_INVALID_FACEID;
		}
		if (template == null || template.length != /*TEMPLATE_LEN*/256) {
			return ERR_TEMPLATE_LEN;
		}
		if (!sSyvaZo.addTemplate(tempFaceID, template)) {
			sLastErrorMsg.put(0L, "Db add failed");
			return ERR_OTHER;
		}
		return ERR_OK;
	}

	public static int   dbAdd(long FaceContext, String UserGroup,String tempFaceID, byte[] template) {
		if (sSyvaZo == null) {
			return ERR_INVALID_HANDLE;
		}
		if (TextUtils.isEmpty(UserGroup)) {
			return ERR_INVALID_GROUP_NAME;
		}
		if (tempFaceID == null) {
			return ERR_INVALID_FACEID;
		}
		if (template == null || template.length != /*TEMPLATE_LEN*/256) {
			return ERR_TEMPLATE_LEN;
		}
		if (!sSyvaZo.addGroupTemplate(UserGroup, tempFaceID, template)) {
			sLastErrorMsg.put(0L, "Db add failed");
			return ERR_OTHER;
		}
		return ERR_OK;
	}

 	/**
 	 * Passes a null CumulationScore, so Score receives only the per-result getIndex values.
 	 */
 	public static int dbIdentify(long FaceContext, byte[] tmp,byte[] FaceIDArray, int[] Score, int[] FaceCount, int colorSpace, int featureFlag) {
		return dbIdentify(FaceContext, tmp, FaceIDArray, Score, null, FaceCount, colorSpace, featureFlag);
    	}
  

	/**
	 * FaceCount[0] is read and written. On entry it is the capacity of IdentifyThreshold and of
	 * CumulationScore. On return it is the number of results kept, and any further engine results
	 * are dropped. Labels are joined with tabs into FaceIDArray with no terminator. For example,
	 * capacity 2 and engine labels a, b, c give FaceCount 2 and the three bytes "a\tb".
	 */
	public static int   dbIdentify(long FaceContext, byte[] template,byte[] FaceIDArray, int[] IdentifyThreshold, int[] CumulationScore, int[] FaceCount, int colorSpace, int featureFlag) {
		if (sSyvaZo == null) {
			return ERR_INVALID_HANDLE;
		}
		if (!LicenseUtil.hasEnoughBytes(template, /*TEMPLATE_LEN*/256)) {
			return ERR_OVER_MEMORY;
		}
		// The earlier check returns ERR_OVER_MEMORY for too little space. This one rejects any
		// other length with ERR_TEMPLATE_LEN.
		if (template.length != /*TEMPLATE_LEN*/256) {
			return ERR_TEMPLATE_LEN;
		}
		if (!LicenseUtil.hasEnoughBytes(FaceIDArray, /*nFaceID_LEN*/1 )) {
			return ERR_OVER_MEMORY;
		}
		if (!LicenseUtil.hasEnoughInts(FaceCount, 1)) {
			return ERR_OVER_MEMORY;
		}

		// Both score arrays are sized against the caller's capacity before the engine runs, so the
		// loop below cannot write past them.
		if (!LicenseUtil.hasEnoughInts(IdentifyThreshold, FaceCount[0])) {
			sLastErrorMsg.put(0L, "Illegal identify score length");
			return ERR_OVER_MAX_FACEID;
		}

		if (CumulationScore != null && !LicenseUtil.hasEnoughInts(CumulationScore, FaceCount[0])) {
			sLastErrorMsg.put(0L, "Illegal liveness score length");
			return ERR_OVER_MAX_FACEID;
		}

		FaceResult[] faces = sSyvaZo.identify(template, colorSpace, featureFlag);
		if (faces == null || faces.length < 0) {
			sLastErrorMsg.put(0L, "Identify failed");
			return ERR_IDENTIFY_FAIL;
		}

		// Capping count at FaceCount[0] keeps the writes to IdentifyThreshold[i] and
		// CumulationScore[i] inside the space checked above.
		int count = faces.length;
		if (count > FaceCount[0]) {
			count = FaceCount[0];
		}
		FaceCount[0] = count;
		// The tab goes before every label except the first, so n labels use n-1 separators.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (sb.length() > 0) {
				sb.append("\t");
			}
			FaceResult face = faces[i];
			sb.append(face.getLabel());
			IdentifyThreshold[i] = face.getIndex();
			if (CumulationScore != null) {
				CumulationScore[i] = face.getCount();
			}
		}
		// String.getBytes uses the platform default charset. The int arrays and FaceCount are
		// already written before this overflow check, so ERR_OVER_FACEIDCAPACITY still leaves them
		// changed.
		byte[] bytes = sb.toString().getBytes();
		if (bytes.length > FaceIDArray.length) {
			sLastErrorMsg.put(0L, "The face ids is overflow");
			return ERR_OVER_FACEIDCAPACITY;
		}
		System.arraycopy(bytes, 0, FaceIDArray, 0, bytes.length);
     		return ERR_OK;
    	}

	/**
	 * Same flow as the ungrouped dbIdentify, but it searches through the engine's identifyInGroup
	 * and first rejects a null or empty group.
	 */
	public static int   dbIdentify(long FaceContext, String UserGroup, byte[] template,byte[] FaceIDArray,int[] IdentifyThreshold,int[] CumulationScore,int[] FaceCount, int colorSpace, int featureFlag) {

	    	if (sSyvaZo == null) {
	        	return ERR_INVALID_HANDLE;
	    	}
	    	if (TextUtils.isEmpty(UserGroup)) { 
	        	return ERR_INVALID_GROUP_NAME;
	    	}
		if (!LicenseUtil.hasEnoughBytes(template, /*TEMPLATE_LEN*/256)) {
			return ERR_OVER_MEMORY;
		}
		if (!LicenseUtil.hasEnoughBytes(FaceIDArray, /*nFaceID_LEN*/1 )) {
			return ERR_OVER_MEMORY;
		}
		if (!LicenseUtil.hasEnoughInts(FaceCount, 1)) {
			return ERR_OVER_MEMORY;
		}
		if (!LicenseUtil.hasEnoughInts(IdentifyThreshold, FaceCount[0])) {
			sLastErrorMsg.put(0L, "Illegal identify length");
			return ERR_OVER_MAX_FACEID;
		}
		if (CumulationScore != null && !LicenseUtil.hasEnoughInts(CumulationScore, FaceCount[0])) {
			sLastErrorMsg.put(0L, "Illegal liveness length");
			return ERR_OVER_MAX_FACEID;
		}

		FaceResult[] faces = sSyvaZo.identifyInGroup(UserGroup, template, colorSpace, featureFlag);
		if (faces == null || faces.length < 0) {
			sLastErrorMsg.put(0L, "Identify failed");
			return ERR_IDENTIFY_FAIL;
		}

		int count = faces.length;
		if (count > FaceCount[0]) {
			count = FaceCount[0];
		}
		FaceCount[0] = count;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (sb.length() > 0) {
				sb.append("\t");
			}
			FaceResult face = faces[i];
			sb.append(face.getLabel());
			IdentifyThreshold[i] = face.getIndex();
			if (CumulationScore != null) {
				CumulationScore[i] = face.getCount();
			}
		}
		byte[] bytes = sb.toString().getBytes();
		if (bytes.length > FaceIDArray.length) {
			sLastErrorMsg.put(0L, "The face ids is overflow");
			return ERR_OVER_FACEIDCAPACITY;
		}
		System.arraycopy(bytes, 0, FaceIDArray, 0, bytes.length);
		return ERR_OK;
	}

 
	/**
	 * An IllegalArgumentException from the license library gives 0 plus "Operate failed" text
	 * under key 0.
	 */
	public static long  getExpireTime() {
		try {
			return LicenseUtil.getRemainingLicenseTime();
		} catch (IllegalArgumentException e) {
			setLastError(ERR_OPERATE_FAIL);
			return 0;
		}
	}


	/**
	 * Copies the fixed version string's bytes with no terminator. Version must hold all of them
	 * and Length at least one int.
	 */
	public static int   version(byte[] Version,int[] Length) {
		byte[] bytes = LicenseUtil.toBytes("ZKSyvaZo v5.62_004");
		int length = bytes.length;
		if (!LicenseUtil.hasEnoughBytes(Version, length)) {
			return ERR_OVER_MEMORY;
		}
		if (!LicenseUtil.hasEnoughInts(Length, 1)) {
			return ERR_OVER_MEMORY;
		}
		System.arraycopy(bytes, 0, Version, 0, length);
		Length[0] = length; 
		return ERR_OK;
	}

	/**
	 * An empty or null hardware id is reported as ERR_OTHER with text, before either buffer is
	 * checked.
	 */
	public static int   getHardwareId(byte[] Id,int[] Length) {
		String deviceId = LicenseUtil.getHardwareId();
		if (TextUtils.isEmpty(deviceId)) {
			sLastErrorMsg.put(0L, "Failed to get the hardware id");
			return ERR_OTHER;
		}
		byte[] bytes = LicenseUtil.toBytes(deviceId);
		int length = bytes.length;
		if (!LicenseUtil.hasEnoughBytes(Id, length)) {
			return ERR_OVER_MEMORY;
		}
		if (!LicenseUtil.hasEnoughInts(Length, 1)) {
			return ERR_OVER_MEMORY;
		}
		System.arraycopy(bytes, 0, Id, 0, length);
		Length[0] = length;
		return ERR_OK;
	}

	/**
	 * Wi-Fi may be switched on only around the fingerprint lookup. It is switched off before the
	 * result is examined, so an empty fingerprint does not leave it on. A null context skips the
	 * Wi-Fi handling.
	 */
	public static int   getDeviceFingerprint(Context context, byte[] Fingerprint, int[] Length) {
		boolean hasConnectedToNetwork = context == null ? false : openWifiIfNeeded(context);
		String fingerprint = LicenseUtil.getDeviceFingerprint();
		if (context != null && hasConnectedToNetwork) {
			WifiUtils.setWifiEnabledAndWait(context, false);
		}
		if (TextUtils.isEmpty(fingerprint)) {
			sLastErrorMsg.put(0L, "Failed to get the device fingerprint");
			return ERR_OTHER;
		}
		byte[] bytes = LicenseUtil.toBytes(fingerprint);
		int length = bytes.length;
		if (!LicenseUtil.hasEnoughBytes(Fingerprint, length)) {
			return ERR_OVER_MEMORY;
		}
		if (!LicenseUtil.hasEnoughInts(Length, 1)) {
			return ERR_OVER_MEMORY;
		}
		System.arraycopy(bytes, 0, Fingerprint, 0, length);
		Length[0] = length;
		return ERR_OK;
	}

	/**
	 * Uses LicenseUtil.getCurrentContext, and when that is null the Wi-Fi handling is skipped.
	 */
	public static int   getDeviceFingerprint(byte[] Fingerprint, int[] Length) {
		return getDeviceFingerprint(LicenseUtil.getCurrentContext(), Fingerprint, Length);
	}


	/**
	 * Stores a setting as a process-wide system property, so it reaches the next init and every
	 * detect call until terminate clears it. Source must hold at least one byte and Length must be
	 * positive.
	 */
	public static int   setParameter(long FaceContext,int Parameter,byte[] Source,int Length) {
		if (!LicenseUtil.hasEnoughBytes(Source, 1) || Length <= 0) {
			return ERR_PARAM_GENERIC;
		}
		// This key must match the literal names read elsewhere: code 1005 has to produce
		// "ZKSyvaZo.0.1005".
		String key = PrefsUtils.buildKey("ZKSyvaZo.0.", Parameter);
		String value = null;
		switch (Parameter) {
		case ZKLIVEFACE_PARAMETER_SET_MIN_EYE_DIST:
		case ZKLIVEFACE_PARAMETER_SET_MAXFACES:
			// The text is the first Length bytes of Source, decoded with the platform default
			// charset.
			value = new String(Source, 0, Length);
			break;
		case ZKLIVEFACE_PARAMETER_SET_DETECT_OPTION:
		case ZKLIVEFACE_PARAMETER_SET_DETECT_ACCURACY:
		case ZKLIVEFACE_PARAMETER_SET_DETECT_DISTANCE_TYPE:
			value = new String(Source, 0, Length);
			break;
		case ZKLIVEFACE_PARAMETER_STRICT_MODE_ENABLED:
		case ZKLIVEFACE_PARAMETER_TRY_TO_TURN_ON_WIFI_IF_NEEDED:
		case ZKLIVEFACE_PARAMETER_MAX_FACE_ENABLED:			
			value = new String(Source, 0, Length);			
			break;				
		case ZKLIVEFACE_PARAMETER_SET_THRESHOLD_IFCAE_VERIFY:
			// Text that is not a number makes Integer.valueOf throw NumberFormatException out of
			// this method.
			return setRecognitionConfidence(FaceContext, Integer.valueOf(new String(Source, 0, Length)));
		case ZKLIVEFACE_PARAMETER_GLOBAL_LICENSE_FILENAME:
			value = new String(Source, 0, Length);
			break;
		case ZKLIVEFACE_PARAMETER_GLOBAL_LICENSE_DATA:
			try {
				// For license data, Length is not used: all of Source is Base64-encoded, and
				// authorize and applyLicense decode it back into bytes.
				value = Base64.encodeToString(Source, Base64.DEFAULT);
			} catch (OutOfMemoryError e) {
				//do nothing
			}
			break;
		default:
			return ERR_INVALID_PARAMCODE;
		}
		// A null or empty value, including the case where Base64 encoding ran out of memory, is
		// reported as ERR_INVALID_PARAMCODE and nothing is stored.
		if (!TextUtils.isEmpty(value)) {
			System.setProperty(key, value);
			return ERR_OK;
		}
		return ERR_INVALID_PARAMCODE;
	}

	/**
	 * Returns the raw text of the stored property as bytes, with no terminator. Codes outside the
	 * known set give ERR_INVALID_PARAMCODE.
	 */
	public static int   getParameter(long FaceContext,int Parameter,byte[] Destination,int[] Length) {
		byte[] bytes = null;
		String key = PrefsUtils.buildKey("ZKSyvaZo.0.", Parameter);
		switch (Parameter) {
		case ZKLIVEFACE_PARAMETER_SET_MIN_EYE_DIST:
		case ZKLIVEFACE_PARAMETER_SET_MAXFACES:
		case ZKLIVEFACE_PARAMETER_SET_THRESHOLD_IFCAE_VERIFY:
		case ZKLIVEFACE_PARAMETER_GLOBAL_LICENSE_FILENAME:
			bytes = LicenseUtil.toBytes(System.getProperty(key));
			break;
		case ZKLIVEFACE_PARAMETER_SET_DETECT_OPTION:
		case ZKLIVEFACE_PARAMETER_SET_DETECT_ACCURACY:
		case ZKLIVEFACE_PARAMETER_SET_DETECT_DISTANCE_TYPE:		
		case ZKLIVEFACE_PARAMETER_STRICT_MODE_ENABLED:
		case ZKLIVEFACE_PARAMETER_TRY_TO_TURN_ON_WIFI_IF_NEEDED:  
		case ZKLIVEFACE_PARAMETER_MAX_FACE_ENABLED:			
			bytes = LicenseUtil.toBytes(System.getProperty(key));
			break;
		case ZKLIVEFACE_PARAMETER_GLOBAL_LICENSE_DATA:
			bytes = Base64.decode((byte[]) null, Base64.DEFAULT);
			break;
		default:
			return ERR_INVALID_PARAMCODE;
		}
		// Too little space in Destination or Length is also reported as ERR_PARAM_GENERIC, so that
		// code alone does not separate a missing value from a small buffer.
		if (bytes == null) {
			return ERR_PARAM_GENERIC;
		}
		if (!LicenseUtil.hasEnoughBytes(Destination, bytes.length)) {
			return ERR_PARAM_GENERIC;
		}
		if (!LicenseUtil.hasEnoughInts(Length, 1)) {
			return ERR_PARAM_GENERIC;
		}
		System.arraycopy(bytes, 0, Destination, 0, bytes.length);
		Length[0] = bytes.length;
		return ERR_OK;
	}

	public static int setRecognitionConfidence(long FaceContext, int Num) {
		// not supported
		return ERR_UNSUPPORT;
	}	

	public static int   setCameraModeAndScale(int CamMode,int Scale) {
		// not supported
		return ERR_UNSUPPORT;
	}

  
	/**
	 * Returns null instead of a status code when there is no engine. Otherwise it returns whatever
	 * the engine's extractTemplate produces.
	 */
	public static byte[] extractTemplate(long FaceContext, Bitmap FaceBmp) {
		if (sSyvaZo == null) {
			return null;
		}
		return sSyvaZo.extractTemplate(FaceBmp);
	}


	/**
	 * A null bitmap gives ERR_VERIFY_FAIL. Otherwise the engine's compare result goes straight
	 * into Score.
	 */
	public static int   verify(long FaceContext, Bitmap FaceBmp1,Bitmap FaceBmp2,int[] Score) {
		if (sSyvaZo == null) {
			return ERR_INVALID_HANDLE;
		}
		if (!LicenseUtil.hasEnoughInts(Score, 1)) {
        		return ERR_OVER_MEMORY;
        	}
        	if (FaceBmp1 == null || FaceBmp2 == null) {
            		return ERR_VERIFY_FAIL;
        	}

        	Score[0] = sSyvaZo.compare(FaceBmp1, FaceBmp2);
        	return ERR_OK;   
    	}


	/**
	 * Does not use the eye-distance setting.
	 */
	public static int   detectFacesFromBitmap(long FaceContext, Bitmap FaceBmp, int[] FaceCount) {
		if (sSyvaZo == null) {
			return ERR_INVALID_HANDLE;
		}
		if (!LicenseUtil.hasEnoughInts(FaceCount, 1)) {
			return ERR_PARAM_GENERIC;
		}
		if (FaceBmp == null) {
			return ERR_PARAM_GENERIC;
		}
		// A positive engine result is the face count. Zero or less becomes ERR_NO_FACE_DETECTED,
		// with FaceCount left unchanged.
		int failCode = sSyvaZo.detect(FaceBmp);
		if (failCode > 0) {
			FaceCount[0] = failCode;
		} else {
			return ERR_NO_FACE_DETECTED;
		}
        	return ERR_OK;   
    	}

	/**
	 * Unlike detectFacesFromBitmap, this applies the doubled 1005 eye distance and returns ERR_OK
	 * even when the engine finds no face, writing its result as the count.
	 */
	public static int  detectFacesFromBitmap2(long FaceContext, Bitmap FaceBmp, int[] FaceCount) {
		if (sSyvaZo == null) {
			return ERR_INVALID_HANDLE;
		}
		if (!LicenseUtil.hasEnoughInts(FaceCount, 1)) {
			return ERR_PARAM_GENERIC;
		}
		int minEyesDistance = 100;
		String minEyesDistanceStr = System.getProperty("ZKSyvaZo.0.1005");
		if (!TextUtils.isEmpty(minEyesDistanceStr)) {
			try {
				minEyesDistance = Integer.parseInt(minEyesDistanceStr) * 2;
			} catch (NumberFormatException e) {
				return ERR_EYEDISTANCE;
			}
		}
		FaceCount[0] = sSyvaZo.detectFrame(FaceBmp, minEyesDistance);
        	return ERR_OK;   
    	}

  

	public static int   setThumbnailParameter(long FaceContext,int displayFaceColor,int Thickness,float transparent_x,float transparent_y) {
		// not supported
		return ERR_UNSUPPORT;
	}
  
	/**
	 * nIndex selects a face from the last detection, and the engine rejects an index out of range
	 * with IllegalArgumentException, mapped to ERR_FACEINDEX. The handle written here is the
	 * FaceContext that the per-face calls and closeFaceContext take.
	 */
	public static int   getFaceContext(long FaceContext,int nIndex, long[] FaceHandle) {
		if (sSyvaZo == null) {
			return ERR_INVALID_HANDLE;
		}
		if (!LicenseUtil.hasEnoughLongs(FaceHandle, 1)) {
			return ERR_PARAM_GENERIC;
		}
		try {
			FaceHandle[0] = sSyvaZo.getFaceId(nIndex);
		} catch (IllegalArgumentException e) {
			return ERR_FACEINDEX;
		}
		return ERR_OK;
	}

	/**
	 * Releases the face handle in the engine. An unknown handle is reported as ERR_INVALID_FACEID.
	 */
	public static int   closeFaceContext(long FaceContext) {
		if (sSyvaZo == null) {
			return ERR_INVALID_HANDLE;
		}
		try {
			sSyvaZo.releaseFace(FaceContext);
		} catch (IllegalArgumentException e) {
			return ERR_INVALID_FACEID;
		}
		return ERR_OK;
	}

	public static int   dbInitExt(long FaceContext, long[] DBContext) {
		// not supported
		return ERR_UNSUPPORT;
	}

	public static int   dbDelExt(long DBContext, String FaceID) {
		// not supported
		return ERR_UNSUPPORT;
	}

	public static int   dbAddExt(long DBContext, String FaceID, byte[] FaceArray) {
		// not supported
		return ERR_UNSUPPORT;
	}

	public static int   dbCountExt(long DBContext, int[] Count) {
		// not supported
		return ERR_UNSUPPORT;
	}

	public static int   dbFreeExt(long DBContext) {
		// not supported
		return ERR_UNSUPPORT;
	}

	public static int   dbIdentifyExt(long DBContext, byte[] FaceArray, byte[] FaceIDArray, int[] Score, int[] CumulationScore, int nMinNum, int nMaxNum) {
		// not supported
		return ERR_UNSUPPORT;
	}


	public static int   dbVerifyByID(long DBContext, String FaceID, byte[] FaceArray, int[] Score) {
		// not supported
		return ERR_UNSUPPORT;
	}


	public static int   dbVerifyByIDExt(long DBContext, String FaceID, byte[] FaceArray, int[] Score) {
		return ERR_UNSUPPORT;
	}

	public static int   bayerToBGR24(byte[] tmpBayer,int nStartX,int nStartY,byte[] tmpBGR24_904) {
		// not supported
		return ERR_UNSUPPORT;
	}

	
	/**
	 * Used in two passes. With a null ImageData it reports only the required byte count, so the
	 * caller can allocate and call again. Pixels are copied in the decoded bitmap's own format: a
	 * 600x400 bitmap at four bytes per pixel needs 960000 bytes.
	 */
	public static int   loadImage(String ImageFileName,byte[] ImageData,int[] ImageWidth,int[] ImageHeight,int[] ImageDataLen) {
	    	if (new File(ImageFileName).exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(ImageFileName);
			if (bitmap != null) {
				try {
					// getByteCount matches what copyPixelsToBuffer writes, so the buffer below
					// fits exactly.
					int imageDataLen = bitmap.getByteCount();
					// just check image data length
					if (ImageData == null) {
						if (!LicenseUtil.hasEnoughInts(ImageDataLen, 1)) {
							return ERR_OVER_MEMORY;
						}
						ImageDataLen[0] = imageDataLen;
						return ERR_OK;
					}
					// checks image data spaces
					if (!LicenseUtil.hasEnoughBytes(ImageData, imageDataLen)) {
						return ERR_OVER_MEMORY;
					}
					// checks image width & height spaces
					if (!LicenseUtil.hasEnoughInts(ImageWidth, 1)) {
						return ERR_OVER_MEMORY;
					}
					if (!LicenseUtil.hasEnoughInts(ImageHeight, 1)) {
						return ERR_OVER_MEMORY;
					}
					// A heap ByteBuffer is used so that its backing array() can be copied straight
					// into ImageData.
					ByteBuffer buffer = ByteBuffer.allocate(imageDataLen);
					bitmap.copyPixelsToBuffer(buffer);
					System.arraycopy(buffer.array(), 0, ImageData, 0, imageDataLen);
            				ImageWidth[0] = bitmap.getWidth();
            				ImageHeight[0] = bitmap.getHeight();
					ImageDataLen[0] = imageDataLen;
        	    			return ERR_OK;
				} finally {
					// Runs on every return after a successful decode, including the early
					// size-only and error returns.
					bitmap.recycle();
				}
			}
			sLastErrorMsg.put(0L, "The image couldn't be decoded");
			return ERR_OTHER;
        	}
		sLastErrorMsg.put(0L, "No image file found");
		return ERR_OTHER;
	}

	public static int   loadImageFromMemoryExt(byte[] image_data, int image_datalen, byte[] nDataBuf, int[] nWidth, int[] nHeight, int[] nBufLen) {
		return ERR_UNSUPPORT;
	}

	public static int   detectFacesExt(long FaceContext, byte[] pBits, int nFrameWidth, int nFrameHeight, int[] resSet, int pixelSize) {
    		// not supported
		return ERR_UNSUPPORT;    
	}
	
	/**
	 * Only the codes listed below replace the text under key 0. Any other code leaves an earlier
	 * message in place.
	 */
	public static void setLastError(int ret) {
		switch (ret) {
		case ZKSyvaZoService.ERR_AUTH_FAIL :
			sLastErrorMsg.put(0L, "Authorize failed");
			break;
		case ZKSyvaZoService.ERR_AUTH_CHECK_LICENSE_FAIL :
			sLastErrorMsg.put(0L, "Check license failed");
			break;
		case ZKSyvaZoService.ERR_AUTH_CONNECT_FAIL :
			sLastErrorMsg.put(0L, "Connect failed");
			break;
		case ZKSyvaZoService.ERR_AUTH_FILE_OPEN :
			sLastErrorMsg.put(0L, "Open license file failed");
			break;
		case ZKSyvaZoService.ERR_AUTH_GET_CONTEXT_FAIL :
			sLastErrorMsg.put(0L, "No context");
			break;
		case ZKSyvaZoService.ERR_AUTH_INCOMPLETE :
			sLastErrorMsg.put(0L, "Incomplete license");
			break;
		case ZKSyvaZoService.ERR_AUTH_INIT_CURL_FAIL :
			sLastErrorMsg.put(0L, "Initialize the cur failed");
			break;
		case ZKSyvaZoService.ERR_AUTH_INIT_FAIL :
			sLastErrorMsg.put(0L, "Initialize the algorithm failed");
			break;
		case ZKSyvaZoService.ERR_AUTH_INVALID_LICENSE :
			sLastErrorMsg.put(0L, "Invalid  license");
			break;
		case ZKSyvaZoService.ERR_AUTH_INVALID_PARAM :
			sLastErrorMsg.put(0L, "Invalid parameters");
			break;
		case ZKSyvaZoService.ERR_AUTH_MEMORY_NOT_ENOUGH :
			sLastErrorMsg.put(0L, "Memory  not enough");
			break;
		case ZKSyvaZoService.ERR_AUTH_NOT_LICENSE :
			sLastErrorMsg.put(0L, "No license existed");
			break;
		case ZKSyvaZoService.ERR_AUTH_PARSE_LICENSE_FAIL :
			sLastErrorMsg.put(0L, "Parse license file failed");
			break;
		case ZKSyvaZoService.ERR_AUTH_READ_HWID_FAIL :
			sLastErrorMsg.put(0L, "Read hardware id failed");
			break;
		case ZKSyvaZoService.ERR_AUTH_WRITE_LICENSE_FAIL :
			sLastErrorMsg.put(0L, "Write license failed");
			break;
		case ZKSyvaZoService.ERR_AUTH_WRONG_DEVICE :
			sLastErrorMsg.put(0L, "Wrong device");
			break;
		case ZKSyvaZoService.ERR_OPERATE_FAIL :
			sLastErrorMsg.put(0L, "Operate failed");
			break;
		// Among others, -18, -19, -20 and every positive code reach this branch and record
		// nothing.
		default:
			break;
		}
	}
	
	/**
	 * The chip check comes first, and the license check, with Wi-Fi possibly switched on, runs
	 * only when the chip check fails. An IllegalArgumentException from either check becomes false
	 * plus "Operate failed" text.
	 */
	public static boolean isAuthorized() {
		try {
			if (getChipAuthStatus()) {
				return true;
			}
			Context context = LicenseUtil.getCurrentContext();
			boolean hasConnectedToNetwork = context == null ? false : openWifiIfNeeded(context);
			// The finally block switches Wi-Fi off again even when isLicensed throws, but only if
			// this call switched it on.
			try {
				return LicenseUtil.isLicensed();
			} finally {
				if (context != null && hasConnectedToNetwork) {
					WifiUtils.setWifiEnabledAndWait(context, false);
				}
			}
		} catch (IllegalArgumentException e) {
			setLastError(ERR_OPERATE_FAIL);
			return false;
		}
	}

	/**
	 * A non-empty license file path takes priority over the Base64 data property, and with neither
	 * set the result is ERR_AUTH_NOT_LICENSE.
	 */
	public static int authorize() {
		String licenseFile = System.getProperty("ZKSyvaZo.0.1011");
		if (TextUtils.isEmpty(licenseFile)) {
			String fileData = System.getProperty("ZKSyvaZo.0.1012");
			if (TextUtils.isEmpty(fileData)) {
				return ERR_AUTH_NOT_LICENSE;
			}
			// Malformed Base64 text makes Base64.decode throw IllegalArgumentException, which is
			// not caught in this method or in init.
			return LicenseUtil.setLicense(null, Base64.decode(fileData, Base64.DEFAULT));
		}
		return LicenseUtil.setLicense(licenseFile, null);
	}

	public static String getDefaultLicensePath() {
		return SyvaZoConfig.LICENSE_PATH;
	}

	/**
	 * Copies the configured license to the default path and creates the configuration directory
	 * first. Returns true when there is nothing to copy and false only when the license bytes
	 * cannot be obtained.
	 */
	public static boolean applyLicense() {
		String absoluteFilePath = getDefaultLicensePath();
		File CONFIG_DIR = new File(SyvaZoConfig.CONFIG_DIR);
		if (!CONFIG_DIR.exists()) {
			CONFIG_DIR.mkdirs();
		}
		String licenseFile = System.getProperty("ZKSyvaZo.0.1011");
		// Compared without regard to case. A license property that already names the default path
		// needs no copy.
		if (absoluteFilePath.equalsIgnoreCase(licenseFile)) {
			return true;
		}
		byte[] fileData = null;
		if (licenseFile != null) {
			fileData = LicenseUtil.readFileBytes(licenseFile);
		} else {
			String data = System.getProperty("ZKSyvaZo.0.1012");
			if (TextUtils.isEmpty(data)) {
				return true;
			}
			fileData = Base64.decode(data, Base64.DEFAULT);
		}
		// A null result from reading the license file means the configured file could not be read.
		if (fileData == null) {
			return false;
		}
		LicenseUtil.writeFile(absoluteFilePath, fileData);
		return true;
	}

	/**
	 * Acts only when property 2011 parses as "true", in any letter case. An absent property
	 * defaults to false.
	 */
	public static boolean openWifiIfNeeded(Context context) {
		String value = System.getProperty("ZKSyvaZo.0.2011", String.valueOf(false));
		if (Boolean.parseBoolean(value) == false) {
			return false;
		}
		
		boolean isWifi = WifiUtils.isWifiEnabled2(context);
		if (isWifi == false) {
			WifiUtils.setWifiEnabledAndWait(context, true);
		}
		// True means this call switched Wi-Fi on, which tells the caller it must switch it off
		// again afterwards.
		return !isWifi;
	}	
}
