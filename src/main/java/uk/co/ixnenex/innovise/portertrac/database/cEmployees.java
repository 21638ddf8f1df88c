package uk.co.ixnenex.innovise.portertrac.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.text.ParseException;
import java.util.ArrayList;

/**
 * 	Maps a record in tbl_EM_Employees, plus methods for accessing it.
 */
public class cEmployees extends aDatabaseTable {

	/**
	 * 	The logging identifier for this class.
	 * 
	 */
	private static final String TAG = "cEmployees";

	/** The name of the database table. */
	public static final String	kNAME_OF_TABLE 					= "tbl_EM_Employees";

	/** The content URI for the database table. */
	public static final Uri 	kCONTENT_URI 					= kBASE_URI.buildUpon().appendPath(kNAME_OF_TABLE).build();

	/** Name of column: The employee's building. */
	public static final String 	kNAME_OF_COL_BuildingID    		= "EM_BuildingID";

	/** Name of column: The employee's staff number. */
	public static final String 	kNAME_OF_COL_EmployeeID 		= "EM_EmployeeID";

	/** Name of column: The employees name. */
	public static final String	kNAME_OF_COL_EmployeeName 		= "EM_EmployeeName";

	/** Name of column: The employees replacement initials. */
	public static final String	kNAME_OF_COL_Initials 			= "EM_Initials";

	/** Name of column: The employees alternate password. */
	public static final String	kNAME_OF_COL_UserPassword 		= "EM_UserPassword";

	/** Name of column: Whether they are active, ie whether they are working. */
	public static final String	kNAME_OF_COL_Active 			= "EM_Active";

	/** Name of column: Whether they are a porter. */
	public static final String 	kNAME_OF_COL_IsPorter 			= "EM_IsPorter";

	/** Name of column: The employee's grade. */
	public static final String	kNAME_OF_COL_Grade 				= "EM_Grade";

	/** Type of column: The employee's building. */
	private static final String kTYPE_OF_COL_BuildingID    		= "INTEGER";

	/** Type of column: The employee's staff number. */
	private static final String kTYPE_OF_COL_EmployeeID 		= "INTEGER";

	/** Type of column: The employees name. */
	private static final String	kTYPE_OF_COL_EmployeeName 		= "TEXT";

	/** Type of column: The employees replacement initials. */
	private static final String	kTYPE_OF_COL_Initials 			= "TEXT";

	/** Type of column: The employees alternate password. */
	private static final String	kTYPE_OF_COL_UserPassword 		= "TEXT";

	/** Type of column: Whether they are active, ie whether they are working. */
	private static final String	kTYPE_OF_COL_Active 			= "INTEGER";

	/** Type of column: Whether they are a porter. */
	private static final String kTYPE_OF_COL_IsPorter 			= "INTEGER";

	/** Type of column: The employee's grade. */
	private static final String	kTYPE_OF_COL_Grade 				= "INTEGER";

	/**
	 * List of all columns in the employees table. If a new column is defined,
	 * append it to this list. If the order appears out of order, the new column
	 * was probably inserted out of this order.
	 * 
	 */
	protected static final String [] kALL_COLS = {kNAME_OF_COL_BuildingID, kNAME_OF_COL_EmployeeID, kNAME_OF_COL_EmployeeName, kNAME_OF_COL_Initials, kNAME_OF_COL_UserPassword, kNAME_OF_COL_Active, kNAME_OF_COL_IsPorter, kNAME_OF_COL_Grade};

	/*
	 * The fields for this object.
	 */
	public  int		 			BuildingID			= -1;
	/**
	 * BuildingID and EmployeeID together form the primary key. Every save, delete and load by
	 * instance matches rows on both, so set them before calling those methods; left at -1 they
	 * match rows keyed -1.
	 */
	public  int					EmployeeID		 	= -1;
	public  String	 			EmployeeName		= null;
	public  String	 			Initials			= null;
	public  String	 			UserPassword		= null;
	public  int					Active				= -1;
	public  int		 			IsPorter			= -1;
	public  int		 			Grade				= -1;

	/**
	 * Create a blank, empty object.
	 */
	public cEmployees() {}

