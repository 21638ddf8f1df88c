SELECT T._id AS _id, T.TA_CreateTime AS TA_CreateTime, T.TA_Status AS TA_Status,
 T.TA_MaxResponseTime AS TA_MaxResponseTime, T.TA_MaxStartTime AS TA_MaxStartTime, T.TA_MaxEndTime AS TA_MaxEndTime,
 T.TA_AppointmentTime AS TA_AppointmentTime, T.TA_PatientName AS TA_PatientName, T.TA_Comments AS TA_Comments,
 T.TA_Porter AS TA_Porter, T.TA_Assistant AS TA_Assistant, T.TA_FromLocationID AS TA_FromLocationID,
 T.TA_FromRoomID AS TA_FromRoomID, T.TA_ToLocationID AS TA_ToLocationID, T.TA_ToRoomID AS TA_ToRoomID,
 T.TA_TaskTypeID AS TA_TaskTypeID, T.TA_TransportID AS TA_TransportID, T.TA_Priority AS TA_Priority,
 T.TA_MaxAcknowledgeTime AS TA_MaxAcknowledgeTime, T.TA_VerificationID AS TA_VerificationID,
 T.TA_LastUpdated AS TA_LastUpdated, T.TA_Notification AS TA_Notification,
 FL.LO_LocationName AS FromLocationName, FL.LO_Abbreviation AS FromLocationAbbreviation,
 FR.RM_RoomName AS FromRoomName, FR.RM_RoomCode AS FromRoomCode,
 TL.LO_LocationName AS ToLocationName, TL.LO_Abbreviation AS ToLocationAbbreviation,
 TRM.RM_RoomName AS ToRoomName, TRM.RM_RoomCode AS ToRoomCode,
 TT.TT_BuildingID AS TT_BuildingID, TT.TT_TaskTypeID AS TT_TaskTypeID, TT.TT_TaskTypeName AS TT_TaskTypeName,
 TT.TT_Abbreviation AS TT_Abbreviation, TT.TT_Active AS TT_Active,
 TP.TR_TransportName AS TR_TransportName, TP.TR_Abbreviation AS TR_Abbreviation, TP.TR_Active AS TR_Active
FROM tbl_TA_Tasks T
LEFT JOIN tbl_LO_Locations FL ON FL._id = T.TA_FromLocationID
LEFT JOIN tbl_RM_Rooms FR ON FR.RM_LocationID = T.TA_FromLocationID AND FR.RM_RoomID = T.TA_FromRoomID
LEFT JOIN tbl_LO_Locations TL ON TL._id = T.TA_ToLocationID
LEFT JOIN tbl_RM_Rooms TRM ON TRM.RM_LocationID = T.TA_ToLocationID AND TRM.RM_RoomID = T.TA_ToRoomID
LEFT JOIN tbl_TT_TaskTypes TT ON TT.TT_TaskTypeID = T.TA_TaskTypeID AND TT.TT_BuildingID = ?1
LEFT JOIN tbl_TR_Transports TP ON TP._id = T.TA_TransportID
ORDER BY T._id
