package com.wellenia.bleandroiddevelopmentkit;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.Arrays;

public class WelleniaBleSdk {
	@Keep
	public static final String BLE_SERVICE_UUID = "ad11cf40-063f-11e5-be3e-0002a5d5c51b";
	@Keep
	public static final String BLE_CONTROL_CHARACTERISTIC_UUID = "bf3fbd80-063f-11e5-9e69-0002a5d5c503";
	@Keep
	public static final String BLE_READ_LOG_CHARACTERISTIC_UUID = "bf3fbd80-063f-11e5-9e69-0002a5d5c501";

	// Implemented in the native library (stand-in: WelleniaNative)
	public final WelleniaNative lob = new WelleniaNative();
	public final String 	getPrefName() { return WelleniaNative.getPrefName(); }
	public final void 	initialize() { lob.initialize(); }
	public final String 	encryptData( long lPremier, long lEntier) { return lob.encryptData(context, lPremier, lEntier); }
	public final void 	generateSeed(long lMacAPart1,
											   long lMacAPart2,
								   	   	   	   long lMacAPart3,
								   	   	   	   long lMacAPart4,
								   	   	   	   long lMacAPart5,
								   	   	   	   long lMacAPart6) {
		lob.generateSeed(lMacAPart1, lMacAPart2, lMacAPart3, lMacAPart4, lMacAPart5, lMacAPart6);
	}
	
	public Context context;							// Context obj that is initialize once
	public String macAddress = "";						// String to store MAC address value
	
	@Keep
	public WelleniaBleSdk (Context context) {			// Constructor with context paramater
		new ArrayList<String>();
		this.context = context;
		this.context.getSharedPreferences(getPrefName(), 0);
	}
		
	// techniques to build number from two parts of the hex number, and project into blecode
	// convert to binary, link them together and then convert back to hex and perform required techniques to get the blecode
	public final String buildBizCode(long lMasterCodePart1, long lMasterCodePart2) {
		String bizCode = "";
		// Encrypt data into binary string and connect them
		
		String encryptedData = encryptData( lMasterCodePart1, lMasterCodePart2 );
		Log.d("BLEEncryptUtils", "onReturnChar: " + encryptedData);
		// splits into bits using "," as separator and output only the bits into bitPart1 and bitPart2.
		String [] bitsPart = encryptedData.split(",");
		String bitPart1 = bitsPart[0];
		String bitPart2 = bitsPart[1];
		long lTempLong1 			= Long.parseLong( bitPart1 );
		//convert the bits into int and then use the codes below to convert into Hex
		int iTempInt1 				= (int) lTempLong1;
		long lTempLong2 			= Long.parseLong( bitPart2 );
		int iTempInt2	  			= (int) lTempLong2;
		
		String binaryString1 	= Integer.toBinaryString(iTempInt1);
		Log.d("BLEEncryptUtils", "binary part1: " + binaryString1);
		String binaryString2 	= Integer.toBinaryString(iTempInt2);
		Log.d("BLEEncryptUtils", "binary part2: " + binaryString2);
		
		//Still for conversion from binary -> Hex
		long lNewTempLong1 		= Long.parseLong( binaryString1, 2 );
		String returnHex1 = Long.toHexString(lNewTempLong1).toUpperCase();
		
		long lNewTempLong2 		= Long.parseLong( binaryString2, 2 );
		String returnHex2 = Long.toHexString(lNewTempLong2).toUpperCase();
		
		//Check if length of string  == 7 (number of characters/alphabet) and adds another character to it if it fulfills the condition above.
		int currReturnHexLength = returnHex1.length();
		if (currReturnHexLength<8) {	//Add 0's in front accordingly for reaching a min. of 8 digits
			if (currReturnHexLength==7) {		//Final result must be of 8 digits
				returnHex1 = "0"+returnHex1;
			}
		}
		currReturnHexLength = returnHex2.length();
		if (currReturnHexLength<8) {	//Add 0's in front accordingly for reaching a min. of 8 digits
			if (currReturnHexLength==7) {		//Final result must be of 8 digits
				returnHex2 = "0"+returnHex2;
			}
		}
		Log.d("BLEEncryptUtils", "returnHex: " + returnHex1);	//Perform verification on final output
		Log.d("BLEEncryptUtils", "returnHex: " + returnHex2);	//Perform verification on final output
		//Concat Hex
		StringBuilder sbBizCode = new StringBuilder("A1");
		sbBizCode.append(returnHex1);
		sbBizCode.append(returnHex2);
		bizCode = sbBizCode.toString();
		Log.d("BLEEncryptUtils", "onConvertBiz: " + bizCode);
		return bizCode;
	}
	
