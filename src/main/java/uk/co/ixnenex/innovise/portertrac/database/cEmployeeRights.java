package uk.co.ixnenex.innovise.portertrac.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.text.ParseException;
import java.util.ArrayList;

public class cEmployeeRights extends aDatabaseTable {
	private static final String TAG = "cEmployeeRights";
	
    //SQLite compatible names for the columns in the database for each property
    public static final String kNAME_OF_COL_GradeID = "ER_GradeID";
    public static final String kNAME_OF_COL_RightID = "ER_RightID";

	public static final String kNAME_OF_TABLE = "tbl_ER_EmployeeRights";
	/**
	 * getAllColumns returns this array itself, so every caller shares one instance.
	 */
	protected static final String[] kALL_COLS = new String[] {
		kNAME_OF_COL_GradeID,
		kNAME_OF_COL_RightID
	};
            
    /**
     * The table name is appended as a path segment to kBASE_URI, e.g.
     * kBASE_URI/tbl_ER_EmployeeRights.
     */
    public static final Uri kCONTENT_URI = kBASE_URI.buildUpon().appendPath(kNAME_OF_TABLE).build();

    //Data types of columns
    private static final String kTYPE_OF_COL_GradeID = "INTEGER";
    private static final String kTYPE_OF_COL_RightID = "INTEGER";

    
    /*
        ###############################################################################################################
        
        Local variables pointing to data from the DB needed for this business object
        
        ###############################################################################################################
    */
    public int GradeID = -1;
	public int RightID = -1;
	
    /*
        ###############################################################################################################
        
        Contructors
        
        ###############################################################################################################
    */
    public cEmployeeRights() {}
    public cEmployeeRights(Cursor c) throws ParseException { this(); LoadFromCursor(c); }
    
    /*
        ###############################################################################################################
        
        Core database methods
        
        ###############################################################################################################
    */
    //Maps the fields in the current cursor record onto the local instance of this business object
    @Override
    public void LoadFromCursor(Cursor c) throws ParseException {
    	/*
    	 * Load grade ID as an INTEGER
    	 */
    	if ((c.getColumnIndex(cEmployeeRights.kNAME_OF_COL_GradeID) == -1)
    			|| (c.isNull(c.getColumnIndexOrThrow(cEmployeeRights.kNAME_OF_COL_GradeID)))) {
    		// A missing column or a NULL value loads as 0, not the -1 default. So a loaded object
    		// never keeps -1 from an absent column.
    		GradeID = 0;
    	} else {
	    	GradeID = c.getInt(
	    			c.getColumnIndexOrThrow(cEmployeeRights.kNAME_OF_COL_GradeID)
	    			);
    	}

    	/*
    	 * Load right ID as an INTEGER
    	 */
    	if ((c.getColumnIndex(cEmployeeRights.kNAME_OF_COL_RightID) == -1)
    			|| (c.isNull(c.getColumnIndexOrThrow(cEmployeeRights.kNAME_OF_COL_RightID)))) {
    		RightID = 0;
    	} else {
	    	RightID = c.getInt(
	    			c.getColumnIndexOrThrow(cEmployeeRights.kNAME_OF_COL_RightID)
	    			);
    	}
    }

	@Override
    //If the row doesn't exist create it
    protected boolean SaveToDatabase(SQLiteDatabase db) {
    	ContentValues cv = ToContentValues();
    	
    	// The update writes back the same key values it matches on, so it changes nothing and only
    	// reports whether the (GradeID, RightID) pair already exists. A count below 1 means no row
    	// matched, and the pair is inserted instead.
    	if (db.updateWithOnConflict(
    			cEmployeeRights.kNAME_OF_TABLE, 
    			cv,
		        cEmployeeRights.kNAME_OF_COL_GradeID + "=? AND " + cEmployeeRights.kNAME_OF_COL_RightID + "=?",
		        new String[]{
			        String.valueOf(GradeID),
			        String.valueOf(RightID)
		        },
		        SQLiteDatabase.CONFLICT_IGNORE) < 1) {
	        //They youmust have an insert on the passed in content uri for the record to get added to sync table
	        return db.insert(cEmployeeRights.kNAME_OF_TABLE, null, cv) >= 0;
	    }
	    else {
	    	return true;
	    }
    }

