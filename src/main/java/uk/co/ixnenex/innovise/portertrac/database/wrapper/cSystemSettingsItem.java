package uk.co.ixnenex.innovise.portertrac.database.wrapper;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

import uk.co.ixnenex.innovise.portertrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.portertrac.database.cSystemSettings;
import uk.co.ixnenex.sdk.xml.I_XMLElement;

/**
 * Setting row, plus a static cache of setting values keyed by setting name that lives until Reset.
 */
public class cSystemSettingsItem extends cSystemSettings implements I_XMLElement {
	
	//BIT Constants
	public static final int kBIT_FLAG = 0x200;
	
	//Cache Objects
	private static Hashtable<eSettingNameEnumerator, String> mhshSettingsDictionary;
	
	//Setting Defaults
	private static final String kDEFAULT_DBVersion = "10.2.3";
	private static final String kDEFAULT_BuildNumber =	"12";

	/**
	 * Defaults are held as strings because the cache and the table hold text. The minimums are
	 * applied only when a value is read through GetValueForNameAsInt.
	 */
	private static final String kDEFAULT_QueueSize = "1";
	private static final int kMINIMUM_QueueSize = 1;

	private static final String kDEFAULT_QueueAge = "1";
	private static final int kMINIMUM_QueueAge = 1;

	//Serialization Constants
	//////////////////////////////////////////
	public static final String kXML_ELEMENT_NAME = "Setting";
	public static final String kXML_GROUP_ELEMENT_NAME = "SystemSettingss";
	
	public static final String kXML_SettingID = "EmployeeID";
	public static final String kXML_SettingName = "Name";
	public static final String kXML_SettingValue_IntValue = "IntValue";
	public static final String kXML_SettingValue_DblValue = "DblValue";
	public static final String kXML_SettingValue_StrValue = "StrValue";

	/**
	 * Enumerates the names of differnet system settings
	 */
	public enum eSettingNameEnumerator {
		/**
		 * The ID is saved as SettingID and the name is matched against SY_SettingName, so neither
		 * can change without matching existing rows. UNKNOWN is what both lookups return when
		 * nothing matches.
		 */
		UNKNOWN(-1,"Unknown"),
		QUEUE_AGE(1,"QueueAge"),
		QUEUE_SIZE(2,"QueueSize"),
		DB_VERSION(3,"DBVersion"),
		BUILD_NUMBER(4,"BuildNumber"),
		CHECK_OUT_ON_TASK(5,"CheckOutOnTask");
		
		private final int mintEnumID;
		private final String mstrName;
		
		/**
		 * Constructor
		 * @param xiEnumVal		Corresponding ID of the enumerator
		 * @param xiName		Name of the enumerator
		 */
		eSettingNameEnumerator(int xiEnumVal,String xiName){
			this.mintEnumID = xiEnumVal;
			this.mstrName = xiName;
		}
		
		/**
		 * Getter for the enum id
		 * @return	The main identifier of this enumerator
		 */
		public int getEnumID(){
			return mintEnumID;
		}
		
		/**
		 * Getter for the enum id as a string
		 * @return	The main identifier of this enumerator returned as a string
		 */
		public String getEnumIdAsString(){
			return String.valueOf(mintEnumID);
		}
		/**
		 * Get the name of the enumerator as a string
		 * @return	Name as a string
		 */
		public String getName(){
			return mstrName;
		}
		
		/**
		 * Get the corresponding enumerator based on an integer ID
		 * @param	xiEnumID	Identifier of the enumerator
		 * @return	Enumerator that matches the ID or UNKNOWN if not found
		 */
		public static eSettingNameEnumerator getByEnumID(int xiEnumID){
			for (eSettingNameEnumerator suMap : eSettingNameEnumerator.values()) {
				if (suMap.getEnumID() == xiEnumID) {
					return suMap;
				}
			}
			return UNKNOWN;
		}
		
		/**
		 * Get the corresponding enumerator based on a string name
		 * @param	xiName	Name of the enumerator
		 * @return	Enumerator that matches the Name or UNKNOWN if not found
		 */
		public static eSettingNameEnumerator getByEnumID(String xiName){
			// The name match is exact and case-sensitive, unlike the tag matching in the XML
			// handlers.
			for (eSettingNameEnumerator suMap : eSettingNameEnumerator.values()) {
				if (suMap.getName().equals(xiName)) {
					return suMap;
				}
			}
			return UNKNOWN;
		}
	}
	
