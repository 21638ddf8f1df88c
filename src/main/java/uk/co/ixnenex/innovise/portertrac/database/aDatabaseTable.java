/*
 * Base class for the app's SQLite-backed record types. Subclasses list their columns and implement
 * save, delete and load against an open SQLiteDatabase, plus loading from a cursor row. The public
 * Save, Delete and Load wrap the single record in an array and pass it to the shared
 * cDatabaseManager. NewObjectByTableName builds an empty record from a table name. The rest are
 * helpers subclasses use: date conversion through cServerTime, JSON attribute readers that return
 * fixed values when an attribute is missing, null-tolerant equality checks, and a column-adding
 * helper for schema upgrades.
 */
package uk.co.ixnenex.innovise.portertrac.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ixnenex.innovise.portertrac.webclient.cServerTime;

// <editor-fold defaultstate="collapsed" desc="aDatabaseTable">
public abstract class aDatabaseTable
{
	//<editor-fold defaultstate="collapsed" desc="STATIC String Constants">
    protected static final String kQUERY_TABLE_EXISTS = "SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?";	
    /**
     * Selects SQLite's rowid under the column name _id, the name Android's CursorAdapter requires.
     */
    protected static final String 		kROWID_AS_ID = "rowid _id";
    public static final String 		kAUTHORITY = "uk.co.ixnenex.innovise.portertrac";
	/**
	 * IsEmptyUUID and the UUID overload of mEqual treat this value the same as null.
	 */
	public static final UUID 		kEMPTY_UUID = UUID.fromString("00000000-0000-0000-0000-000000000000");
	public static final String 		kEMPTY_UUID_STRING = "00000000-0000-0000-0000-000000000000";
	protected static final String	kEMPTY_DATE= "1970-01-01T00:00:00Z";
	protected static final String 	kEMPTY_DECIMAL_STRING = "0";
	/**
	 * Both formats start with a comma, so they only append after an attribute already written. The
	 * string form quotes the value and the other does not: formatting "Name" and "X" gives
	 * ,"Name":"X" and ,"Name":X.
	 */
	protected static final String 	kJSON_FORMAT_NONSTRING_ATTR = ",\"%s\":%s";
	protected static final String 	kJSON_FORMAT_STRING_ATTR = ",\"%s\":\"%s\"";
	protected static final String 	kNAME_OF_COL_LocalId = "LocalId";
	/**
	 * Thirty-six characters fit a UUID in its standard text form.
	 */
	protected static final String 	kTYPE_OF_COL_LocalId = "VARCHAR(36)";

    protected static final String k_ID = "rowid _id";
	//</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc="aDatabaseTable - Loading">
    public abstract String[] getAllColumns();
    protected abstract String getLogicalName();
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="aDatabaseTable - Database Operations">
    public void Save(Context context) throws Exception
    {
    	// A one-element array lets single-record calls share the manager's batch path; Delete and
    	// Load below do the same.
    	aDatabaseTable[] arrTable = new aDatabaseTable[] { this };
    	cDatabaseManager.getInstance().Save(arrTable, context);
    }

    public void Delete(Context context) throws Exception
    {
    	aDatabaseTable[] arrTable = new aDatabaseTable[] { this };
    	cDatabaseManager.getInstance().Delete(arrTable, context);
    }

    public boolean Load(Context context) throws Exception
    {
    	aDatabaseTable[] arrTable = new aDatabaseTable[] { this };
    	return cDatabaseManager.getInstance().Load(arrTable, context);
    }

    /**
     * These hooks receive a database that is already open; the public Save, Delete and Load reach
     * them through cDatabaseManager.
     */
    protected abstract boolean SaveToDatabase(SQLiteDatabase db) throws ParseException;
    protected abstract boolean DeleteFromDatabase(SQLiteDatabase db);
    protected abstract boolean LoadFromDatabase(SQLiteDatabase db) throws ParseException;
    public abstract void LoadFromCursor(Cursor cursor) throws ParseException;