	//If the row doesn't exist create it
    public boolean SaveToDatabase(ContentResolver cr) {
    	ContentValues cv = ToContentValues();
    	
    	// This does the same existence check as the SQLiteDatabase overload, but through the
    	// content provider. A count below 1 falls through to an insert on kCONTENT_URI.
    	if (cr.update(
    			cEmployeeRights.kCONTENT_URI, 
    			cv,
		        cEmployeeRights.kNAME_OF_COL_GradeID + "=? AND " + cEmployeeRights.kNAME_OF_COL_RightID + "=?",
		        new String[]{
		        	String.valueOf(GradeID),
			        String.valueOf(RightID)
			    }
			    ) < 1) {
	        //They you must have an insert on the passed in content uri for the record to get added to sync table
	        return cr.insert(cEmployeeRights.kCONTENT_URI, cv) != null;
	    }
	    else {
	    	return true;
	    }
    }
    	
   	/*
        ###############################################################################################################
        
        Required methods for the content providers to work correctly
        
        ###############################################################################################################
    */
	protected ContentValues ToContentValues() {
		//Create a ContentValues object to store the data in
        ContentValues ret = new ContentValues();
        
        //Store the fields that need to go into the DB into a new row in a ContentValue object
		ret.put(cEmployeeRights.kNAME_OF_COL_GradeID, GradeID);
		ret.put(cEmployeeRights.kNAME_OF_COL_RightID, RightID);
		
		return ret;
	}

    @Override
    protected boolean DeleteFromDatabase(SQLiteDatabase db) {
        // Returns false when no row has this GradeID/RightID pair.
        return db.delete(
                cEmployeeRights.kNAME_OF_TABLE,
                cEmployeeRights.kNAME_OF_COL_GradeID + "=? AND " + cEmployeeRights.kNAME_OF_COL_RightID + "=?",
                new String[]{String.valueOf(GradeID), String.valueOf(RightID)}
        ) > 0;
    }

    public boolean DeleteFromDatabase(ContentResolver cr) {
        return cr.delete(
                cEmployeeRights.kCONTENT_URI,
                cEmployeeRights.kNAME_OF_COL_GradeID + "=? AND " + cEmployeeRights.kNAME_OF_COL_RightID + "=?",
                new String[]{String.valueOf(GradeID), String.valueOf(RightID)}
        ) > 0;
    }

    @Override
    protected boolean LoadFromDatabase(SQLiteDatabase db) throws ParseException {
	    return LoadFromDatabase(
	    		db.query(
						cEmployeeRights.kNAME_OF_TABLE, 
						null,
						cEmployeeRights.kNAME_OF_COL_GradeID + "=? AND " + cEmployeeRights.kNAME_OF_COL_RightID + "=?", 
						new String[]{
				        	String.valueOf(GradeID), 
				        	String.valueOf(RightID)
			        	}, 
						null, 
						null, 
						null
				    )
		    );
    }
    
    public boolean LoadFromDatabase(ContentResolver cr) throws ParseException {
	    return LoadFromDatabase(
	    		cr.query(cEmployeeRights.kCONTENT_URI,
						null,
						cEmployeeRights.kNAME_OF_COL_GradeID + "=? AND " + cEmployeeRights.kNAME_OF_COL_RightID + "=?", 
						new String[]{
				        	String.valueOf(GradeID), 
				        	String.valueOf(RightID)
			        	}, 
						null 
				    )
		    );
    }