	/**
	 * 	Create an object from the database for the current cursor row. Do not close
	 * the cursor when using this method to create the instance.
	 *
	 * @param cusCurrentRow The cursor from which to peel data.
	 * @throws ParseException 
	 */
	public cEmployees(Cursor cusCurrentRow) throws ParseException {
		this();
		// Reads only the cursor's current row. It neither moves nor closes the cursor, so the
		// caller keeps ownership and can keep iterating.
		this.LoadFromCursor(cusCurrentRow);
	}

	/* (non-Javadoc)
	 * @see uk.co.ixnenex.innovise.portertrac.database.aDatabaseTable#LoadFromCursor(android.database.Cursor)
	 */
	@Override
	public void LoadFromCursor(Cursor cusAllColumns) throws ParseException {
		// A column missing from the cursor or holding NULL leaves ints at 0 and strings at null,
		// never at the -1 field defaults. A loaded object therefore cannot be told apart from a
		// stored 0. The same rule applies to every column below.
		if (cusAllColumns.getColumnIndex(kNAME_OF_COL_BuildingID) != -1 && !cusAllColumns.isNull(cusAllColumns.getColumnIndexOrThrow(kNAME_OF_COL_BuildingID)))
			this.BuildingID = cusAllColumns.getInt(cusAllColumns.getColumnIndexOrThrow(kNAME_OF_COL_BuildingID));
		else
			this.BuildingID = 0;
	
		if (cusAllColumns.getColumnIndex(kNAME_OF_COL_EmployeeID) != -1 && !cusAllColumns.isNull(cusAllColumns.getColumnIndexOrThrow(kNAME_OF_COL_EmployeeID)))
			this.EmployeeID = cusAllColumns.getInt(cusAllColumns.getColumnIndexOrThrow(kNAME_OF_COL_EmployeeID));
		else
			this.EmployeeID = 0;
	
		if (cusAllColumns.getColumnIndex(kNAME_OF_COL_EmployeeName) != -1 && !cusAllColumns.isNull(cusAllColumns.getColumnIndexOrThrow(kNAME_OF_COL_EmployeeName)))
			this.EmployeeName = cusAllColumns.getString(cusAllColumns.getColumnIndexOrThrow(kNAME_OF_COL_EmployeeName));
		else
			this.EmployeeName = null;
	
		if (cusAllColumns.getColumnIndex(kNAME_OF_COL_Initials) != -1 && !cusAllColumns.isNull(cusAllColumns.getColumnIndexOrThrow(kNAME_OF_COL_Initials)))
			this.Initials = cusAllColumns.getString(cusAllColumns.getColumnIndexOrThrow(kNAME_OF_COL_Initials));
		else
			this.Initials = null;
	
		if (cusAllColumns.getColumnIndex(kNAME_OF_COL_UserPassword) != -1 && !cusAllColumns.isNull(cusAllColumns.getColumnIndexOrThrow(kNAME_OF_COL_UserPassword)))
			this.UserPassword = cusAllColumns.getString(cusAllColumns.getColumnIndexOrThrow(kNAME_OF_COL_UserPassword));
		else
			this.UserPassword = null;
	
		if (cusAllColumns.getColumnIndex(kNAME_OF_COL_Active) != -1 && !cusAllColumns.isNull(cusAllColumns.getColumnIndexOrThrow(kNAME_OF_COL_Active)))
			this.Active = cusAllColumns.getInt(cusAllColumns.getColumnIndexOrThrow(kNAME_OF_COL_Active));
		else
			this.Active = 0;
	
		if (cusAllColumns.getColumnIndex(kNAME_OF_COL_IsPorter) != -1 && !cusAllColumns.isNull(cusAllColumns.getColumnIndexOrThrow(kNAME_OF_COL_IsPorter)))
			this.IsPorter = cusAllColumns.getInt(cusAllColumns.getColumnIndexOrThrow(kNAME_OF_COL_IsPorter));
		else
			this.IsPorter = 0;
	
		if (cusAllColumns.getColumnIndex(kNAME_OF_COL_Grade) != -1 && !cusAllColumns.isNull(cusAllColumns.getColumnIndexOrThrow(kNAME_OF_COL_Grade)))
			this.Grade = cusAllColumns.getInt(cusAllColumns.getColumnIndexOrThrow(kNAME_OF_COL_Grade));
		else
			this.Grade = 0;
	}

