/*
 * Represents one porter task row. It loads from database cursors, saves with a server-time
 * LastUpdated stamp, and reads and writes the task as an XML Task element. Related employee,
 * location, room, task type and transport objects are cached in fields. LoadFromCursor either
 * prebuilds them from joined columns or clears them, and the getters load any that are missing on
 * first use. The from and to display names are built from those cached objects and then cached
 * themselves. LoadTaskListFromDatabase turns each row of a building's task list into an item
 * through LoadFromCursor, and SetStatusChangeTimer asks the shared application data to unlock the
 * task after a configured number of seconds.
 */
package uk.co.ixnenex.innovise.portertrac.database.wrapper;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

import uk.co.ixnenex.innovise.portertrac.cApplicationData;
import uk.co.ixnenex.innovise.portertrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.portertrac.database.cTasks;
import uk.co.ixnenex.innovise.portertrac.webclient.cServerTime;
import uk.co.ixnenex.sdk.xml.I_XMLElement;

/**
 * Adds related-object caches, XML handling and a status enum to the cTasks row fields. The caches
 * are only reset through LoadFromCursor. If code changes an id field such as FromLocationID
 * directly, the item keeps returning the related objects and display names built for the old ids.
 */
public class cTasksItem extends cTasks implements I_XMLElement
{

    ////////////////////////////////////////////////////////////////
    // joined room / location column names
    ////////////////////////////////////////////////////////////////
    private static final String kNAME_OF_COL_FromLocationName = "FromLocationName";
    /**
     * These names must match the column names in the cursor rows passed to LoadFromCursor. The
     * presence of FromLocationName alone decides whether the joined path runs, and each other
     * column is read by name and may be missing.
     */
    private static final String kNAME_OF_COL_FromLocationAbbreviation = "FromLocationAbbreviation";
    private static final String kNAME_OF_COL_FromRoomName = "FromRoomName";
    private static final String kNAME_OF_COL_FromRoomCode = "FromRoomCode";
    private static final String kNAME_OF_COL_ToLocationName = "ToLocationName";
    private static final String kNAME_OF_COL_ToLocationAbbreviation = "ToLocationAbbreviation";
    private static final String kNAME_OF_COL_ToRoomName = "ToRoomName";
    private static final String kNAME_OF_COL_ToRoomCode = "ToRoomCode";




    /**
     * The same constants name both the attributes Serialize writes and the attributes or child
     * elements that startElement and endElement read. Renaming one changes the format in both
     * directions.
     */
    public static final String kXML_GROUP_ELEMENT_NAME = "NewDataSet";
    public static final String kXML_ELEMENT_NAME = "Task";
    public static final String kXML_TaskID = "TaskID";
    public static final String kXML_CreateTime = "CreateTime";
    public static final String kXML_Status = "Status";
    public static final String kXML_MaxResponseTime = "MaxResponseTime";
    public static final String kXML_MaxStartTime = "MaxStartTime";
    public static final String kXML_MaxEndTime = "MaxEndTime";
    public static final String kXML_AppointmentTime = "AppointmentTime";
    public static final String kXML_PatientName = "PatientName";
    public static final String kXML_Comments = "Comments";
    public static final String kXML_Porter = "Porter";
    public static final String kXML_Assistant = "Assistant";
    public static final String kXML_FromLocationID = "FromLocation";
    public static final String kXML_FromRoomID = "FromRoomID";
    public static final String kXML_ToLocationID = "ToLocation";
    public static final String kXML_ToRoomID = "ToRoomID";
    public static final String kXML_TaskTypeID = "TaskType";
    public static final String kXML_TransportID = "TransportType";
    public static final String kXML_Priority = "Priority";
    public static final String kXML_MaxAcknowledgeTime = "MaxAcknowledgeTime";
    public static final String kXML_VerificationID = "VerificationID";
    public static final String kXML_LastUpdated = "LastUpdated";



    ////////////////////////////////////////////////////////////////
    // read only wrapper types
    ////////////////////////////////////////////////////////////////
    private cEmployeesItem moPorter = null;
    /**
     * Filled only by getPorter and getAssistant. LoadFromCursor does not clear them, so after a
     * reload they still hold the employees loaded for the earlier Porter and Assistant ids.
     */
    private cEmployeesItem moAssistant = null;

    /**
     * Null means not loaded. LoadFromCursor either prebuilds these from joined columns or nulls
     * them, and the getters load a null one on demand when its id is positive.
     */
    private cLocationsItem          moFromLocation  = null;
    private cRoomsItem              moFromRoom      = null;
    private cLocationsItem          moToLocation    = null;
    private cRoomsItem              moToRoom        = null;