    /**
     * Matching ignores case. An unrecognised name returns null, so callers must check before use.
     */
    public static aDatabaseTable NewObjectByTableName(String tableName)
    {
    	if (tableName.equalsIgnoreCase(cBuildings.kNAME_OF_TABLE))
    		return new cBuildings();
    	else if (tableName.equalsIgnoreCase(cEmployeeRights.kNAME_OF_TABLE))
    		return new cEmployeeRights();
    	else if (tableName.equalsIgnoreCase(cEmployees.kNAME_OF_TABLE))
    		return new cEmployees();
    	else if (tableName.equalsIgnoreCase(cLocations.kNAME_OF_TABLE))
    		return new cLocations();
    	else if (tableName.equalsIgnoreCase(cMessageQueue.kNAME_OF_TABLE))
    		return new cMessageQueue();
    	else if (tableName.equalsIgnoreCase(cPdaSystemInfo.kNAME_OF_TABLE))
    		return new cPdaSystemInfo();
    	else if (tableName.equalsIgnoreCase(cRooms.kNAME_OF_TABLE))
    		return new cRooms();
    	else if (tableName.equalsIgnoreCase(cSystemSettings.kNAME_OF_TABLE))
    		return new cSystemSettings();
    	else if (tableName.equalsIgnoreCase(cTasks.kNAME_OF_TABLE))
    		return new cTasks();
    	else if (tableName.equalsIgnoreCase(cTaskTypes.kNAME_OF_TABLE))
    		return new cTaskTypes();
    	else if (tableName.equalsIgnoreCase(cTransports.kNAME_OF_TABLE))
    		return new cTransports();
    	else
    		return null;
    }
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="mUTILITY Functions - Conversions">
    protected String mDateToStringISO_Z(java.util.Date date)
    {
    	return cServerTime.dateToString_ISO(date);
    }

    String mDateToString(java.util.Date date)
    {
    	return cServerTime.dateToString_SQL(date);
    }

    java.util.Date mStringToDate(String string) throws ParseException
    {
    	return cServerTime.stringToDate_SQL(string);
    }

    /**
     * Unlike mStringToDate, a parse failure here is printed and returns null instead of throwing,
     * so callers must handle a null date.
     */
    protected java.util.Date mStringToDateISO_Z(String dateString)
    {
    	try
    	{
			return cServerTime.stringToDate_ISO(dateString);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
			return null;
		}
    }

    /**
     * A missing attribute logs a warning and returns null, which the typed readers below turn into
     * their own fallbacks. A nested object comes back as its JSON text, and any other value comes
     * back through getString.
     */
    String mGetAttributeValueString(JSONObject json, String attribute) throws JSONException
    {
    	if(!json.has(attribute))
    	{
    		Log.w(this.getClass().getName(), "JSON Missing Attribute==" + attribute + " \nJSON==" + json.toString());
    		return null;
    	}
    	
    	Object obj = json.get(attribute);
    	if (obj instanceof JSONObject)
    		return ((JSONObject)obj).toString();
    	else
    		return json.getString(attribute);
    }

    /**
     * A missing attribute yields -1, which cannot be told apart from a real -1. Text that is not
     * an integer, such as "4.5", throws NumberFormatException.
     */
    int mGetAttributeValueInt(JSONObject json, String attribute) throws JSONException
    {
    	String value = mGetAttributeValueString(json, attribute);
    	if(value == null)
    		return -1;
    	
    	return Integer.parseInt(value);
    }

    double mGetAttributeValueDouble(JSONObject json, String attribute) throws JSONException
    {
    	String value = mGetAttributeValueString(json, attribute);
    	if(value == null)
    		return -1;
    	
    	return Double.parseDouble(value);
    }

    /**
     * Missing gives null. A malformed value makes UUID.fromString throw IllegalArgumentException.
     */
    UUID mGetAttributeValueUUID(JSONObject json, String attribute) throws JSONException
    {
    	String value = mGetAttributeValueString(json, attribute);
    	if(value == null)
    		return null;
    	
    	return UUID.fromString(value);
    }

    /**
     * Missing gives false. parseBoolean is true only for "true" in any case, so "1" or "yes" read
     * as false.
     */
    Boolean mGetAttributeValueBoolean(JSONObject json, String attribute) throws JSONException
    {
    	String value = mGetAttributeValueString(json, attribute);
    	if(value == null)
    		return false;
    	
    	return Boolean.parseBoolean(value);
    }

    Float mGetAttributeValueFloat(JSONObject json, String attribute) throws JSONException, ParseException
    {
    	String value = mGetAttributeValueString(json, attribute);
    	if(value == null)
    		return (float) -1;
    	
    	return Float.parseFloat(value);
    }