	/**
	 * Loads a setting from the database based on the setting name
	 * @param	xiName	The name of the setting
	 * @param 	xiCtx	The context of the current activity
	 * @return	True	The setting will be loaded
	 * 			False	Loading failed
	 * @throws	Exception
	 */
	public boolean Load(eSettingNameEnumerator xiName,Context xiCtx) throws Exception{
		String lsstrClause = kNAME_OF_COL_SettingName + "=?";
		String[] lsaBoundValues = {xiName.getName()};
		
		Cursor lscrRow = null;
		try{
			// The name is passed as a bound value, not put into the clause. If several rows share
			// the name, only the first one is loaded.
			lscrRow = cDatabaseManager.getInstance().query(cSystemSettings.kNAME_OF_TABLE, null, lsstrClause, lsaBoundValues, null, xiCtx);
			if(lscrRow != null && lscrRow.moveToFirst()){
				LoadFromCursor(lscrRow);
				return true;
			}
			return false;
		} finally {
			// Runs on every exit path, including when LoadFromCursor throws.
			if(lscrRow != null && !lscrRow.isClosed()){
				lscrRow.close();
			}
		}
	}
	
	/**
	 * Retreive a value and cast as an int
	 * @param xiName	name of the setting to retrieve
	 * @param xiCtx		Application context
	 * @return	Value from the dictionary or from the database, or the default value if not present in the database, raised to the minimum for queue settings
	 * @throws	Exception
	 */
	public static int GetValueForNameAsInt(eSettingNameEnumerator xiName,Context xiCtx) throws Exception{
		// Integer.parseInt throws NumberFormatException when the value is not numeric, or is null
		// because there is no row and no default, as for UNKNOWN and CHECK_OUT_ON_TASK. Queue
		// values are raised to their minimum: a stored "0" for QUEUE_SIZE returns 1.
		int liResult = Integer.parseInt(GetValueForName(xiName,xiCtx));
		switch (xiName) {
			case QUEUE_AGE:{
				if(liResult >= kMINIMUM_QueueAge){
					return liResult;
				}
				return kMINIMUM_QueueAge;
			}
			case QUEUE_SIZE:{
				if(liResult >= kMINIMUM_QueueSize){
					return liResult;
				}
				return kMINIMUM_QueueSize;
			}
			default:{
				//Leave it untouched
			}
		}	
		return liResult;
	}
	
	/**
	 * Retreive a value
	 * @param xiName	name of the setting to retrieve
	 * @param xiCtx		Application context
	 * @return	Value from the dictionary or from the database. If not present in the database the default value is cached and returned
	 * @throws	Exception
	 */
	public static String GetValueForName(eSettingNameEnumerator xiName,Context xiCtx) throws Exception{
		/*Hard Coded Value*/
		if(xiName == eSettingNameEnumerator.DB_VERSION){
			// DB_VERSION always returns the constant. It is never read from the table and never
			// cached.
			return kDEFAULT_DBVersion;
		}
		
		//Cache
		if(mhshSettingsDictionary == null){
			mhshSettingsDictionary = new Hashtable<eSettingNameEnumerator, String>();
		}
		// Once a name is cached, the table is not queried again for it until Reset. Changes made
		// to the table by other code are not seen until then.
		if(mhshSettingsDictionary.containsKey(xiName)){
			return mhshSettingsDictionary.get(xiName);
		}
		
		//DataSource
		cSystemSettingsItem lscSystemSettingsItem = new cSystemSettingsItem();
		if(lscSystemSettingsItem.Load(xiName, xiCtx)){
			mhshSettingsDictionary.put(xiName, lscSystemSettingsItem.SettingValue);
			return lscSystemSettingsItem.SettingValue;
		}
		
		//Default
		String lstrDefaultValue = null;
	 	// A default is cached like a stored value, so the table is not queried again for that name
	 	// until Reset.
	 	switch (xiName) {
			case UNKNOWN:{
				/*Do nothing*/
				break;
			}
			case QUEUE_AGE:{
				lstrDefaultValue = kDEFAULT_QueueAge;
				break;
			}
			case QUEUE_SIZE:{
				lstrDefaultValue = kDEFAULT_QueueSize;
				break;
			}
			case DB_VERSION:{
				lstrDefaultValue = kDEFAULT_DBVersion;
				break;
			}
			case BUILD_NUMBER:{
				lstrDefaultValue = kDEFAULT_BuildNumber;
				break;
			}
			case CHECK_OUT_ON_TASK:{
				/*Do nothing for this setting*/
				break;
			}
		}
	 	// Names without a default return null and are not cached, so every call for them queries
	 	// the table again.
	 	if(!TextUtils.isEmpty(lstrDefaultValue)){
	 		mhshSettingsDictionary.put(xiName, lstrDefaultValue);
			return lstrDefaultValue;
		}
		return null;
	}
	