	// Input: string of mac address, seeds the native encoder with its six parts
	@Keep
	public boolean setMacAddress(String macAddress) {
		initialize();
		this.macAddress = macAddress;
		String returnMacAd = this.macAddress.toUpperCase();
		Log.d("BLEEncryptUtils","returnMacAd: " + returnMacAd);
		
		String array1[] = returnMacAd.split(":");			// Assigns each portion separated by ":" as a cell in the array
		long[] result = new long[array1.length];
		for (int count = 0; count < result.length; count += 1) {
			String array12 = array1[count];
			Log.d("BLEEncryptUtils","returnArray12: " + array12);             //debug
			result[count] = Long.parseLong(array12, 16);
		}
		Log.d("BLEEncryptUtils","returnArray1: " + Arrays.toString(result));			//Debug
		generateSeed(result[0], result[1], result[2], result[3], result[4], result[5]);
		return true;
	}
	
	@Keep
	public byte[] getParamBle2(int operation, String sphRev, String cardUUID){
		String cardPrefix = "30656365";
		String uuid = "A16010";
		String extractPrefix = "A1";
		String cardPrefixValue = sphRev;
		String doorControlCardParam = "";
		String[] returnArray = new String[2];
		long lCodePart1 = 0 ;
		long lCodePart2 = 0 ;
		byte[] bizCode = null;
		uuid = uuid.replace(extractPrefix, "").trim();
		if (cardPrefixValue.equalsIgnoreCase("")) {
			cardPrefixValue = "01";
		}

		if (operation == 1){
			cardPrefix = "30656365";
		} else if (operation == 2){
			cardPrefix = "31353832";
		} else if (operation == 3){
			cardPrefix = "31396661";
		}

		doorControlCardParam = uuid+cardPrefix+cardPrefixValue+cardUUID;
		int sizeOfArray = doorControlCardParam.length()/2;    //get the length of the whole String to find the size of the array of char
		returnArray[0] = doorControlCardParam.substring(0,sizeOfArray);
		returnArray[1]= doorControlCardParam.substring(sizeOfArray);
		lCodePart1 = Long.parseLong(returnArray[0], 16);//Generate code
		lCodePart2 = Long.parseLong(returnArray[1], 16);
		bizCode = hexToBytes(buildBizCode(lCodePart1, lCodePart2));     //the final command, converted into bytes
		return bizCode;
	}