	/**
	 * Missing gives null. Non-numeric text makes the BigDecimal constructor throw
	 * NumberFormatException.
	 */
	BigDecimal mGetAttributeValueBigDecimal(JSONObject json, String attribute) throws JSONException, ParseException
	{
		String value = mGetAttributeValueString(json, attribute);
    	if(value == null)
    		return null;
    	
    	return new BigDecimal(value);
	}
	//</editor-fold>

	// <editor-fold defaultstate="collapsed" desc="mUTILITY Functions - Equality">	
   	static boolean mEqual(UUID uuidL, UUID uuidR)
		{
			if (IsEmptyUUID(uuidL) && IsEmptyUUID(uuidR))
				return true;
			else if (uuidL == null || uuidR == null)
				return false;
			else
				return uuidL.equals(uuidR);
		}
		/**
		 * Null and "" count as equal. When only one side is null, the other is non-empty and the
		 * result is false.
		 */
		static boolean mEqual(String stringL, String stringR)
		{
	        if (TextUtils.isEmpty(stringL) && TextUtils.isEmpty(stringR))
	            return true;
	        else if (stringL == null || stringR == null)
	            return false;
	        else
	            return stringL.equals(stringR);
		}
		/**
		 * Fields are read in the default time zone. For example, 10:15:05 and 10:15:59 on the same
		 * day are equal, while 10:15:59 and 10:16:00 are not.
		 */
		static boolean mEqual(Date dateL, Date dateR)
		{	
			boolean returnValue = false;
			if (null == dateL && null == dateR)
				returnValue = true;
			else if (null != dateL && null != dateR)
			{
				// Compared down to the minute only; seconds are ignored
				Calendar calL = Calendar.getInstance();
				calL.setTime(dateL);
				Calendar calR = Calendar.getInstance();
				calR.setTime(dateR);
				
				if (   calL.get(Calendar.DAY_OF_MONTH) 	== calR.get(Calendar.DAY_OF_MONTH)
					&& calL.get(Calendar.MONTH) 		== calR.get(Calendar.MONTH)
					&& calL.get(Calendar.YEAR) 			== calR.get(Calendar.YEAR)

					&& calL.get(Calendar.HOUR_OF_DAY) 	== calR.get(Calendar.HOUR_OF_DAY)
					&& calL.get(Calendar.MINUTE) 		== calR.get(Calendar.MINUTE)
					)
					returnValue = true;
			}
				
			return returnValue;
		}
		/**
		 * Java picks the overload from the static types, so a UUID or String passed as Object
		 * lands here. Then null no longer equals the empty UUID or "".
		 */
		static boolean mEqual(Object objectL, Object objectR)
		{
			// Two nulls are equal; a null never equals a non-null
			if (objectL == null && objectR == null)
				return true;
			if (objectL != null && objectR != null)
				return objectL.equals(objectR);
			
			return false;
		}
	// </editor-fold>
		
	// <editor-fold defaultstate="collapsed" desc="mUTILITY Functions - Table Creation/Manipulation">
    static void mCreateColumnIfMissing(SQLiteDatabase db, Cursor cr, String tableName, String colName, String colDefinition)
    {
    	// An empty cursor leaves the table untouched
    	boolean columnMissing = false;

    	if (cr.moveToFirst())
    	{
    		columnMissing = true;
	        while (!cr.isAfterLast())
	        {
	        	if (cr.getColumnIndex("name") > -1)
	        		if (cr.getString(cr.getColumnIndex("name")).equalsIgnoreCase(colName))
	        		{
	        			columnMissing = false;
	        			break;
	        		}
	
	        	cr.moveToNext();
	        }
    	}
    	
        if(columnMissing)	// Add the new column
        {
        	// Existing rows get NULL in the new column unless colDefinition supplies a default.
        	db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + colName + " " + colDefinition + " NULL");
        }
    }
	// </editor-fold>
	
	// <editor-fold defaultstate="collapsed" desc="Statics">	
	public static boolean IsEmptyUUID(UUID uuidL)
	{
		// Null counts as empty, as does the all-zero UUID.
		return uuidL != null ? uuidL.equals(kEMPTY_UUID) : true;
	}
	// </editor-fold>
	
   public static final Uri 		kBASE_URI = Uri.parse("content://" + aDatabaseTable.kAUTHORITY);
}
// </editor-fold>