    /**
     * The key fields are set before the query because the selection arguments are read from them.
     */
    public boolean LoadFromDatabase(int id, int rightId, ContentResolver cr) throws ParseException {
    	/*
    	 * Store the IDs
    	 */
    	GradeID = id;
    	RightID = rightId;
    	
    	
	    return LoadFromDatabase(
	    		cr.query(cEmployeeRights.kCONTENT_URI,
						null,
						cEmployeeRights.kNAME_OF_COL_GradeID + "=? AND " + cEmployeeRights.kNAME_OF_COL_RightID + "=?", 
						new String[]{
				        	String.valueOf(GradeID), 
				        	String.valueOf(RightID)
			        	},
						cEmployeeRights.kNAME_OF_COL_GradeID + " ASC"
				    )
		    );
    }
    
    protected boolean LoadFromDatabase(Cursor c) throws ParseException {
    	try {
			if (c != null && c.getCount() != 0) {
				c.moveToFirst();
				// This loop returns on its first pass, so only the first matching row is loaded.
				// It returns false for a null or empty cursor.
				while (!(c.isAfterLast())) {
					LoadFromCursor(c);
					return true;
				}
			}
			return false;
		}
    	finally {
    		// The cursor is always closed here, even when LoadFromCursor throws, so callers must
    		// not use it after passing it in.
    		if (c != null) c.close();
    	}
    }
    
    //Return an array of all columns - used by content providers for projection
	@Override
	public String[] getAllColumns() {
		return kALL_COLS;
	}
	
	//Load a right from the grade by it's ID
    public static cEmployeeRights LoadByPKID(int gradeId, int rightId, SQLiteDatabase db) throws ParseException {
    	return mLoadByPKID(
				db.query(
						kNAME_OF_TABLE, 
						null,
						cEmployeeRights.kNAME_OF_COL_GradeID + "=? AND " + cEmployeeRights.kNAME_OF_COL_RightID + "=?", 
						new String[]{
								String.valueOf(gradeId),
								String.valueOf(rightId)
						}, 
						null, 
						null,
						cEmployeeRights.kNAME_OF_COL_GradeID + " ASC"
						)
				);
    }
    
    public static cEmployeeRights LoadByPKID(int id, int rightId, ContentResolver cr) throws ParseException {
    	return mLoadByPKID(
    			cr.query(
						cEmployeeRights.kCONTENT_URI,
						null,
						cEmployeeRights.kNAME_OF_COL_GradeID + "=? AND " + cEmployeeRights.kNAME_OF_COL_RightID + "=?", 
						new String[]{
								String.valueOf(id),
								String.valueOf(rightId)
						}, 
						cEmployeeRights.kNAME_OF_COL_GradeID + " ASC"
						)
				);
    }
    
    /*
     * Private method that does the loading from cursor
     */
    private static cEmployeeRights mLoadByPKID(Cursor c) throws ParseException {
    	cEmployeeRights ret = null;
		try {
			// For an empty cursor, moveToFirst leaves isAfterLast true, so the method returns null
			// rather than an empty object.
			c.moveToFirst();
			while (!(c.isAfterLast())) {
				ret = new cEmployeeRights();
				ret.LoadFromCursor(c);
				break;
			}
			c.close();
			// Setting c to null after the close stops the finally block from closing it a second
			// time.
			c = null;
		}
		finally {
			if (c != null) c.close();
		}
		
		return ret;
    }
    
    public static ArrayList<aDatabaseTable> LoadAll(SQLiteDatabase db) throws ParseException {
    	// Rows are sorted by GradeID only, so the order of rights within one grade is not set by
    	// this query.
    	return LoadAll(db.query(cEmployeeRights.kNAME_OF_TABLE, null, null, null, null, null, cEmployeeRights.kNAME_OF_COL_GradeID + " ASC"));
    }
    
    public static ArrayList<aDatabaseTable> LoadAll(ContentResolver cr) throws ParseException {
    	return LoadAll(cr.query(cEmployeeRights.kCONTENT_URI, null, null, null, cEmployeeRights.kNAME_OF_COL_GradeID + " ASC"));
    }
    
