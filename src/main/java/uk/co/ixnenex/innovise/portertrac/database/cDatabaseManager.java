package uk.co.ixnenex.innovise.portertrac.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import uk.co.ixnenex.innovise.portertrac.R;
import uk.co.ixnenex.innovise.portertrac.cApplicationData;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cMessageQueueItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cSystemSettingsItem;
import uk.co.ixnenex.innovise.portertrac.webclient.cServerTime;
import uk.co.ixnenex.sdk.io.cFile;

/**
 * Process-wide singleton that serialises all access to one SQLiteDatabase behind a single
 * ReentrantLock. The lock is reentrant, so query can call execSQL and mCustomQueryCursor while
 * they take the same lock again.
 */
public class cDatabaseManager
{
     //region Constants
	private static final String TAG = "cDatabaseManager";
	
	public static final int SAFE_MAX_VARIABLE_NUMBER = 900;
	
	public static final String kURI_USER_LOGIN			= "user-login";
	public static final String kURI_USER_RIGHTS			= "user-rights";
	public static final String kURI_TASK_LIST			= "task-list";
	
	public static final String kURI_DELETE_COMS_QUEUE	        = "delete-coms-queue";
	public static final String kURI_DELETE_EMPLOYEE_RIGHTS       = "delete-employee-rights";
	public static final String kURI_DELETE_ALL_FROM_TABLE        = "delete-all-from-table";
	//endregion
	
	//region Static instance
	private static final cDatabaseManager moInstance = new cDatabaseManager();
	public static cDatabaseManager getInstance() { return moInstance; }
    //endregion

    //region Members
	private SQLiteDatabase moDatabase = null;
	private ReentrantLock moThreadingLock;
	private Condition moTransactionLockCondition;
	private boolean mblnTransaction;
	private cDatabaseHelper moDatabaseHelper;
	//endregion

    //region Locking and transaction methods
	/**
	 * Attempts to start an explicit transaction on the database
	 * 
	 * @param poContext - Application context
	 *
	 */
	public void beginTransaction(Context poContext) throws IllegalStateException
	{
		moThreadingLock.lock();
		try
		{
			// Throws only while the flag is set and the database is open. A closed or reopened
			// database has had its flag cleared by mOpenDatabase or mCloseDatabase.
			if (mblnTransaction && moDatabase != null && moDatabase.isOpen())
				throw new IllegalStateException("A transaction is already open on the database");

			mOpenDatabase(poContext);
			
			moDatabase.beginTransaction();
			// The flag follows what SQLite reports rather than being set to true unconditionally.
			mblnTransaction = moDatabase.inTransaction();
			moTransactionLockCondition.signalAll();
		}
		finally
		{
			moThreadingLock.unlock();
		}
	}
	
	/**
	 * Moves an open transaction to the state where it will be closed with pending changes saved
	 * 
	 * @param poContext - Application context
	 *
	 */
	public void setTransactionSuccessful(Context poContext) throws IllegalStateException
	{
		moThreadingLock.lock();
		try
		{
			// Throws only when neither the flag nor SQLite reports a transaction.
			if (!mblnTransaction && !moDatabase.inTransaction())
				throw new IllegalStateException("There is no open transaction on the database");
			
			moDatabase.setTransactionSuccessful();
		}
		finally
		{
			moThreadingLock.unlock();
		}
	}
	
	/**
	 * Closes an open transaction. Changes will be committed only if the transaction is in the
	 * state where it will be closed with pending changes saved
	 * 
	 * @param poContext - Application context
	 *
	 */
	public void endTransaction(Context poContext) throws IllegalStateException
	{
		moThreadingLock.lock();
		try
		{
			if (!mblnTransaction && !moDatabase.inTransaction())
				throw new IllegalStateException("There is no open transaction on the database");
			
			try
			{
				moDatabase.endTransaction();
			}
			finally
			{
				// Cleared and signalled even if endTransaction throws, so threads waiting in
				// CloseDatabase or the queue checks are never left blocked.
				mblnTransaction = false;
				moTransactionLockCondition.signalAll();
			}
		}
		finally
		{
			moThreadingLock.unlock();
		}			
	}
	