	@Keep
	public byte[] getParamBle16(int operation, String sphRev, String keyFoldID) {

		//Local  Variable-------------------------------------------------
		String cardPrefix = "";
		String uuid = "A10601";
		String extractPrefix = "A1";
		String cardPrefixValue = sphRev;
		String doorControlCardParam = "";
		String[] returnArray = new String[2];
		long lCodePart1 = 0 ;
		long lCodePart2 = 0 ;
		byte[] bizCode = null;
		uuid = uuid.replace(extractPrefix, "").trim();
		
    	if (cardPrefixValue.equalsIgnoreCase("")) {
    		cardPrefixValue = "01";
    	}
    	
    	switch (operation) {
		case 2:
			cardPrefix = "31353832";
			break;
		case 3:
			cardPrefix = "31396661";
			break;
		case 4:
			cardPrefix = "32306165";
			break;
		case 5:
			cardPrefix = "32363434";
			break;
		case 6:
			cardPrefix = "33303532";
			break;
		case 7:
			cardPrefix = "33383234";
			break;
		case 8:
			cardPrefix = "33393432";
			break;
		case 9:
			cardPrefix = "33666636";
			break;
		case 10:
			cardPrefix = "34366161";
			break;
		case 11:
			cardPrefix = "34643565";
			break;
		case 12:
			cardPrefix = "35326634";
			break;
		case 13:
			cardPrefix = "35383861";
			break;
		case 14:
			cardPrefix = "36303563";
			break;
		case 15:
			cardPrefix = "36383265";
			break;
		case 16:
			cardPrefix = "36646334";
			break;
		default:
			cardPrefix = "30656365";
    	}
		
		doorControlCardParam = uuid+cardPrefix+cardPrefixValue+keyFoldID;
		int sizeOfArray = doorControlCardParam.length()/2;    //get the length of the whole String to find the size of the array of char
		returnArray[0] = doorControlCardParam.substring(0,sizeOfArray);
		returnArray[1]= doorControlCardParam.substring(sizeOfArray);
		
		lCodePart1 = Long.parseLong(returnArray[0], 16);//Generate code
		lCodePart2 = Long.parseLong(returnArray[1], 16);
		bizCode = hexToBytes(buildBizCode(lCodePart1, lCodePart2));     //the final command, converted into bytes
		return bizCode;
	}
	
	@Keep
	public byte[] getParamCard(String card, int operation) {
		// Check input legitimacy
		if (macAddress.isEmpty()) {
			Log.e("getParamCard()", "Make sure setMacAddress() is called before using this function");
			return null;
		}
		if (card.length() <= 0 || card.length() > 10) {
			Log.e("getParamCard()", "Input must be string of not more than 10 digit");
			return null;
		}
		
		String command;
		if (operation == OPERATION_ADD) {
			command = "A40501"+cardToHex(card);
			Log.d("WelleniaBleSdk", command);
			return hexToBytes(command);
		} else if (operation == OPERATION_DELETE) {
			command = "A40500"+cardToHex(card);
			Log.d("WelleniaBleSdk", command);
			return hexToBytes(command);
		} else {
			Log.e("getParamCard()", "Error! Check operation constant!");
			return null;
		}
	}

	@Keep
	public byte[] getParamKeyfold(String id, int operation) {
		// Check input legitimacy
		if (macAddress.isEmpty()) {
			Log.e("getParamKeyfold()", "Make sure setMacAddress() is called before using this function");
			return null;
		}
		if (id.length() < 6) {
			Log.e("getParamKeyFold()", "Input id must be more than 6 Hex digits!");
			return null;
		}
		
		String command;
		if (operation == OPERATION_ADD) {
			command = "A30401"+id;
			Log.d("getParamKeyfold()", command);
			return hexToBytes(command);
		} else if (operation == OPERATION_DELETE) {
			command = "A30400"+id;
			Log.d("getParamKeyfold()", command);
			return hexToBytes(command);
		} else {
			Log.e("getParamKeyFold()", "Error! Check operation constant!");
			return null;
		}
	}
	
	@Keep
	public byte[] getParamCardClear() {
		if (!macAddress.isEmpty()) {
			return hexToBytes("A405FF");
		} else {
			Log.e("getParamCardClear()", "Make sure setMacAddress() is called before using this function");
			return null;
		}
	}
	
	@Keep
	public byte[] getParamKeyfoldClear() {
		if (!macAddress.isEmpty()) {
			return hexToBytes("A304FF");
		} else {
			Log.e("getParamKeyfoldClear()", "Make sure setMacAddress() is called before using this function");
			return null;
		}
	}
	
	private static String cardToHex(String card) {
		String hex = Long.toHexString(Long.parseLong(card));
		return hex.length() % 2 == 0 ? hex : "0" + hex;
	}

	//Conversion function
	//to convert from Hexstring to Bytestring
	public static byte[] hexToBytes(String s) {
		byte[] data = new byte[s.length()/2];
		for (int i=0; i<data.length; i++) {
			data[i] = (byte) Integer.parseInt(s.substring(i*2, i*2+2), 16);
		}
		return data;
	}
	
	@Keep
	public static final int OPERATION_DELETE = 1;
	@Keep
	public static final int OPERATION_ADD = 2;

}