	/* (non-Javadoc)
	 * @see uk.co.ixnenex.innovise.portertrac.database.aDatabaseTable#SaveToDatabase(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	protected boolean SaveToDatabase(SQLiteDatabase sqdDatabaseToUse) {
		ContentValues	cvaValuesToSave	= this.ToContentValues();
	
		// The WHERE clause matches the composite key, and the values also carry both key columns.
		// A matched row is rewritten with the same key, and CONFLICT_REPLACE resolves any unique
		// clash by replacing the clashing row.
		int numRowsUpdated = sqdDatabaseToUse.updateWithOnConflict(kNAME_OF_TABLE, cvaValuesToSave, kNAME_OF_COL_BuildingID +"=? AND "+kNAME_OF_COL_EmployeeID+"=?", new String[] {String.valueOf(this.BuildingID), String.valueOf(this.EmployeeID)}, SQLiteDatabase.CONFLICT_REPLACE);
		// Zero rows updated means no row has this key yet, so the same values are inserted. insert
		// returns -1 on failure.
		if (numRowsUpdated < 1) {
			// Insert the record.
			long id = sqdDatabaseToUse.insert(kNAME_OF_TABLE, null, cvaValuesToSave);
	
			// The value will be negative for failed saves, otherwise the row index of the record.
			// This should be zero-based, but we'll take anything.
			if (id < 0)
				return false;
	
			// Saved successfully.
			return true;
		}
	
		// Saved successfully.
		return true;
	}

	/**
	 * Saves this object to the database passed in.
	 * 
	 * @param cntResolver
	 *            The ContentResolver for accessing the SQLite store.
	 * @return True if the save was successful, false if not.
	 */
	public boolean SaveToDatabase(ContentResolver cntResolver) {
		// Update the record.
		ContentValues cvaValuesToSave = this.ToContentValues();
	
		// Same update-then-insert order as the SQLiteDatabase overload. This one goes through the
		// content URI, where a failed insert returns a null Uri instead of -1.
		int numRowsUpdated = cntResolver.update(kCONTENT_URI, cvaValuesToSave, kNAME_OF_COL_BuildingID +"=? AND "+kNAME_OF_COL_EmployeeID+"=?", new String[] {String.valueOf(this.BuildingID), String.valueOf(this.EmployeeID)});
		if (numRowsUpdated < 1) {
			// Insert the record.
			Uri idBack = cntResolver.insert(kCONTENT_URI, cvaValuesToSave);
	
			// The value will be null for failed saves, otherwise the URI of the new record.
			if (idBack == null)
				return false;
	
			// Saved successfully.
			return true;
		}
	
		// Saved successfully.
		return true;
	}

	/**
	 * Converts the fields of this object into values for saving.
	 */
	protected ContentValues ToContentValues() {
		// Save the values we have.
		ContentValues cvaValuesToSave = new ContentValues();
		
		// The key columns are always written, including -1 when the fields were never set.
		cvaValuesToSave.put(kNAME_OF_COL_BuildingID, this.BuildingID);

		cvaValuesToSave.put(kNAME_OF_COL_EmployeeID, this.EmployeeID);

		// putNull is used, not an omitted key, so an update clears a stored value. A column left
		// out of ContentValues would keep its old value on update.
		if (this.EmployeeName == null)
			cvaValuesToSave.putNull(kNAME_OF_COL_EmployeeName);
		else
			cvaValuesToSave.put(kNAME_OF_COL_EmployeeName, this.EmployeeName);

		if (this.Initials == null)
			cvaValuesToSave.putNull(kNAME_OF_COL_Initials);
		else
			cvaValuesToSave.put(kNAME_OF_COL_Initials, this.Initials);

		if (this.UserPassword == null)
			cvaValuesToSave.putNull(kNAME_OF_COL_UserPassword);
		else
			cvaValuesToSave.put(kNAME_OF_COL_UserPassword, this.UserPassword);

		// Active, IsPorter and Grade are always written, so -1 is stored if the object was never
		// loaded or assigned.
		cvaValuesToSave.put(kNAME_OF_COL_Active, this.Active);

		cvaValuesToSave.put(kNAME_OF_COL_IsPorter, this.IsPorter);

		cvaValuesToSave.put(kNAME_OF_COL_Grade, this.Grade);

		return cvaValuesToSave;
	}