	/**
	 * Executes a SQL query that does not return a result. Provides locking
	 * to ensure any further database access while the query is running is suspended.
	 * 
	 * @param psURI - Custom uri identifying the query to run
	 * @param paryParamaters - Optional array of arguments for the query (the table name for kURI_DELETE_ALL_FROM_TABLE)
	 * @param poContext - Application context
	 * @return true if the query was successful (as far as we can tell!), false if the query was not recognized
     */
	public boolean execSQL(String psURI, String[] paryParamaters, Context poContext) throws Exception{
		String lsSQL;
		// URI matching ignores case. An unrecognised URI returns false before the lock is taken,
		// so it costs nothing when query probes it.
		if(psURI.equalsIgnoreCase(kURI_DELETE_COMS_QUEUE))
		{
			lsSQL = "DELETE FROM tbl_MQ_MessageQueue";
		}
		else if(psURI.equalsIgnoreCase(kURI_DELETE_EMPLOYEE_RIGHTS))
		{
			lsSQL = "DELETE FROM tbl_ER_EmployeeRights";
		}
		else if(psURI.equalsIgnoreCase(kURI_DELETE_ALL_FROM_TABLE))
		{
			if(paryParamaters == null || paryParamaters.length != 1 || TextUtils.isEmpty(paryParamaters[0]))
				throw new Exception("uri kURI_DELETE_ALL_FROM_TABLE expects 1 arguments, table name");

			// Only a name for which NewObjectByTableName returns an object is concatenated into
			// the DELETE. Any other string is rejected before it reaches SQL.
			aDatabaseTable loTable = aDatabaseTable.NewObjectByTableName(paryParamaters[0]);
			if(loTable == null)
				throw new Exception("uri kURI_DELETE_ALL_FROM_TABLE argument must be a table name");

			lsSQL = "DELETE FROM " + paryParamaters[0];
		}
		else
			return false;

		moThreadingLock.lock();
		try
		{
			mAwaitOtherThreadsTransaction();
			mOpenDatabase(poContext);
			moDatabase.execSQL(lsSQL);
		}
		finally
		{
			moThreadingLock.unlock();
		}

		return true;
	}

    /*
  	 * Retrieves database contents for a cursor.
  	 * Provides locking to ensure any further database access while the query
  	 * is running is suspended.
  	 * 
  	 * @param psTableName - Table/view to return data from
  	 * @param parySelectionColumns - Array of columns to return
  	 * @param psSelectionString - Optional selection clause to filter data with. Values
  	 * should be set to '?'. 
  	 * @param paryParamaters - Optional array of parameters to insert into '?' placeholders 
  	 * @param psSortOrder - Optional sort clause. Can contain collation keywords such as "ASC" or "DESC"
  	 * @param poContext - Application context
  	 */
	public Cursor query(String psTableName, String[] parySelectionColumns, String psSelectionString,
		String[] paryParamaters, String psSortOrder, Context poContext) throws Exception
	{
		// check for custom uri prefixes
		if(execSQL(psTableName, paryParamaters, poContext))
			return null;

		// Custom read URIs come next. A non-null cursor means the name was one of them and was
		// never treated as a table.
		Cursor loCursor = mCustomQueryCursor(psTableName, parySelectionColumns, psSelectionString, paryParamaters, psSortOrder, poContext);
		if(loCursor != null)
			return loCursor;
		
		// ensure an aDatabaseTable instance exists
		aDatabaseTable loTable = aDatabaseTable.NewObjectByTableName(psTableName);
		if (loTable == null)
		{
			if (Log.isLoggable(TAG, Log.ERROR))
				Log.e(TAG, "query - table name not valid = " + psTableName);
			
			return null;
		}
		
		if (parySelectionColumns == null)
			parySelectionColumns = loTable.getAllColumns();
		
		// Android cursors expect an "_id" column, so the row id is added
		// to the selection as "_id" if it isn't already requested.
		boolean lblIdColumnPresent = false;
		// The column is looked for case-insensitively and only in the exact form kROWID_AS_ID. A
		// column spelt any other way gets a second one appended.
		for (String lsColName : parySelectionColumns)
		{

			if (lsColName.equalsIgnoreCase(aDatabaseTable.kROWID_AS_ID))
			{
				lblIdColumnPresent = true;
				break;
			}
		}
		
		String[] laryColumns;
		if (!lblIdColumnPresent)
		{
			// Copies the columns and adds kROWID_AS_ID at the end. For example {"A", "B"} becomes
			// {"A", "B", "rowid _id"}.
			laryColumns = new String[parySelectionColumns.length + 1];
			for (int lnI = 0; lnI < parySelectionColumns.length; ++lnI)
				laryColumns[lnI] = parySelectionColumns[lnI];

			laryColumns[parySelectionColumns.length] = aDatabaseTable.kROWID_AS_ID;
		}
		else
			laryColumns = parySelectionColumns;
				
		moThreadingLock.lock();
		try
		{
			mAwaitOtherThreadsTransaction();
			mOpenDatabase(poContext);
			// Distinct query, so duplicate rows are collapsed.
			return moDatabase.query(true, psTableName, laryColumns, psSelectionString,
				paryParamaters, null, null, psSortOrder, null);
		}
		finally
		{
			moThreadingLock.unlock();
		}
	}
	//endregion