    public static ArrayList<aDatabaseTable> LoadAll(Cursor c) throws ParseException {
    	ArrayList<aDatabaseTable> ret = null;
    	
    	try {
    		// An empty cursor yields an empty list, not null.
    		ret = new ArrayList<aDatabaseTable>();
    		
    		c.moveToFirst();
			while (!(c.isAfterLast())) {
				cEmployeeRights currentRow = new cEmployeeRights();
				currentRow.LoadFromCursor(c);
				
				//Add to the arraylist
				ret.add(currentRow);
				currentRow = null;
				
				c.moveToNext();
			}
    		
    		c.close();
    		c = null;
    	}
    	finally {
    		if (c != null) c.close();
    	}
    	
    	return ret;
    }
    
    protected static void CreateTableIfMissing(SQLiteDatabase db) {
    	/*
		 * | Create the table if it doesn't exist or add columns that aren't
		 * | there.
		 */
		Cursor c = null;

		try {
			// The table's presence is checked in sqlite_master before choosing between checking
			// its columns and creating it.
			c = db.rawQuery(kQUERY_TABLE_EXISTS, new String[] { cEmployeeRights.kNAME_OF_TABLE });
			if (c != null && c.getCount() != 0) {
				if (c != null)
					c.close();

				/*
				 * | Make sure that every column exists
				 */
				c = db.rawQuery("PRAGMA table_info(" + cEmployeeRights.kNAME_OF_TABLE + ")", null);
				if (c != null && c.getCount() > 0) {
					/*
					 * | Create any missing columns for the table from
					 * | the column name and column type
					 */
					mCreateColumnIfMissing(db, c, cEmployeeRights.kNAME_OF_TABLE,
		        		cEmployeeRights.kNAME_OF_COL_GradeID,
		        		cEmployeeRights.kTYPE_OF_COL_GradeID
		        		);

					mCreateColumnIfMissing(db, c, cEmployeeRights.kNAME_OF_TABLE,
		        		cEmployeeRights.kNAME_OF_COL_RightID,
		        		cEmployeeRights.kTYPE_OF_COL_RightID
		        		);

				}
			} else {
				Log.d(cEmployeeRights.TAG, "Table does not exist");
        
				if (c != null) c.close();

        		/*
        		 * | Start the creation string defining the row / column
        		 * structure of the to be created table
        		 */
        		StringBuilder createStr = new StringBuilder();
        		createStr.append("CREATE TABLE ");
        		createStr.append(cEmployeeRights.kNAME_OF_TABLE);
        		createStr.append(" (");

        		/*
        		 * | Add a column definition for each name / type pair
        		 */
        		createStr.append(cEmployeeRights.kNAME_OF_COL_GradeID);
			    createStr.append(" ");
			    createStr.append(cEmployeeRights.kTYPE_OF_COL_GradeID);
			    // GradeID and RightID together form the primary key, so inserting a pair that
			    // already exists fails. This is why both save methods try an update first. The
			    // trailing comma is needed because the PRIMARY KEY clause follows the column list.
			    createStr.append(" NOT NULL , ");

			    createStr.append(cEmployeeRights.kNAME_OF_COL_RightID);
			    createStr.append(" ");
			    createStr.append(cEmployeeRights.kTYPE_OF_COL_RightID);
			    createStr.append(" NOT NULL , ");
        		
			    createStr.append("PRIMARY KEY ");
			    createStr.append("(");
			    createStr.append(cEmployeeRights.kNAME_OF_COL_GradeID);
			    createStr.append(",");
			    createStr.append(cEmployeeRights.kNAME_OF_COL_RightID);
			    createStr.append(")");
        		
        		/*
        		 * | Terminate the creation string referencing a SQLite
        		 * table
        		 */
        		createStr.append(" )");

        		/*
        		 * | Create the table
        		 */
        		db.execSQL(createStr.toString());
			}
		}
		finally {
			if (c != null) c.close();
		}
    }

	@Override
    protected String getLogicalName() {
	    return cEmployeeRights.kNAME_OF_TABLE;
    }
}