	/* (non-Javadoc)
	 * @see uk.co.ixnenex.innovise.portertrac.database.aDatabaseTable#DeleteFromDatabase(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	protected boolean DeleteFromDatabase(SQLiteDatabase sqdDatabaseToUse) {

		// delete returns the count of rows removed. With one row per composite key, any count
		// above zero is success, and 0 means no row had this key.
		long idBack = sqdDatabaseToUse.delete(kNAME_OF_TABLE, kNAME_OF_COL_BuildingID +"=? AND "+kNAME_OF_COL_EmployeeID+"=?", new String[] {String.valueOf(this.BuildingID), String.valueOf(this.EmployeeID)});

		// The value will be as many as were deleted, otherwise there were none.
		// We are assuming one row per primary key, so here any value greater than zero is a win.
		if (idBack <= 0)
			return false;

		// Deleted successfully.
		return true;
	}

	/**
	 * Deletes the item as defined by the keys in this object. Note that no
	 * childern will be deleted as no relationships are specified.
	 * 
	 * @param cntResolver
	 *            The ContentResolver for accessing the SQLite store.
	 * @return True if the delete was successful, false if not.
	 */
	public boolean DeleteFromDatabase(ContentResolver cntResolver) {
		// Delete the record.
		long idBack = cntResolver.delete(kCONTENT_URI, kNAME_OF_COL_BuildingID +"=? AND "+kNAME_OF_COL_EmployeeID+"=?", new String[] {String.valueOf(this.BuildingID), String.valueOf(this.EmployeeID)});

		// The value will be as many as were deleted, otherwise there were none.
		// We are assuming one row per primary key, so here any value greater than zero is a win.
		if (idBack <= 0)
			return false;

		// Deleted successfully.
		return true;
	}

	/* (non-Javadoc)
	 * @see uk.co.ixnenex.innovise.portertrac.database.aDatabaseTable#LoadFromDatabase(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	protected boolean LoadFromDatabase(SQLiteDatabase sqdDatabaseToUse) throws ParseException 
	{
		// Passing null columns selects every column, which LoadFromCursor expects. The cursor is
		// closed by LoadFromDatabase(Cursor).
		Cursor cusAllColumns = sqdDatabaseToUse.query(kNAME_OF_TABLE, null, kNAME_OF_COL_BuildingID +"=? AND "+kNAME_OF_COL_EmployeeID+"=?", new String[] {String.valueOf(this.BuildingID), String.valueOf(this.EmployeeID)}, null, null, null);

		return this.LoadFromDatabase(cusAllColumns);
	}

	/**
	 * Loads this object from the database passed in. Note that LoadByPKID() is
	 * preferred over creating an instance and then using this method, as that
	 * method is static and this is not.
	 * 
	 * @param cntResolver
	 *            The ContentResolver for accessing the SQLite store.
	 * @return True if the load was successful, false if not.
	 * 
	 * @see cEmployees#LoadByPKID(int, int, ContentResolver)
	 * @see cEmployees#LoadByPKID(int, int, SQLiteDatabase)
	 */
	public boolean LoadFromDatabase(ContentResolver cntResolver) throws ParseException {
		// Pull data from the row.
		Cursor cusAllColumns = cntResolver.query(kCONTENT_URI, null, kNAME_OF_COL_BuildingID +"=? AND "+kNAME_OF_COL_EmployeeID+"=?", new String[] {String.valueOf(this.BuildingID), String.valueOf(this.EmployeeID)}, null);

		// The lookup uses the current BuildingID and EmployeeID, so both must be set first.
		return this.LoadFromDatabase(cusAllColumns);
	}