    //region Public and protected methods
 	/**
	 * Closes the database. In the event the database is under a transaction,
	 * this method will suspend until the transaction is completed before
	 * closing the database
	 * 
	 */
	public void CloseDatabase() throws InterruptedException
	{
		moThreadingLock.lock();
		try
		{
			// await releases the lock while waiting. The loop rechecks the flag because any
			// signalAll wakes every waiter.
			while (mblnTransaction)
				moTransactionLockCondition.await();

			mCloseDatabase();
		}
		finally
		{
			moThreadingLock.unlock();
		}
		
	}
 	
	/**
	 * Checks the message queue against threshold rules to decide if
	 * upload to the server is due
	 * 
	 * @param poContext - Application context
	 *
	 */
	public boolean CheckMessageQueueUploadDue(Context poContext, boolean pblnBypassThresholds) throws Exception
	{
		boolean lblUploadDue = false;
		moThreadingLock.lock();
		try
		{
			// Waits until any explicit transaction ends, so the counts below reflect committed
			// state.
			while (mblnTransaction)
				moTransactionLockCondition.await();
			mOpenDatabase(poContext);
			Cursor loCursor = null;
			try
			{
				// An aggregate without GROUP BY always yields exactly one row, even on an empty
				// table. An empty queue therefore shows up as COUNT_id 0, not as zero rows.
				String lsSQL = "SELECT " +
						"COUNT(_id) AS COUNT_id , " +
						"MIN(MQ_MessageDateTime) AS MIN_MessageDateTime , " +
						"COUNT(CASE WHEN MQ_MessageType = ? THEN 1 ELSE NULL END) AS COUNT_RESUME , " +
						"COUNT(CASE WHEN MQ_MessageType IN (?, ?) THEN 1 ELSE NULL END) AS COUNT_LOGINOUT " +
						"FROM tbl_MQ_MessageQueue ";

				String[] lsParams = new String[] {
						cMessageQueueItem.eMessageTypeEnumerator.OUT_RESUMED.getEnumIdAsString(),
						cMessageQueueItem.eMessageTypeEnumerator.OUT_LOGIN.getEnumIdAsString(),
						cMessageQueueItem.eMessageTypeEnumerator.OUT_LOGOUT.getEnumIdAsString()
				};

				loCursor = moDatabase.rawQuery( lsSQL, lsParams);
				if(loCursor != null && loCursor.getCount() > 0)
				{
					loCursor.moveToFirst();
					int lnCountId = loCursor.getInt(loCursor.getColumnIndexOrThrow("COUNT_id"));
					// Checks run in a fixed order: empty queue, bypass, size, age, resumes, then
					// login or logout. The first match returns true.
					if(lnCountId <= 0)
						return false;

					// if we're bypassing queue thresholds then we just want to know if there is anything to upload
					if(pblnBypassThresholds)
					{
						lblUploadDue = true;
						// Returning inside the try still runs both finally blocks, so the cursor
						// is closed and the lock released.
						return true;
					}

					// having found records we'll check against thresholds, size first
					if(lnCountId >= cSystemSettingsItem.GetValueForNameAsInt(cSystemSettingsItem.eSettingNameEnumerator.QUEUE_SIZE, poContext))
					{
						lblUploadDue = true;
						return true;
					}


					// QUEUE_AGE is in seconds. For example, with a limit of 60 and the oldest
					// message 90000 ms old, 90 > 60, so an upload is due.
					int lnQueueAgeLimit = cSystemSettingsItem.GetValueForNameAsInt(cSystemSettingsItem.eSettingNameEnumerator.QUEUE_AGE, poContext); // seconds
					String lsMessageDate = loCursor.getString(loCursor.getColumnIndexOrThrow("MIN_MessageDateTime"));

					Date ldQueueDate = cServerTime.stringToDate_SQL(lsMessageDate);
					Date ldCurrentDate = new Date();
					long lnAgeSpan = ldCurrentDate.getTime() - ldQueueDate.getTime(); // milliseconds
					// Strictly greater: a queue exactly at the age limit is not yet due.
					if(TimeUnit.MILLISECONDS.toSeconds(lnAgeSpan) > lnQueueAgeLimit)
					{
						lblUploadDue = true;
						return true;
					}

					// finally if there are resumes in the queue then we'll also upload
					int lnCountResume = loCursor.getInt(loCursor.getColumnIndexOrThrow("COUNT_RESUME"));
					if(lnCountResume > 0)
					{
						lblUploadDue = true;
						return true;
					}

					int lnCountLoginOut = loCursor.getInt(loCursor.getColumnIndexOrThrow("COUNT_LOGINOUT"));
					if(lnCountLoginOut > 0)
					{
						lblUploadDue = true;
						return true;
					}
				}
			}
			finally
			{
				if (loCursor != null)
					loCursor.close();
			}
			
		}
		finally
		{
			moThreadingLock.unlock();
		}
		return lblUploadDue;
	}