    private cTaskTypesItem          moTaskType     = null;
    private cTransportsItem         moTransport    = null;

    ////////////////////////////////////////////////////////////////
    // display name
    ////////////////////////////////////////////////////////////////
    private String mstrFromDisplayName = null;
    /**
     * Cached results of getFromDisplayName and getToDisplayName. An empty result is stored as
     * null, so it is rebuilt on the next call. A non-empty value is kept for the life of the
     * object, because nothing in this class clears it, not even LoadFromCursor.
     */
    private String mstrToDisplayName = null;


    ////////////////////////////////////////////////////////////////////////////////
    // room location name strings
    ////////////////////////////////////////////////////////////////////////////////

    public static final String  kROOM_NAME_NA = "Not Applicable";

    /**
     * LastUpdated is stamped from cServerTime before super.Save runs, so the saved row carries the
     * new time. If the save throws, the in-memory LastUpdated has still changed.
     */
    @Override
    public void Save( Context oContext ) throws Exception {
        //
        // update last updated
        //
        LastUpdated = cServerTime.Now( oContext );
        //
        // perform save
        //
        super.Save( oContext );
    }



    public void LoadFromCursor( Cursor oCursor ) throws ParseException {
        // Must run first, because every object built below takes its LocationID, RoomID or
        // TransportID from the task fields this call sets.
        super.LoadFromCursor( oCursor );
        //
        // a plain task row (a single-task Load) has none of the joined columns: the getters
        // load the location, room, type and transport objects themselves
        //
        if( oCursor.getColumnIndex(kNAME_OF_COL_FromLocationName) == -1 ) {
            // Nulling these makes the lazy getters load objects for this row's ids instead of
            // returning ones built for an earlier row.
            moFromLocation = null;
            moFromRoom = null;
            moToLocation = null;
            moToRoom = null;
            moTaskType = null;
            moTransport = null;
            return;
        }
        //
        // build from-location object
        //
        moFromLocation = new cLocationsItem();
        moFromLocation.LocationID = FromLocationID;
        // Each optional column is copied only when it is present and not SQL NULL; otherwise the
        // field is set to null. For example, a row whose FromLocationAbbreviation is NULL yields
        // Abbreviation null while LocationName is still read.
        if( oCursor.getColumnIndex(kNAME_OF_COL_FromLocationName) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_FromLocationName )) ) {
            moFromLocation.LocationName = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_FromLocationName));
        } else {
            moFromLocation.LocationName = null;
        }
        if( oCursor.getColumnIndex(kNAME_OF_COL_FromLocationAbbreviation) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_FromLocationAbbreviation )) ) {
            moFromLocation.Abbreviation = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_FromLocationAbbreviation));
        } else {
            moFromLocation.Abbreviation = null;
        }
        // Active is not read from the cursor. Every prebuilt location and room object is marked 1.
        moFromLocation.Active = 1;
        //
        // build from-room object
        //
        moFromRoom = new cRoomsItem();
        // The room object is built even when FromRoomID or FromLocationID is 0. Because the field
        // is then non-null, getFromRoom returns it as is instead of applying its positive-id
        // check.
        moFromRoom.LocationID = FromLocationID;
        moFromRoom.RoomID = FromRoomID;
        if( oCursor.getColumnIndex(kNAME_OF_COL_FromRoomCode) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_FromRoomCode )) ) {
            moFromRoom.RoomCode = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_FromRoomCode));
        } else {
            moFromRoom.RoomCode = null;
        }
        if( oCursor.getColumnIndex(kNAME_OF_COL_FromRoomName) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_FromRoomName )) ) {
            moFromRoom.RoomName = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_FromRoomName));
        } else {
            moFromRoom.RoomName = null;
        }
        moFromRoom.Active = 1;
        //
        // build to-location object
        //
        moToLocation = new cLocationsItem();
        moToLocation.LocationID = ToLocationID;
        if( oCursor.getColumnIndex(kNAME_OF_COL_ToLocationName) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_ToLocationName )) ) {
            moToLocation.LocationName = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_ToLocationName));
        } else {
            moToLocation.LocationName = null;
        }
        if( oCursor.getColumnIndex(kNAME_OF_COL_ToLocationAbbreviation) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_ToLocationAbbreviation )) ) {
            moToLocation.Abbreviation = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_ToLocationAbbreviation));
        } else {
            moToLocation.Abbreviation = null;
        }
        moToLocation.Active = 1;
        //
        // build to-room object
        //
        moToRoom = new cRoomsItem();
        moToRoom.LocationID = ToLocationID;
        moToRoom.RoomID = ToRoomID;
        if( oCursor.getColumnIndex(kNAME_OF_COL_ToRoomCode) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_ToRoomCode )) ) {
            moToRoom.RoomCode = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_ToRoomCode));
        } else {
            moToRoom.RoomCode = null;
        }
        if( oCursor.getColumnIndex(kNAME_OF_COL_ToRoomName) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_ToRoomName )) ) {
            moToRoom.RoomName = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_ToRoomName));
        } else {
            moToRoom.RoomName = null;
        }
        moToRoom.Active = 1;
        //
        // build task-type object
        //
        moTaskType = new cTaskTypesItem( oCursor );
        //
        // build transport object
        //
        moTransport = new cTransportsItem( oCursor );
        // The transport's id is overwritten with the task's TransportID after its cursor
        // constructor runs, so the id always matches the task's own field.
        moTransport.TransportID = TransportID;
    }

    // creates an enumeration of the possible task status options
    // as well as a "read value" converter method
    public static enum eTaskStatusEnumerator
    {

        /**
         * Each constant pairs the integer kept in Status with a display label. Ids run from -1 to
         * 8, and UNKNOWN is what both lookups return for an id or label not listed.
         */
        UNKNOWN(-1, "Unknown"),
        CREATED(0, "Created"),
        ASSIGNED(1, "Assigned"),
        STARTED(2, "Started"),
        ON_HOLD(3, "On-Hold"),
        COMPLETE(4, "Complete"),
        CANCELLED(5, "Cancelled"),
        POST_CREATED(6, "Post-Created"),
        ACKNOWLEDGE(7, "Acknowledge"),
        VOID( 8, "VOID");

        private final int mintEnumID;
        private final String mstrName;

        private eTaskStatusEnumerator(int intEnumID, String strName)
        {
            mintEnumID = intEnumID;
            mstrName = strName;
        }

        public int getEnumID()
        {
            return mintEnumID;
        }

        public String getEnumIdAsString()
        {
            // For example, ON_HOLD gives "3" and UNKNOWN gives "-1".
            return String.valueOf( mintEnumID );
        }

        public String getName()
        {
            return mstrName;
        }

        /**
         * A linear scan over values() by numeric id. 3 returns ON_HOLD, and 42 matches nothing and
         * returns UNKNOWN.
         */
        public static eTaskStatusEnumerator getByEnumID( int intEnumID )
        {
            for( eTaskStatusEnumerator eE : values() )
            {
                if( eE.getEnumID() == intEnumID)
                {
                    return eE;
                }
            }
            return UNKNOWN;
        }

        /**
         * Despite its name, this overload matches the label, not the id, using case-sensitive
         * equals. "On-Hold" returns ON_HOLD, while "3", "on-hold" and null all return UNKNOWN.
         */
        public static eTaskStatusEnumerator getByEnumID( String strEnumID )
        {
            for( eTaskStatusEnumerator eE : values() )
            {
                if( eE.getName().equals( strEnumID ) )
                {
                    return eE;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Any Status outside -1 to 8 reads back as UNKNOWN. Storing UNKNOWN through setTaskStatus
     * writes -1.
     */
    public eTaskStatusEnumerator getTaskStatus()
    {
        return eTaskStatusEnumerator.getByEnumID(Status);
    }

    public void setTaskStatus(eTaskStatusEnumerator v)
    {
        Status = v.getEnumID();
    }

    ///
    /// read-only wrapper methods for objects
    ///

    public cEmployeesItem getPorter( Context oContext ) throws Exception
    {
        // Loads only once per non-null result and only for a positive Porter id. With Porter 0 or
        // negative, null is returned without touching the database. The employee key needs a
        // building as well as an id, taken from the logged-in user.
        if ( moPorter == null && Porter > 0 )
        {
            moPorter = new cEmployeesItem();
            moPorter.EmployeeID = Porter;
            moPorter.BuildingID = mUserBuildingID( oContext );

            // A failed load leaves the field null, so the next call tries the database again
            // instead of caching the miss.
            if ( !moPorter.Load( oContext ) )
            {
                moPorter = null;
            }
        }

        return moPorter;
    }

    public cEmployeesItem getAssistant( Context oContext ) throws Exception
    {
        // Same load-once, retry-on-miss rule as getPorter, keyed by Assistant and the logged-in
        // user's building.
        if( moAssistant == null && Assistant > 0 )
        {
            moAssistant = new cEmployeesItem();
            moAssistant.EmployeeID = Assistant;
            moAssistant.BuildingID = mUserBuildingID( oContext );

            if ( !moAssistant.Load( oContext ) )
            {
                moAssistant = null;
            }
        }

        return moAssistant;
    }

    /**
     * Employees are keyed by building and id; a task's porter and assistant work in the building
     * of the porter whose list it is, the logged-in user.
     */
    private static int mUserBuildingID( Context oContext )
    {
        cEmployeesItem oUser = cApplicationData.sharedInstance( oContext ).User;
        // With no user in the application data this yields -1, and that value is used as the
        // BuildingID for the employee load.
        return oUser == null ? -1 : oUser.BuildingID;
    }

    public cLocationsItem getFromLocation( Context oContext ) throws Exception
    {
        // Returns a prebuilt object from LoadFromCursor if there is one; otherwise loads by
        // FromLocationID when it is positive. A failed load is not cached and is retried on the
        // next call.
        if( moFromLocation == null && FromLocationID > 0 )
        {
            moFromLocation = new cLocationsItem();
            moFromLocation.LocationID = FromLocationID;

            if ( !moFromLocation.Load( oContext ) )
            {
                moFromLocation = null;
            }
        }

        return moFromLocation;
    }

    public cRoomsItem getFromRoom( Context oContext ) throws Exception
    {
        // A room is keyed by both room and location, so both ids must be positive before a load is
        // attempted. If either is 0, null is returned unless LoadFromCursor already built the
        // object.
        if( moFromRoom == null && FromRoomID > 0 && FromLocationID > 0 )
        {
            moFromRoom = new cRoomsItem();
            moFromRoom.RoomID = FromRoomID;
            moFromRoom.LocationID = FromLocationID;

            if ( !moFromRoom.Load( oContext ) )
            {
                moFromRoom = null;
            }
        }

        return moFromRoom;
    }

    public cLocationsItem getToLocation( Context oContext ) throws Exception
    {
        // Mirrors getFromLocation for ToLocationID.
        if( moToLocation == null && ToLocationID > 0 )
        {
            moToLocation = new cLocationsItem();
            moToLocation.LocationID = ToLocationID;

            if ( !moToLocation.Load( oContext ) )
            {
                moToLocation = null;
            }
        }

        return moToLocation;
    }

    public cRoomsItem getToRoom( Context oContext ) throws Exception
    {
        // Mirrors getFromRoom for ToRoomID and ToLocationID.
        if( moToRoom == null && ToRoomID > 0 && ToLocationID > 0 )
        {
            moToRoom = new cRoomsItem();
            moToRoom.RoomID = ToRoomID;
            moToRoom.LocationID = ToLocationID;

            if ( !moToRoom.Load( oContext ) )
            {
                moToRoom = null;
            }
        }

        return moToRoom;
    }

    public cTaskTypesItem getTaskType( Context oContext, int intBuildingID ) throws Exception
    {
        // intBuildingID is used only when a load actually happens. Once a type is cached, or
        // prebuilt from the cursor, later calls return it whatever building id they pass.
        if( moTaskType == null && TaskTypeID > 0 )
        {
            moTaskType = new cTaskTypesItem();
            moTaskType.TaskTypeID = TaskTypeID;
            moTaskType.BuildingID = intBuildingID;

            if ( !moTaskType.Load( oContext ) )
            {
                moTaskType = null;
            }
        }

        return moTaskType;
    }

    public cTransportsItem getTransport( Context oContext ) throws Exception
    {
        // Loaded only when TransportID is positive and nothing is cached; a failed load stays null
        // and is retried.
        if( moTransport == null && TransportID > 0 )
        {
            moTransport = new cTransportsItem();
            moTransport.TransportID = TransportID;

            if ( !moTransport.Load( oContext ) )
            {
                moTransport = null;
            }
        }

        return moTransport;
    }

    public String getFromDisplayName( Context oContext )  throws Exception
    {
        //
        // verify display name generated
        //
        if( TextUtils.isEmpty( mstrFromDisplayName ) )
        {
            // Joins the location display name and the room display name with " > ". The room part
            // is skipped when the room's RoomName equals "Not Applicable" ignoring case. For
            // example, location "A" and room "B" give "A > B"; location "A" with a room named "not
            // applicable" gives "A"; no location with room "B" gives "B" with no separator.
            String strDisplayName = "";
            //
            // append location component
            //
            if( getFromLocation( oContext ) != null )
            {
                // The repeated getter calls do not reload: after the first call the object is
                // cached in the field and returned directly.
                strDisplayName = strDisplayName + getFromLocation( oContext ).getDisplayName();
            }
            //
            // append room component
            //
            if( getFromRoom( oContext ) != null && !kROOM_NAME_NA.equalsIgnoreCase( getFromRoom( oContext ).RoomName ) )
            {
                // The separator is added only after a non-empty location part, so the name never
                // starts with " > ".
                if( !TextUtils.isEmpty( strDisplayName ) ) { strDisplayName = strDisplayName + " > "; }
                strDisplayName = strDisplayName + getFromRoom( oContext).getDisplayName();
            }
            //
            // store the result
            //
            mstrFromDisplayName = TextUtils.isEmpty( strDisplayName ) ? null : strDisplayName;
        }
        //
        // return the display name
        //
        return mstrFromDisplayName;

    }

    public String getToDisplayName( Context oContext )  throws Exception
    {
        //
        // verify display name generated
        //
        if( TextUtils.isEmpty( mstrToDisplayName ) )
        {
            // Same rules as getFromDisplayName, using the to-location and to-room objects and the
            // separate mstrToDisplayName cache.
            String strDisplayName = "";
            //
            // append location component
            //
            if( getToLocation( oContext ) != null )
            {
                strDisplayName = strDisplayName + getToLocation( oContext ).getDisplayName();
            }
            //
            // append room component
            //
            if( getToRoom( oContext ) != null && !kROOM_NAME_NA.equalsIgnoreCase( getToRoom( oContext ).RoomName ) )
            {
                if( !TextUtils.isEmpty( strDisplayName ) ) { strDisplayName = strDisplayName + " > "; }
                strDisplayName = strDisplayName + getToRoom( oContext ).getDisplayName();
            }
            //
            // store the result
            //
            mstrToDisplayName = TextUtils.isEmpty( strDisplayName ) ? null : strDisplayName;
        }
        //
        // return the display name
        //
        return mstrToDisplayName;
    }



    /**
     * oThisPorter must be non-null; its BuildingID is passed as the only selection argument of the
     * task-list query. Each row goes through LoadFromCursor, so related objects are prebuilt
     * whenever the rows carry the joined columns. When the method returns, the result is a list; a
     * failure of the query or of a row load propagates as an exception.
     */
    public static ArrayList<cTasksItem> LoadTaskListFromDatabase( Context oContext, cEmployeesItem oThisPorter ) throws Exception {
        ArrayList<cTasksItem> aitmReturn = null;
        Cursor oCursor = null;
        try {
            //
            // query the task list for the porter's building
            //
            oCursor = cDatabaseManager.getInstance().query(cDatabaseManager.kURI_TASK_LIST, null, null, new String[]{String.valueOf(oThisPorter.BuildingID)}, null, oContext);
            //
            // test if the cursor is valid
            //
            aitmReturn = new ArrayList<cTasksItem>();
            // A null cursor or one with no rows falls through and returns the empty list created
            // above, never null.
            if (oCursor != null && oCursor.moveToFirst()) {
                //
                // go through rows, loading each returned task row into memory
                //
                while (!oCursor.isAfterLast()) {
                    cTasksItem itmNewTaskItem = new cTasksItem();
                    // A fresh item per row. Reusing one item would leave every list entry holding
                    // the same object, showing the last row.
                    itmNewTaskItem.LoadFromCursor( oCursor );
                    aitmReturn.add(itmNewTaskItem);
                    oCursor.moveToNext();
                }
            }
        } finally {
            //
            // close the cursor (if it is not null)
            //
            if (oCursor != null) {
                // Runs in finally, so the cursor is closed even when LoadFromCursor throws partway
                // through the rows.
                oCursor.close();
            }
        }

        return aitmReturn;
    }


    ////////////////////////////////////////////////////////////////////////////////
    ///
    /// I_XML interface methods
    ///
    ////////////////////////////////////////////////////////////////////////////////

    public void Serialize( XmlSerializer oSerializer ) throws IllegalArgumentException, IllegalStateException, IOException {
        //
        // write opening tag
        //
        oSerializer.startTag("", kXML_ELEMENT_NAME);

        // The tag is kXML_ELEMENT_NAME, the one that both parse methods match.
        // Attributes are always written in this fixed order.
        oSerializer.attribute("", kXML_TaskID, String.valueOf(TaskID));
        // A null date is written as kEMPTY_DATE rather than omitted, so every date attribute is
        // always present in the output.
        if( CreateTime == null ) {
            oSerializer.attribute("", kXML_CreateTime, kEMPTY_DATE);
        } else {
            oSerializer.attribute("", kXML_CreateTime, mDateToStringISO_Z( CreateTime) );
        }
        oSerializer.attribute("", kXML_Status, String.valueOf(Status) );
        if( MaxResponseTime == null ) {
            oSerializer.attribute("", kXML_MaxResponseTime, kEMPTY_DATE);
        } else {
            oSerializer.attribute("", kXML_MaxResponseTime, mDateToStringISO_Z(MaxResponseTime));
        }
        if( MaxStartTime == null ) {
            oSerializer.attribute("", kXML_MaxStartTime, kEMPTY_DATE);
        } else {
            oSerializer.attribute("", kXML_MaxStartTime, mDateToStringISO_Z(MaxStartTime));
        }
        if( MaxEndTime == null ) {
            oSerializer.attribute("", kXML_MaxEndTime, kEMPTY_DATE);
        } else {
            oSerializer.attribute("", kXML_MaxEndTime, mDateToStringISO_Z(MaxEndTime));
        }
        if( AppointmentTime == null ) {
            oSerializer.attribute("", kXML_AppointmentTime, kEMPTY_DATE);
        } else {
            oSerializer.attribute("", kXML_AppointmentTime, mDateToStringISO_Z(AppointmentTime));
        }
        // Null strings are written as "" rather than omitted. A reader therefore gets an empty
        // string back, not null.
        if( PatientName == null ) {
            oSerializer.attribute("", kXML_PatientName, "");
        } else {
            oSerializer.attribute("", kXML_PatientName, PatientName);
        }
        if( Comments == null ) {
            oSerializer.attribute("", kXML_Comments, "");
        } else {
            oSerializer.attribute("", kXML_Comments, Comments);
        }
        oSerializer.attribute("", kXML_Porter, String.valueOf(Porter));
        oSerializer.attribute("", kXML_Assistant, String.valueOf(Assistant));
        // The location, type and transport attribute names drop the ID suffix of their fields. For
        // example, FromLocationID is written as the attribute FromLocation and TransportID as
        // TransportType.
        oSerializer.attribute("", kXML_FromLocationID, String.valueOf(FromLocationID));
        oSerializer.attribute("", kXML_FromRoomID, String.valueOf(FromRoomID));
        oSerializer.attribute("", kXML_ToLocationID, String.valueOf(ToLocationID));
        oSerializer.attribute("", kXML_ToRoomID, String.valueOf(ToRoomID));
        oSerializer.attribute("", kXML_TaskTypeID, String.valueOf(TaskTypeID));
        oSerializer.attribute("", kXML_TransportID, String.valueOf(TransportID));
        oSerializer.attribute("", kXML_Priority, String.valueOf(Priority));
        if( MaxAcknowledgeTime == null ) {
            oSerializer.attribute("", kXML_MaxAcknowledgeTime, kEMPTY_DATE);
        } else {
            oSerializer.attribute("", kXML_MaxAcknowledgeTime, mDateToStringISO_Z(MaxAcknowledgeTime) );
        }
        if( VerificationID == null ) {
            oSerializer.attribute("", kXML_VerificationID, "");
        } else {
            oSerializer.attribute("", kXML_VerificationID, VerificationID);
        }

        // LastUpdated is written last, after VerificationID, following the fixed attribute order.
        if( LastUpdated == null ) {
            oSerializer.attribute("", kXML_LastUpdated, kEMPTY_DATE);
        } else {
            oSerializer.attribute("", kXML_LastUpdated, mDateToStringISO_Z(LastUpdated) );
        }
        //
        // write closing tag
        //
        oSerializer.endTag("", kXML_ELEMENT_NAME);
    }

    /**
     * Handles the attribute form: on a Task start tag, matched case-insensitively, each attribute
     * present overwrites its field and each absent one leaves the field unchanged.
     * Integer.parseInt throws NumberFormatException for a non-numeric value such as "", and as an
     * unchecked exception it escapes despite the SAXException signature.
     */
    public void startElement( String pstrNamespaceURI, String pstrLocalName, String pstrQName, Attributes poAttributes ) throws SAXException {
        //
        // test if is task element tag, load attributes, if so
        //
        if( pstrLocalName.equalsIgnoreCase(cTasksItem.kXML_ELEMENT_NAME ) ) {
            //
            // load fields from attributes
            //
            if( poAttributes.getValue(kXML_TaskID) != null ) { TaskID = Integer.parseInt( poAttributes.getValue(kXML_TaskID) ); }
            if( poAttributes.getValue(kXML_CreateTime) != null ) { CreateTime = mStringToDateISO_Z(poAttributes.getValue(kXML_CreateTime) ); }
            if( poAttributes.getValue(kXML_Status) != null ) { Status = Integer.parseInt(poAttributes.getValue(kXML_Status) ); }
            if( poAttributes.getValue(kXML_MaxResponseTime) != null ) { MaxResponseTime = mStringToDateISO_Z(poAttributes.getValue(kXML_MaxResponseTime) ); }
            if( poAttributes.getValue(kXML_MaxStartTime) != null ) { MaxStartTime = mStringToDateISO_Z(poAttributes.getValue(kXML_MaxStartTime) ); }
            if( poAttributes.getValue(kXML_MaxEndTime) != null ) { MaxEndTime = mStringToDateISO_Z(poAttributes.getValue(kXML_MaxEndTime) ); }
            if( poAttributes.getValue(kXML_AppointmentTime) != null ) { AppointmentTime = mStringToDateISO_Z(poAttributes.getValue(kXML_AppointmentTime) ); }
            // String attributes are copied as is, so an empty PatientName or Comments read back
            // from Serialize output becomes "" rather than null.
            if( poAttributes.getValue(kXML_PatientName) != null ) { PatientName = poAttributes.getValue(kXML_PatientName) ; }
            if( poAttributes.getValue(kXML_Comments) != null ) { Comments = poAttributes.getValue(kXML_Comments) ; }
            if( poAttributes.getValue(kXML_Porter) != null ) { Porter = Integer.parseInt(poAttributes.getValue(kXML_Porter) ); }
            if( poAttributes.getValue(kXML_Assistant) != null ) { Assistant = Integer.parseInt(poAttributes.getValue(kXML_Assistant) ); }
            if( poAttributes.getValue(kXML_FromLocationID) != null ) { FromLocationID = Integer.parseInt(poAttributes.getValue(kXML_FromLocationID) ); }
            if( poAttributes.getValue(kXML_FromRoomID) != null ) { FromRoomID = Integer.parseInt(poAttributes.getValue(kXML_FromRoomID) ); }
            if( poAttributes.getValue(kXML_ToLocationID) != null ) { ToLocationID = Integer.parseInt(poAttributes.getValue(kXML_ToLocationID) ); }
            if( poAttributes.getValue(kXML_ToRoomID) != null ) { ToRoomID = Integer.parseInt(poAttributes.getValue(kXML_ToRoomID) ); }
            if( poAttributes.getValue(kXML_TaskTypeID) != null ) { TaskTypeID = Integer.parseInt(poAttributes.getValue(kXML_TaskTypeID) ); }
            if( poAttributes.getValue(kXML_TransportID) != null ) { TransportID = Integer.parseInt(poAttributes.getValue(kXML_TransportID) ); }
            if( poAttributes.getValue(kXML_Priority) != null ) { Priority = Integer.parseInt(poAttributes.getValue(kXML_Priority) ); }
            if( poAttributes.getValue(kXML_MaxAcknowledgeTime) != null ) { MaxAcknowledgeTime = mStringToDateISO_Z(poAttributes.getValue(kXML_MaxAcknowledgeTime)); }
            if( poAttributes.getValue(kXML_VerificationID) != null ) { VerificationID = poAttributes.getValue(kXML_VerificationID); }
            if( poAttributes.getValue(kXML_LastUpdated) != null ) { LastUpdated = mStringToDateISO_Z(poAttributes.getValue(kXML_LastUpdated)); }
        }
    }

    /**
     * Handles the child-element form. For example, for a Task element containing a child element
     * Status with text 3, the closing Status tag sets Status to 3. Names are matched
     * case-insensitively, and unknown names are ignored.
     */
    public void endElement( String pstrNamespaceURI, String pstrLocalName, String pstrQName, String pstrElementValue ) throws SAXException {
        // Skips the closing Task tag itself and any empty element text. An empty child therefore
        // leaves its field unchanged instead of failing in parseInt.
        if( !pstrLocalName.equalsIgnoreCase(cTasksItem.kXML_ELEMENT_NAME) && !TextUtils.isEmpty( pstrElementValue )) {
            if( pstrLocalName.equalsIgnoreCase(kXML_TaskID) ) {
                TaskID = Integer.parseInt( pstrElementValue );
            } else if (pstrLocalName.equalsIgnoreCase(kXML_CreateTime)) {
                CreateTime = mStringToDateISO_Z(pstrElementValue );
            } else if (pstrLocalName.equalsIgnoreCase(kXML_Status)) {
                Status = Integer.parseInt(pstrElementValue );
            } else if (pstrLocalName.equalsIgnoreCase(kXML_MaxResponseTime)) {
                MaxResponseTime = mStringToDateISO_Z(pstrElementValue );
            } else if (pstrLocalName.equalsIgnoreCase(kXML_MaxStartTime)) {
                MaxStartTime = mStringToDateISO_Z(pstrElementValue );
            } else if (pstrLocalName.equalsIgnoreCase(kXML_MaxEndTime)) {
                MaxEndTime = mStringToDateISO_Z(pstrElementValue );
            } else if (pstrLocalName.equalsIgnoreCase(kXML_AppointmentTime)) {
                AppointmentTime = mStringToDateISO_Z(pstrElementValue );
            } else if (pstrLocalName.equalsIgnoreCase(kXML_PatientName)) {
                PatientName = pstrElementValue;
            } else if (pstrLocalName.equalsIgnoreCase(kXML_Comments)) {
                Comments = pstrElementValue;
            } else if (pstrLocalName.equalsIgnoreCase(kXML_Porter)) {
                Porter = Integer.parseInt(pstrElementValue );
            } else if (pstrLocalName.equalsIgnoreCase(kXML_Assistant)) {
                Assistant = Integer.parseInt(pstrElementValue );
            } else if (pstrLocalName.equalsIgnoreCase(kXML_FromLocationID)) {
                FromLocationID = Integer.parseInt(pstrElementValue );
            } else if (pstrLocalName.equalsIgnoreCase(kXML_FromRoomID)) {
                FromRoomID = Integer.parseInt(pstrElementValue );
            } else if (pstrLocalName.equalsIgnoreCase(kXML_ToLocationID)) {
                ToLocationID = Integer.parseInt(pstrElementValue );
            } else if (pstrLocalName.equalsIgnoreCase(kXML_ToRoomID)) {
                ToRoomID = Integer.parseInt(pstrElementValue );
            } else if (pstrLocalName.equalsIgnoreCase(kXML_TaskTypeID)) {
                TaskTypeID = Integer.parseInt(pstrElementValue );
            } else if (pstrLocalName.equalsIgnoreCase(kXML_TransportID)) {
                TransportID = Integer.parseInt(pstrElementValue );
            } else if (pstrLocalName.equalsIgnoreCase(kXML_Priority)) {
                Priority = Integer.parseInt(pstrElementValue );
            } else if (pstrLocalName.equalsIgnoreCase(kXML_MaxAcknowledgeTime)) {
                MaxAcknowledgeTime = mStringToDateISO_Z(pstrElementValue );
            } else if (pstrLocalName.equalsIgnoreCase(kXML_VerificationID)) {
                VerificationID = pstrElementValue;
            } else if (pstrLocalName.equalsIgnoreCase(kXML_LastUpdated)) {
                LastUpdated = mStringToDateISO_Z(pstrElementValue );
            }
        }
    }

    /**
     * Posts a one-shot callback that calls UnlockTask with this item after
     * OtherStatusChangeTimeout seconds; for example, 30 becomes 30000 ms through TimeUnit. The
     * no-argument Handler binds to the calling thread's Looper, so this must be called on a thread
     * that has one, such as the main thread. The callback then runs on that thread.
     */
    public void SetStatusChangeTimer( Context oContext )
    {
        // Captured once here, so the callback unlocks the task through this instance even if
        // called much later. The timeout is read only now, when the delay is set.
        final cApplicationData oApplicationData = cApplicationData.sharedInstance( oContext );
        final cTasksItem oTaskItem = this;
        //
        // unlock the task once the status change timeout has elapsed
        //
        new Handler().postDelayed( new Runnable() {
            @Override
            public void run() {
                // The item stays referenced by the pending callback until it runs, and it is
                // unlocked even if the task has changed status meanwhile.
                if( oApplicationData != null && oTaskItem != null ) {
                    oApplicationData.UnlockTask( oTaskItem );
                }
            }
        }, TimeUnit.SECONDS.toMillis( oApplicationData.OtherStatusChangeTimeout ) );
    }

}