	/**
	 * Loads this object from the database passed in. Note that LoadByPKID() is
	 * preferred over creating an instance and then using this method, as that
	 * method is static and this is not.
	 * 
	 * @param buildingId
	 *            The ID of the building.
	 * @param employeeId
	 *            The ID of the employee.
	 * @param cntResolver
	 *            The ContentResolver for accessing the SQLite store.
	 * @return True if the load was successful, false if not.
	 * 
	 * @see cEmployees#LoadByPKID(int, int, ContentResolver)
	 * @see cEmployees#LoadByPKID(int, int, SQLiteDatabase)
	 */
	public boolean LoadFromDatabase(int buildingId, int employeeId, ContentResolver cntResolver) throws ParseException {
		// The key fields are set before the query. On a failed load the object keeps the requested
		// key, and its other fields keep their earlier values.
		this.BuildingID = buildingId;
		this.EmployeeID = employeeId;

		// Pull data from the row.
		Cursor cusAllColumns = cntResolver.query(kCONTENT_URI, null, kNAME_OF_COL_BuildingID +"=? AND "+kNAME_OF_COL_EmployeeID+"=?", new String[] {String.valueOf(buildingId), String.valueOf(this.EmployeeID)}, kNAME_OF_COL_BuildingID +" ASC");

		return this.LoadFromDatabase(cusAllColumns);
	}

	/**
	 * Loads this object from the database passed in, assuming the cursor passed
	 * is at the row required.
	 * 
	 * @param cusDatabase
	 *            The cursor from which the data will be retrieved.
	 * @return True if the load was successful, false if not.
	 * @throws ParseException 
	 */
	protected boolean LoadFromDatabase(Cursor cusDatabase) throws ParseException {

		// The finally block closes the cursor on every path, including the early returns and any
		// exception from LoadFromCursor. Callers must not use the cursor afterwards. A null
		// cursor, which a ContentResolver query may return, gives false.
		try {
			// If no data, fail out. Else wind on.
			if ((cusDatabase == null) || (cusDatabase.getCount() == 0))
				return false;

			// Pull data from the row.
			cusDatabase.moveToFirst();
			// Only the first row is read. The WHERE clause matches the full primary key, so at
			// most one row exists.
			if (cusDatabase.isAfterLast() == false) {
				LoadFromCursor(cusDatabase);
			} else {
				return false;
			}
		} finally {
			// If not null.
			if (cusDatabase != null) {
				// Close it.
				cusDatabase.close();
			}
		}

		// Default return.
		return true; 
	}

	/* (non-Javadoc)
	 * @see uk.co.ixnenex.innovise.portertrac.database.aDatabaseTable#getAllColumns()
	 */
	@Override
	public String[] getAllColumns() {
		// The same static array is returned on every call.
		return kALL_COLS;
	}

	/**
	 * Create an object of this type loaded from the values in the database for
	 * the primary key.
	 *
	 * @param buildingId The building ID of the row required.
	 * @param employeeIdNumber The employee ID of the row required.
	 * @param sqdDatabaseToUse The database from which the data is to be taken.
	 * @return An object with the data from the row specified, or null if such a row does not exist.
	 * @throws ParseException 
	 */
	public static cEmployees LoadByPKID(int buildingId, int employeeIdNumber, SQLiteDatabase sqdDatabaseToUse) throws ParseException {
		// The ORDER BY has no effect on which row is taken, because the WHERE clause matches the
		// full primary key.
		Cursor cusAllColumns = sqdDatabaseToUse.query(kNAME_OF_TABLE, null, kNAME_OF_COL_BuildingID +"=? AND "+kNAME_OF_COL_EmployeeID+"=?", new String[] {String.valueOf(buildingId), String.valueOf(employeeIdNumber)}, null, null, kNAME_OF_COL_BuildingID + " ASC");

		return mLoadByPKID(cusAllColumns);
	}

	/**
	 * Create an object of this type loaded from the values in the database for
	 * the primary key.
	 *
	 * @param buildingId The building ID of the row required.
	 * @param employeeIdNumber The employee ID of the row required.
	 * @param cntResolver The ContentResolver for accessing the SQLite store.
	 * @return An object with the data from the row specified, or null if such a row does not exist.
	 * @throws ParseException 
	 */
	public static cEmployees LoadByPKID(int buildingId, int employeeIdNumber, ContentResolver cntResolver) throws ParseException {
		Cursor cusAllColumns = cntResolver.query(kCONTENT_URI, null, kNAME_OF_COL_BuildingID +"=? AND "+kNAME_OF_COL_EmployeeID+"=?", new String[] {String.valueOf(buildingId), String.valueOf(employeeIdNumber)}, kNAME_OF_COL_BuildingID + " ASC");

		return mLoadByPKID(cusAllColumns);
	}