	/**
	 * Checks the message queue for messages waiting to be uploaded
	 * 
	 * @param poContext - Application context
	 *
	 */
	public boolean HasMessagesInQueue(Context poContext) throws Exception
	{
		boolean lblHasMessages = false;
		moThreadingLock.lock();
		try
		{
			while (mblnTransaction)
				moTransactionLockCondition.await();

			mOpenDatabase(poContext);
			Cursor loCursor = null;
			try
			{
				String lsSQL = "SELECT " +
						"COUNT(_id) AS COUNT_id " +
						"FROM tbl_MQ_MessageQueue ";

				loCursor = moDatabase.rawQuery( lsSQL, null);
				if(loCursor != null && loCursor.getCount() > 0)
				{
					loCursor.moveToFirst();
					int lnCountId = loCursor.getInt(loCursor.getColumnIndexOrThrow("COUNT_id"));
					if(lnCountId > 0)
					{
						lblHasMessages = true;
					}
				}
			}
			finally
			{
				if (loCursor != null)
					loCursor.close();
			}
		}
		finally
		{
			moThreadingLock.unlock();
		}
		return lblHasMessages;
	}

	/**
	 * Save a management group of records to the database, and as a single transaction.
	 * Note that if the database is already open under a transaction on this thread then these saves will
	 * occur in the same transaction, meaning that these changes won't be committed until the
	 * transaction is closed. Another thread's transaction is waited for.
	 * 
	 * @param lary_oTables - Array of aDatabaseTable instances to save
	 * @param poContext - Application context
	 * 
	 */
 	protected void Save(aDatabaseTable[] lary_oTables, Context poContext) throws Exception
	{
		moThreadingLock.lock();
		try
		{
			mAwaitOtherThreadsTransaction();
			mOpenDatabase(poContext);
			boolean lblOwnsTransaction;
			// A batch starts and commits its own transaction only when none is open. Otherwise it
			// joins the open one, and its rows are committed or rolled back when that transaction
			// ends.
			lblOwnsTransaction = !moDatabase.inTransaction();
			if (lblOwnsTransaction)
				moDatabase.beginTransaction();
			try
			{
				for (aDatabaseTable loTable : lary_oTables)
				{
					// A failed record throws before setTransactionSuccessful. An owned transaction
					// is then ended without success, so the whole batch is rolled back.
					if (!loTable.SaveToDatabase(moDatabase))
						throw new Exception("Could not save record to " + loTable.getLogicalName());
				}
				if (lblOwnsTransaction)
					moDatabase.setTransactionSuccessful();
			}
			finally
			{
				if (lblOwnsTransaction)
					moDatabase.endTransaction();
			}
		}
		finally
		{
			moThreadingLock.unlock();
		}
	}
		
