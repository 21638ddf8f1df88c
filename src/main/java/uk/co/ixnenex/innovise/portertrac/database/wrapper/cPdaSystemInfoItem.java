package uk.co.ixnenex.innovise.portertrac.database.wrapper;

import android.content.Context;
import android.text.TextUtils;

import java.util.Date;
import java.util.Hashtable;

import uk.co.ixnenex.innovise.portertrac.database.cPdaSystemInfo;
import uk.co.ixnenex.innovise.portertrac.webclient.cServerTime;

public class cPdaSystemInfoItem extends cPdaSystemInfo
{

	public static final String kDEFAULT_LicenceID = "-1";
	public static final String kDEFAULT_LastMsgNumber = "0";
	public static final boolean kDEFAULT_UnregistrationPending = false;
	
	/**
	 * Dictionary of all the configuration settings
	 */
	private static Hashtable<eSettingNameEnumerator, String> mhshSettingsDictionary;
	
	/**
	 * Enumerator containing all the setting names. Corresponds to the items in the database
	 *
	 */
	public enum eSettingNameEnumerator
	{
		UNKNOWN("Unknown"),	
		LICENCE_ID("LicenceID"), 
		CORE_DB_LAST_UPDATED("CoreDbLastUpdated"),
		LAST_MSG_NUMBER("LastMsgNumber"),
		UNREGISTRATION_PENDING("UnregistrationPending");
		
		private final String mstrName;
	     
		private eSettingNameEnumerator(String name)
	    {
			mstrName = name;
	    }
		 
	     public String getEnumID() {
	             return mstrName;
	     }
	     
	     public String getEnumIdAsString() {
	             return mstrName;
	     }
	     
	     public String getName()
	     {
	             return mstrName;
	     }
	    
		public static eSettingNameEnumerator getByEnumID(String strNameToMatch)
	     {
	    	 for (eSettingNameEnumerator eEnum : values())
	         {
	                 if (eEnum.getName().equals(strNameToMatch))
	                 {
	                         return eEnum;
	                 }
	         }
	         return UNKNOWN;
	     }
	
	}
	


	/**
	 * Helper function that gets the string value and converts it to a date
	 */
	public static Date GetValueForNameAsDate(eSettingNameEnumerator settingToGet, Context ctx) throws Exception
	{
		String strValueForName = GetValueForName(settingToGet,ctx);
		Date dteValueForName = cServerTime.stringToDate_SQL(strValueForName);
		return dteValueForName;
	}
	
	/**
	 * Helper function that gets the string value and converts it to an int
	 */
	public static int GetValueForNameAsInt(eSettingNameEnumerator settingToGet, Context ctx) throws Exception
	{
		String strValueForName = GetValueForName(settingToGet,ctx);
		int intValueForName = Integer.parseInt(strValueForName); 
		return intValueForName;
	}

	/**
	 * Gets the value. First tries the inner dictionary. Second, gets it form the database, if that fails it uses a default value
	 * @param settingToGet The name of the setting to get
	 * @param ctx The Activity's context for loading etc...
	 * @return The value for the settingToGet name
	 */
	public static String GetValueForName(eSettingNameEnumerator settingToGet, Context ctx) throws Exception
	{
		// Create the data dictionary if it isn't there already
		if (mhshSettingsDictionary == null)
		{
			mhshSettingsDictionary = new Hashtable<eSettingNameEnumerator, String>();		
		}
		if (mhshSettingsDictionary.containsKey(settingToGet))
		{
			return mhshSettingsDictionary.get(settingToGet);
		}
		else
		{
			// Try to load the value from the database
			cPdaSystemInfo newPdaSystemInfo = new cPdaSystemInfo();
			newPdaSystemInfo.SettingName = settingToGet.getEnumID();
			if (newPdaSystemInfo.Load(ctx))
			{
				return newPdaSystemInfo.SettingValue;
			}
		}
		
		String strSettingNameToSave;
		switch(settingToGet)
		{			
		case LICENCE_ID:
			strSettingNameToSave = kDEFAULT_LicenceID;
			break;
		case CORE_DB_LAST_UPDATED:
			strSettingNameToSave = cServerTime.kSQLite_MIN_DATE_STRING;
			break;
		case LAST_MSG_NUMBER:
			strSettingNameToSave = kDEFAULT_LastMsgNumber;
			break;
		case UNREGISTRATION_PENDING:
			strSettingNameToSave = String.valueOf(kDEFAULT_UnregistrationPending);
			break;
		default :
			return null;
		}
		
		mhshSettingsDictionary.put(settingToGet,strSettingNameToSave);
		
		return strSettingNameToSave;
				
	}
	
	public static void SetValueForName(eSettingNameEnumerator settingToSet, String strValue, Context ctx) throws Exception
	{
		// Get the current value
		String strSettingNameToSave = GetValueForName(settingToSet, ctx);
		
		// If the stored value is the same as the value being saved no need to do it
		if (TextUtils.isEmpty(strSettingNameToSave) ||
				strSettingNameToSave.equalsIgnoreCase(strValue) == false)
		{
			// Update the inner dictionary
			mhshSettingsDictionary.put(settingToSet,strValue);
			
			// Save the setting to the database
			cPdaSystemInfo newPdaSystemInfo = new cPdaSystemInfo();
			newPdaSystemInfo.SettingName = settingToSet.getName();
			newPdaSystemInfo.SettingValue = strValue;
			newPdaSystemInfo.Save(ctx);
		}
	}	
	
	/**
	 * Resets the PdaSystemInfo.
	 */
	public static void Reset()
	{
		if (mhshSettingsDictionary != null)
		{
			mhshSettingsDictionary.clear();
		}
	}
}