	/**
	 * Internal-use method that returns an object from the supplied cursor.
	 * 
	 * @param cusAllColumns
	 *            The cursor from which to take data. It should be positioned
	 *            pre-beginning of expected data.
	 * @return An object with data from the row specified, or null if such a row
	 *         does not exist.
	 */
	private static cEmployees mLoadByPKID(Cursor cusAllColumns) throws ParseException {
		// The object which will be returned.
		cEmployees empReturned = null;

		// The cursor is closed in the finally block whether or not a row was found or loading
		// threw.
		try {
			// Pull data from the row.
			cusAllColumns.moveToFirst();
			// No row leaves empReturned null, which is how callers learn the key does not exist.
			// Only the first row is used, since the query matches the full key.
			if (cusAllColumns.isAfterLast() == false) {
				// Create a new object.
				  empReturned = new cEmployees();
	
				// Load the object.
				empReturned.LoadFromCursor(cusAllColumns);
			}
		} finally {
			// If not null.
			if (cusAllColumns != null) {
				// Close it.
				cusAllColumns.close();
			}
		}

		// Done.
		return empReturned;
	}

	/**
	 * Load all data from the database and return it as an ArrayList.
	 * 
	 * @param sqdDatabaseToUse
	 *            The SQLitedatabase to open and read.
	 * @return An ArrayList of items of this type containing all records from
	 *         the database.
	 */
	public static ArrayList<aDatabaseTable> LoadAll(SQLiteDatabase sqdDatabaseToUse) throws ParseException {

		// Get the data.
		Cursor cusAllData = sqdDatabaseToUse.query(kNAME_OF_TABLE, null, null, null, null, null, kNAME_OF_COL_BuildingID + " ASC");

		return LoadAll(cusAllData);
	}

	/**
	 * Load all data from the database and return it as an ArrayList.
	 * 
	 * @param cntResolver
	 *            The ContentResolver for accessing the SQLite store.
	 * @return An ArrayList of items of this type containing all records from
	 *         the database.
	 * @throws ParseException 
	 */
	public static ArrayList<aDatabaseTable> LoadAll(ContentResolver cntResolver) throws ParseException {

		// Get the data.
		Cursor cusAllData = cntResolver.query(kCONTENT_URI, null, null, null, kNAME_OF_COL_BuildingID + " ASC");

		return LoadAll(cusAllData);
	}

	/**
	 * Loads data from a cursor into an ArrayList.
	 * 
	 * @param cusAllColumns
	 *            The source cursor.
	 * @return An ArrayList of items of this type containing all records from
	 *         the database.
	 * @throws ParseException 
	 */
	public static ArrayList<aDatabaseTable> LoadAll(Cursor cusAllColumns) throws ParseException { 

		// The object which will be returned.
		ArrayList<aDatabaseTable> aryReturned = new ArrayList<aDatabaseTable>(); 

		// An empty cursor leaves the list empty rather than returning null. The cursor is closed
		// on every path, so the caller must not reuse it.
		try
		{
			cusAllColumns.moveToFirst();
			while (cusAllColumns.isAfterLast() == false) {
				// A fresh instance is created per row because LoadFromCursor overwrites every
				// field. Reusing one object would make every list entry the same reference.
				cEmployees empNext = new cEmployees();
				empNext.LoadFromCursor(cusAllColumns);
				aryReturned.add(empNext);
				// Rows keep the cursor's order, which the two LoadAll queries set to ascending
				// BuildingID.
				cusAllColumns.moveToNext();
			}
		} finally {
			// If not null.
			if (cusAllColumns != null) {
				// Close it.
				cusAllColumns.close();
			}
		}

		// Done.
		return aryReturned;
	}