	/**
	 * Delete a management group of records from the database, and as a single transaction.
	 * Note that if the database is already open under a transaction on this thread then these deletes will
	 * occur in the same transaction, meaning that these changes won't be committed untill the
	 * transaction is closed. Another thread's transaction is waited for.
	 * 
	 * @param lary_oTables - Array of aDatabaseTable instances to delete
	 * @param poContext - Application context
	 * 
	 */
	protected void Delete(aDatabaseTable[] lary_oTables, Context poContext) throws Exception
	{
		moThreadingLock.lock();
		try
		{
			mAwaitOtherThreadsTransaction();
			mOpenDatabase(poContext);
			boolean lblOwnsTransaction;
			
			lblOwnsTransaction = !moDatabase.inTransaction();
			if (lblOwnsTransaction)
				moDatabase.beginTransaction();
			try
			{
				for (aDatabaseTable loTable : lary_oTables)
				{
					// Same all-or-nothing rule as Save: the first failed delete throws, and an
					// owned transaction rolls back.
					if (!loTable.DeleteFromDatabase(moDatabase))
						throw new Exception("Could not delete record from " + loTable.getLogicalName());
				}
				if (lblOwnsTransaction)
					moDatabase.setTransactionSuccessful();
			}
			finally
			{
				if (lblOwnsTransaction)
					moDatabase.endTransaction();
			}
		}
		finally
		{
			moThreadingLock.unlock();
		}
	}
		
	/**
	 * Populate a management group of aDatabaseTable instances with their data.
	 * If the database is not open then it will be opened for the load and
	 * closed again afterwards.
	 * 
	 * @param lary_oTables - Array of aDatabaseTable instances to access
	 * @param poContext - Application context
	 * 
	 */
	protected boolean Load(aDatabaseTable[] lary_oTables, Context poContext) throws Exception
	{
		moThreadingLock.lock();
		try
		{
			mAwaitOtherThreadsTransaction();
			if (moDatabaseHelper == null)
				moDatabaseHelper = new cDatabaseHelper(poContext);
			
			SQLiteDatabase loDb;
			boolean lblCloseDb = false;
			// Reuses the shared connection if it is open. Otherwise it opens a temporary one,
			// which is closed afterwards and never stored in moDatabase.
			if (moDatabase != null && moDatabase.isOpen())
				loDb = moDatabase;
			else
			{
				loDb = moDatabaseHelper.getWritableDatabase();
				lblCloseDb = true;
			}
			
			try
			{
				for (aDatabaseTable loTable : lary_oTables)
				{
					// Stops at the first table that fails to load. Later tables in the array are
					// left unloaded.
					if (!loTable.LoadFromDatabase(loDb))
						return false;
				}
			}
			finally
			{
				if (lblCloseDb)
					loDb.close();
			}
		}
		finally
		{
			moThreadingLock.unlock();
		}
		
		return true;
	}
	//endregion