	/**
	 * Set the value for a setting in the program and/or database for a given setting name
	 * @param xiName	Name of the setting
	 * @param xiValue	Value to set for the settings
	 * @throws	Exception
	 */
	public static void SetValueForName(eSettingNameEnumerator xiName,String xiValue,Context xiCtx) throws Exception{
		String lstrCurrentValue = GetValueForName(xiName,xiCtx);
		// Saves only when nothing is stored yet or the value differs ignoring case. For example,
		// current "1" and new "1" writes nothing. The cache is updated before Save, so it holds
		// the new value even if Save throws.
		if(TextUtils.isEmpty(lstrCurrentValue) || !lstrCurrentValue.equalsIgnoreCase(xiValue)){
			mhshSettingsDictionary.put(xiName, xiValue);
			cSystemSettings lscSystemSettings = new cSystemSettings();
			// The row is keyed by the enum ID and enum name, not by anything in xiValue.
			lscSystemSettings.SettingID = xiName.getEnumID();
			lscSystemSettings.SettingName = xiName.getName();
			lscSystemSettings.SettingValue = xiValue;
			lscSystemSettings.Save(xiCtx);
		}
	}
	/**
	 * Clears the settings cache
	 */
	public static void Reset(){
		// Drops all cached values, so the next reads go back to the table and defaults.
		if(mhshSettingsDictionary != null){
			mhshSettingsDictionary.clear();
		}
	}
	
	@Override
	public void Serialize(XmlSerializer serializer)
			throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag("", kXML_ELEMENT_NAME);
		serializer.attribute("", kXML_SettingID,String.valueOf(SettingID));
		if(SettingName == null){
			serializer.attribute("", kXML_SettingName, "");
		} else {
			serializer.attribute("", kXML_SettingName, SettingName);
		}
		if(SettingValue == null){
			// The value is always written under StrValue, whichever tag it was read from.
			serializer.attribute("", kXML_SettingValue_StrValue, "");
		} else {
			serializer.attribute("", kXML_SettingValue_StrValue, SettingValue);
		}
		serializer.endTag("", kXML_ELEMENT_NAME);
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (localName.equalsIgnoreCase(kXML_ELEMENT_NAME)) {
			if (attributes.getValue(kXML_SettingID) != null) {
				SettingID = Integer.parseInt(attributes.getValue(kXML_SettingID));
			}
			if (attributes.getValue(kXML_SettingName) != null) {
				SettingName = attributes.getValue(kXML_SettingName);
			}
			// When several value attributes are present, StrValue wins over DblValue, which wins
			// over IntValue.
			if (attributes.getValue(kXML_SettingValue_IntValue) != null) {
				SettingValue = attributes.getValue(kXML_SettingValue_IntValue);
			}
			if (attributes.getValue(kXML_SettingValue_DblValue) != null) {
				SettingValue = attributes.getValue(kXML_SettingValue_DblValue);
			}
			if (attributes.getValue(kXML_SettingValue_StrValue) != null) {
				SettingValue = attributes.getValue(kXML_SettingValue_StrValue);
			}
		}
	}

	public void endElement(String uri, String localName, String qName,
			String inp) throws SAXException {
		if (!localName.equalsIgnoreCase(kXML_ELEMENT_NAME)){
			if(!TextUtils.isEmpty(inp)){
				if (localName.equalsIgnoreCase(kXML_SettingID)) {
					SettingID = Integer.parseInt(inp);
				}
				if (localName.equalsIgnoreCase(kXML_SettingName)) {
					SettingName = inp;
				}
				// Any of the three value tags sets the same field. When several appear, the last
				// one read wins.
				if (localName.equalsIgnoreCase(kXML_SettingValue_IntValue) ||
					localName.equalsIgnoreCase(kXML_SettingValue_DblValue) ||
					localName.equalsIgnoreCase(kXML_SettingValue_StrValue)) {
					SettingValue = inp;
				}
			}
		}
	}
}