	/**
	 * 	Create the table for this object if it does not exist.
	 *
	 * @param sqdDatabaseToUse The database to which the table is to be added.
	 * @throws SQLiteException 
	 */
	protected static void CreateTableIfMissing(SQLiteDatabase sqdDatabaseToUse) {
		Cursor cusTestForTable = null;
		try {
			// The table name is bound as a parameter against sqlite_master. One or more rows means
			// the table already exists.
			cusTestForTable = sqdDatabaseToUse.rawQuery(kQUERY_TABLE_EXISTS, new String[] {kNAME_OF_TABLE});
	
			if ((cusTestForTable == null) || (cusTestForTable.getCount() == 0)) {
				// The table is missing, so create it.
				Log.d(TAG, "Table does not exist");
				// This check cursor is closed before execSQL, and the variable is set to null so
				// the finally block does not close it twice.
				if (cusTestForTable != null) {
					cusTestForTable.close();
					cusTestForTable = null;
				}
					
				// Write the table.
				sqdDatabaseToUse.execSQL("CREATE TABLE "+kNAME_OF_TABLE+" (" +
											kNAME_OF_COL_BuildingID +" "+kTYPE_OF_COL_BuildingID	+" NOT NULL " + ", "+
											kNAME_OF_COL_EmployeeID +" "+kTYPE_OF_COL_EmployeeID	+" NOT NULL " + ", "+
											kNAME_OF_COL_EmployeeName +" "+kTYPE_OF_COL_EmployeeName	+"  " + ", "+
											kNAME_OF_COL_Initials +" "+kTYPE_OF_COL_Initials	+"  " + ", "+
											kNAME_OF_COL_UserPassword +" "+kTYPE_OF_COL_UserPassword	+"  " + ", "+
											kNAME_OF_COL_Active +" "+kTYPE_OF_COL_Active	+"  " + ", "+
											kNAME_OF_COL_IsPorter +" "+kTYPE_OF_COL_IsPorter +"  " + ", "+
											kNAME_OF_COL_Grade +" "+kTYPE_OF_COL_Grade	+"  " +
											", PRIMARY KEY ("+kNAME_OF_COL_BuildingID+","+kNAME_OF_COL_EmployeeID+") )"); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				// See if we need to add any new columns - use PRAGMA.
				cusTestForTable.close();
				cusTestForTable = null;

				cusTestForTable = sqdDatabaseToUse.rawQuery("PRAGMA table_info("+kNAME_OF_TABLE+")", null);
				if ((cusTestForTable != null) && (cusTestForTable.getCount() > 0)) {
					mCreateColumnIfMissing(sqdDatabaseToUse, cusTestForTable, kNAME_OF_TABLE, kNAME_OF_COL_BuildingID,		kTYPE_OF_COL_BuildingID);
					mCreateColumnIfMissing(sqdDatabaseToUse, cusTestForTable, kNAME_OF_TABLE, kNAME_OF_COL_EmployeeID,		kTYPE_OF_COL_EmployeeID);
					mCreateColumnIfMissing(sqdDatabaseToUse, cusTestForTable, kNAME_OF_TABLE, kNAME_OF_COL_EmployeeName,	kTYPE_OF_COL_EmployeeName);
					mCreateColumnIfMissing(sqdDatabaseToUse, cusTestForTable, kNAME_OF_TABLE, kNAME_OF_COL_Initials,		kTYPE_OF_COL_Initials);
					mCreateColumnIfMissing(sqdDatabaseToUse, cusTestForTable, kNAME_OF_TABLE, kNAME_OF_COL_UserPassword,	kTYPE_OF_COL_UserPassword);
					mCreateColumnIfMissing(sqdDatabaseToUse, cusTestForTable, kNAME_OF_TABLE, kNAME_OF_COL_Active,			kTYPE_OF_COL_Active);
					mCreateColumnIfMissing(sqdDatabaseToUse, cusTestForTable, kNAME_OF_TABLE, kNAME_OF_COL_IsPorter,		kTYPE_OF_COL_IsPorter);
					mCreateColumnIfMissing(sqdDatabaseToUse, cusTestForTable, kNAME_OF_TABLE, kNAME_OF_COL_Grade,			kTYPE_OF_COL_Grade);
				}
			}
		} finally {
			// Release resources.
			if (cusTestForTable != null) {
				cusTestForTable.close();
				cusTestForTable = null;
			}
		}
	}

	/* (non-Javadoc)
	 * @see uk.co.ixnenex.innovise.portertrac.database.aDatabaseTable#getLogicalName()
	 */
	@Override
	protected String getLogicalName() {
		// The logical name is the table name itself.
		return kNAME_OF_TABLE;
	}

}