    //region Private methods
	private Cursor mCustomQueryCursor(String psURI, String[] parySelectionColumns, String psSelectionString, String[] paryParamaters, String psSortOrder, Context poContext) throws Exception
	{
		String lsSQL = null;
		if(psURI.equalsIgnoreCase(kURI_USER_LOGIN))
		{
			if(paryParamaters == null || paryParamaters.length != 1 || TextUtils.isEmpty(paryParamaters[0]))
				throw new Exception("uri kURI_USER_LOGIN expects 1 arguments, user name or initials");
			
			lsSQL = "SELECT * FROM tbl_EM_Employees WHERE EM_EmployeeName LIKE ?";
			if(cApplicationData.sharedInstance(poContext).OtherLoginInitials)
				lsSQL += " OR EM_Initials LIKE ?";
			
			// With initials login on, the SQL has two placeholders, so the single argument is
			// supplied twice.
			if(cApplicationData.sharedInstance(poContext).OtherLoginInitials)
				paryParamaters = new String[] {paryParamaters[0], paryParamaters[0]};
			
		}
		else if(psURI.equalsIgnoreCase(kURI_USER_RIGHTS))
		{
			if(paryParamaters == null || paryParamaters.length != 1 || TextUtils.isEmpty(paryParamaters[0]))
				throw new Exception("uri kURI_USER_RIGHTS expects 1 arguments, user grade ID");
			
			lsSQL = "SELECT * FROM tbl_ER_EmployeeRights WHERE ER_GradeID LIKE ?";
		}
		else if(psURI.equalsIgnoreCase(kURI_TASK_LIST))
		{
			if(paryParamaters == null || paryParamaters.length != 1 || TextUtils.isEmpty(paryParamaters[0]))
				throw new Exception("uri kURI_USER_RIGHTS expects 1 arguments, buildng ID");
			
			// The SQL comes from a raw resource and is run with the one caller-supplied argument.
			lsSQL = cFile.readRawResourceFile(R.raw.query_task_list, poContext);
		}
		else
			return null;
		
		moThreadingLock.lock();
		try
		{
			mAwaitOtherThreadsTransaction();
			mOpenDatabase(poContext);
			return moDatabase.rawQuery( lsSQL, paryParamaters);
		}
		finally
		{
			moThreadingLock.unlock();
		}
	}
    //endregion

    //region Private methods
	/**
	 * Called with moThreadingLock held. Another thread's explicit transaction holds the
	 * connection, and ending it needs this lock, so this waits for it to end, as the queue checks
	 * do; await releases the lock meanwhile. The thread that holds the transaction joins it.
	 */
	private void mAwaitOtherThreadsTransaction() throws InterruptedException
	{
		while (mblnTransaction && !moDatabase.inTransaction())
			moTransactionLockCondition.await();
	}

	private void mOpenDatabase(Context pContext)
	{
		if (moDatabaseHelper == null)
			moDatabaseHelper = new cDatabaseHelper(pContext);
		
		// A newly opened connection cannot carry a transaction, so the flag is cleared and waiters
		// are woken to recheck it.
		if (moDatabase == null || !moDatabase.isOpen())
		{
			moDatabase = moDatabaseHelper.getWritableDatabase();
			mblnTransaction = false;
			moTransactionLockCondition.signalAll();
		}
	}
	private void mCloseDatabase()
	{
		if (moDatabase != null)
		{
			try
			{
				// Close failures are only printed. The state below is reset either way, so the
				// next call reopens the database.
				moDatabase.close();
			}
			catch (Exception loEx)
			{
				loEx.printStackTrace();
			}
		}
		moDatabase = null;
		mblnTransaction = false;
		moTransactionLockCondition.signalAll();
	}

	/**
	 * Case-insensitive membership test. An empty list gives false.
	 */
	private boolean mListContainsString(ArrayList<String> plst_psStrings, String psValue)
	{
		for (String lsString : plst_psStrings)
		{
			if (lsString.equalsIgnoreCase(psValue))
				return true;
		}
		
		return false;
	}
	//endregion
	
	private cDatabaseManager()
	{
		moDatabase = null;
		moThreadingLock = new ReentrantLock();
		moTransactionLockCondition = moThreadingLock.newCondition();
		mblnTransaction = false;
		moDatabaseHelper = null;
	}
}
