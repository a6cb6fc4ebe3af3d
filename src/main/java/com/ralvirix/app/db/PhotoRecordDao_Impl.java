/*
 * Stores and reads rows of the photorecords table through a RoomDatabase, with one insert path and
 * six reads. The insert uses an adapter, built in the constructor, that binds the 25 PhotoRecord
 * properties by position, and it runs inside an explicit transaction on the caller's coroutine.
 * The one-shot reads acquire a RoomSQLiteQuery, bind their arguments, map at most one row (or a
 * count) inside a Callable, and release the query in a finally block. The two Flow reads keep
 * their bound query for the life of the flow and re-run it whenever Room reports that photorecords
 * changed. Each PhotoRecord mapping reads the same 25 columns by name and calls PhotoRecord's
 * positional constructor, so the insert column list, the bind numbering and the constructor
 * argument order must stay aligned.
 */
package com.ralvirix.app.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Turns off unchecked and deprecation warnings for the whole class, so warnings caused by later
 * edits in this file will not be reported either. The class implements PhotoRecordDao, and every
 * instance method here overrides one of that interface's members.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PhotoRecordDao_Impl implements PhotoRecordDao {
  // The database that every read, the insert and the transaction calls run against. It is set once
  // in the constructor and captured by each anonymous Callable below, so all of them share one
  // connection source.
  private final RoomDatabase __db;

  // The prepared insert helper tied to __db. It takes its SQL text from createQuery and copies
  // each entity into that statement through bind. insertPhotoRecord is its only user here.
  private final EntityInsertionAdapter<PhotoRecord> __insertionAdapterOfPhotoRecord;

  // Creating the adapter here means each insert reuses one configured helper instead of building a
  // new one per call. The constructor only stores references and the two callbacks; it does not
  // read from or write to the table itself.
  public PhotoRecordDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // An anonymous adapter with two duties: createQuery supplies the INSERT text and bind fills
    // its 25 placeholders from one PhotoRecord. The two must agree column for column.
    this.__insertionAdapterOfPhotoRecord = new EntityInsertionAdapter<PhotoRecord>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The column list sets the placeholder numbers used by bind: id is placeholder 1, fileSize
        // is 7, androidApiLevel is 20 and lastSuccessfulNtpSync is 25. nullif(?, 0) turns a bound
        // id of 0 into NULL, so a record built with id 0 does not write a literal key of 0. For an
        // INTEGER PRIMARY KEY column, SQLite then assigns the next rowid. OR ABORT makes a
        // constraint clash, such as an id that already exists, fail the statement with an
        // exception instead of replacing the existing row.
        return "INSERT OR ABORT INTO `photorecords` (`id`,`containerName`,`date`,`time`,`geoCoordinates`,`photoUri`,`fileSize`,`sha256Hash`,`exifCameraMake`,`exifCameraModel`,`exifLensModel`,`exifFocalLength`,`exifFirmwareVersion`,`exifSoftwareVersion`,`exifDateTime`,`exifGeoCoordinates`,`deviceModel`,`deviceManufacturer`,`androidVersion`,`androidApiLevel`,`buildFingerprint`,`securityPatchDate`,`kernelVersion`,`createdAt`,`lastSuccessfulNtpSync`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Copies the entity into placeholders 1 to 25 by number. Each object-typed value gets
      // bindNull when it is null and bindString or bindLong otherwise, so a typed bind call is
      // never given null. Primitive values (id, fileSize, androidApiLevel, createdAt) are bound
      // directly and can never be NULL. To add or move a column, change createQuery, this
      // numbering, every read mapping and the PhotoRecord constructor together.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PhotoRecord entity) {
        // The id is always bound as a number. A value of 0 is then turned into NULL by nullif in
        // the SQL, and any other value is inserted as given: a record with id 7 writes key 7, and
        // under OR ABORT it fails if a row with id 7 already exists.
        statement.bindLong(1, entity.getId());
        // A null containerName is stored as SQL NULL. Such a row can never be found by
        // getPhotoRecordByContainerName, because its equality test against a bound value never
        // matches NULL.
        if (entity.getContainerName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getContainerName());
        }
        if (entity.getDate() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getDate());
        }
        if (entity.getTime() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getTime());
        }
        if (entity.getGeoCoordinates() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getGeoCoordinates());
        }
        if (entity.getPhotoUri() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getPhotoUri());
        }
        // fileSize is a primitive long, so it is always written at placeholder 7, between photoUri
        // at 6 and sha256Hash at 8. A size of 0 is stored as 0, not as NULL.
        statement.bindLong(7, entity.getFileSize());
        if (entity.getSha256Hash() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getSha256Hash());
        }
        if (entity.getExifCameraMake() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getExifCameraMake());
        }
        if (entity.getExifCameraModel() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getExifCameraModel());
        }
        if (entity.getExifLensModel() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getExifLensModel());
        }
        if (entity.getExifFocalLength() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getExifFocalLength());
        }
        if (entity.getExifFirmwareVersion() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getExifFirmwareVersion());
        }
        if (entity.getExifSoftwareVersion() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getExifSoftwareVersion());
        }
        if (entity.getExifDateTime() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getExifDateTime());
        }
        if (entity.getExifGeoCoordinates() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getExifGeoCoordinates());
        }
        if (entity.getDeviceModel() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getDeviceModel());
        }
        if (entity.getDeviceManufacturer() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getDeviceManufacturer());
        }
        if (entity.getAndroidVersion() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getAndroidVersion());
        }
        // androidApiLevel is a primitive number widened to long for bindLong at placeholder 20. It
        // has no null path, unlike androidVersion at 19, which is text and may be NULL.
        statement.bindLong(20, entity.getAndroidApiLevel());
        if (entity.getBuildFingerprint() == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, entity.getBuildFingerprint());
        }
        if (entity.getSecurityPatchDate() == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, entity.getSecurityPatchDate());
        }
        if (entity.getKernelVersion() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getKernelVersion());
        }
        // createdAt is a primitive long at placeholder 24 and is always written. The read side
        // therefore never checks it for NULL.
        statement.bindLong(24, entity.getCreatedAt());
        // lastSuccessfulNtpSync is the only boxed number in the record. A null is written as SQL
        // NULL rather than 0, and the read side keeps that distinction through its isNull check.
        if (entity.getLastSuccessfulNtpSync() == null) {
          statement.bindNull(25);
        } else {
          statement.bindLong(25, entity.getLastSuccessfulNtpSync());
        }
      }
    };
  }

  // This is the Java form of a suspending insert. The Continuation is the calling coroutine, and
  // the Object result is either the finished Unit or the coroutine suspension marker. Passing true
  // for inTransaction tells CoroutinesRoom.execute that the Callable opens a transaction, so Room
  // runs it on its transaction dispatcher.
  @Override
  public Object insertPhotoRecord(final PhotoRecord record, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // An explicit transaction wraps the single insert. If insert throws, for example on an OR
        // ABORT constraint failure, setTransactionSuccessful is skipped, endTransaction in the
        // finally block rolls the work back, and the exception reaches the suspended caller.
        __db.beginTransaction();
        try {
          // The adapter binds the record through bind above, executes the INSERT and hands its
          // statement back. The new row id it could report is not kept here, so callers learn the
          // assigned key only by reading, for example through getLastPhotoRecord.
          __insertionAdapterOfPhotoRecord.insert(record);
          // This call must come after the insert and before endTransaction. endTransaction commits
          // only when it has been called, so moving it before the insert would commit even if the
          // insert failed partway.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // Runs on success and on failure, so the transaction opened above is always closed and
          // the connection is not left inside it.
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Returns a cold Flow of the whole table, highest id first. Nothing runs until the flow is
  // collected. The flow then emits again each time Room invalidates photorecords, for example
  // after insertPhotoRecord commits. This method is not suspending; the work happens in the
  // collector's coroutine.
  @Override
  public Flow<List<PhotoRecord>> getAllPhotoRecordsFlow() {
    final String _sql = "SELECT * FROM photorecords ORDER BY id DESC";
    // Takes zero bind arguments. The query object is acquired once here and reused by every re-run
    // of call below. For that reason it is released in finalize rather than after each read.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false means each read is not wrapped in a transaction. The array names the tables Room
    // observes: a change to photorecords triggers a new call and a new list. Changes to other
    // tables never re-run this query.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"photorecords"}, new Callable<List<PhotoRecord>>() {
      @Override
      @NonNull
      public List<PhotoRecord> call() throws Exception {
        // Opens a new cursor for each emission, and the finally block closes it at the end of that
        // run. The query object itself stays acquired between runs.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are resolved by name once per run, before the row loop, so the loop
          // can use plain indexes. If a column is missing, getColumnIndexOrThrow throws, the run
          // fails and the flow carries the error to its collector.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfContainerName = CursorUtil.getColumnIndexOrThrow(_cursor, "containerName");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
          final int _cursorIndexOfGeoCoordinates = CursorUtil.getColumnIndexOrThrow(_cursor, "geoCoordinates");
          final int _cursorIndexOfPhotoUri = CursorUtil.getColumnIndexOrThrow(_cursor, "photoUri");
          final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSize");
          final int _cursorIndexOfSha256Hash = CursorUtil.getColumnIndexOrThrow(_cursor, "sha256Hash");
          final int _cursorIndexOfExifCameraMake = CursorUtil.getColumnIndexOrThrow(_cursor, "exifCameraMake");
          final int _cursorIndexOfExifCameraModel = CursorUtil.getColumnIndexOrThrow(_cursor, "exifCameraModel");
          final int _cursorIndexOfExifLensModel = CursorUtil.getColumnIndexOrThrow(_cursor, "exifLensModel");
          final int _cursorIndexOfExifFocalLength = CursorUtil.getColumnIndexOrThrow(_cursor, "exifFocalLength");
          final int _cursorIndexOfExifFirmwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "exifFirmwareVersion");
          final int _cursorIndexOfExifSoftwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "exifSoftwareVersion");
          final int _cursorIndexOfExifDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "exifDateTime");
          final int _cursorIndexOfExifGeoCoordinates = CursorUtil.getColumnIndexOrThrow(_cursor, "exifGeoCoordinates");
          final int _cursorIndexOfDeviceModel = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceModel");
          final int _cursorIndexOfDeviceManufacturer = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceManufacturer");
          final int _cursorIndexOfAndroidVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "androidVersion");
          final int _cursorIndexOfAndroidApiLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "androidApiLevel");
          final int _cursorIndexOfBuildFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "buildFingerprint");
          final int _cursorIndexOfSecurityPatchDate = CursorUtil.getColumnIndexOrThrow(_cursor, "securityPatchDate");
          final int _cursorIndexOfKernelVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "kernelVersion");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfLastSuccessfulNtpSync = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSuccessfulNtpSync");
          // The list is sized to the row count in advance. An empty table yields an empty list,
          // never null, so collectors need no null check.
          final List<PhotoRecord> _result = new ArrayList<PhotoRecord>(_cursor.getCount());
          // The cursor starts before the first row, so moveToNext visits every row exactly once,
          // in descending id order. It returns false after the last row.
          while (_cursor.moveToNext()) {
            final PhotoRecord _item;
            final int _tmpId;
            // The record id is an int and is read with getInt. It is the same value the insert
            // bound from the entity's id getter.
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpContainerName;
            // Each nullable text column is tested with isNull before getString, so SQL NULL
            // becomes a Java null. Every String field below follows the same two-branch pattern.
            if (_cursor.isNull(_cursorIndexOfContainerName)) {
              _tmpContainerName = null;
            } else {
              _tmpContainerName = _cursor.getString(_cursorIndexOfContainerName);
            }
            final String _tmpDate;
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmpDate = null;
            } else {
              _tmpDate = _cursor.getString(_cursorIndexOfDate);
            }
            final String _tmpTime;
            if (_cursor.isNull(_cursorIndexOfTime)) {
              _tmpTime = null;
            } else {
              _tmpTime = _cursor.getString(_cursorIndexOfTime);
            }
            final String _tmpGeoCoordinates;
            if (_cursor.isNull(_cursorIndexOfGeoCoordinates)) {
              _tmpGeoCoordinates = null;
            } else {
              _tmpGeoCoordinates = _cursor.getString(_cursorIndexOfGeoCoordinates);
            }
            final String _tmpPhotoUri;
            if (_cursor.isNull(_cursorIndexOfPhotoUri)) {
              _tmpPhotoUri = null;
            } else {
              _tmpPhotoUri = _cursor.getString(_cursorIndexOfPhotoUri);
            }
            final long _tmpFileSize;
            // fileSize maps to a primitive long, so it has no null branch. The insert side always
            // writes a number here, which matches.
            _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
            final String _tmpSha256Hash;
            if (_cursor.isNull(_cursorIndexOfSha256Hash)) {
              _tmpSha256Hash = null;
            } else {
              _tmpSha256Hash = _cursor.getString(_cursorIndexOfSha256Hash);
            }
            final String _tmpExifCameraMake;
            if (_cursor.isNull(_cursorIndexOfExifCameraMake)) {
              _tmpExifCameraMake = null;
            } else {
              _tmpExifCameraMake = _cursor.getString(_cursorIndexOfExifCameraMake);
            }
            final String _tmpExifCameraModel;
            if (_cursor.isNull(_cursorIndexOfExifCameraModel)) {
              _tmpExifCameraModel = null;
            } else {
              _tmpExifCameraModel = _cursor.getString(_cursorIndexOfExifCameraModel);
            }
            final String _tmpExifLensModel;
            if (_cursor.isNull(_cursorIndexOfExifLensModel)) {
              _tmpExifLensModel = null;
            } else {
              _tmpExifLensModel = _cursor.getString(_cursorIndexOfExifLensModel);
            }
            final String _tmpExifFocalLength;
            if (_cursor.isNull(_cursorIndexOfExifFocalLength)) {
              _tmpExifFocalLength = null;
            } else {
              _tmpExifFocalLength = _cursor.getString(_cursorIndexOfExifFocalLength);
            }
            final String _tmpExifFirmwareVersion;
            if (_cursor.isNull(_cursorIndexOfExifFirmwareVersion)) {
              _tmpExifFirmwareVersion = null;
            } else {
              _tmpExifFirmwareVersion = _cursor.getString(_cursorIndexOfExifFirmwareVersion);
            }
            final String _tmpExifSoftwareVersion;
            if (_cursor.isNull(_cursorIndexOfExifSoftwareVersion)) {
              _tmpExifSoftwareVersion = null;
            } else {
              _tmpExifSoftwareVersion = _cursor.getString(_cursorIndexOfExifSoftwareVersion);
            }
            final String _tmpExifDateTime;
            if (_cursor.isNull(_cursorIndexOfExifDateTime)) {
              _tmpExifDateTime = null;
            } else {
              _tmpExifDateTime = _cursor.getString(_cursorIndexOfExifDateTime);
            }
            final String _tmpExifGeoCoordinates;
            if (_cursor.isNull(_cursorIndexOfExifGeoCoordinates)) {
              _tmpExifGeoCoordinates = null;
            } else {
              _tmpExifGeoCoordinates = _cursor.getString(_cursorIndexOfExifGeoCoordinates);
            }
            final String _tmpDeviceModel;
            if (_cursor.isNull(_cursorIndexOfDeviceModel)) {
              _tmpDeviceModel = null;
            } else {
              _tmpDeviceModel = _cursor.getString(_cursorIndexOfDeviceModel);
            }
            final String _tmpDeviceManufacturer;
            if (_cursor.isNull(_cursorIndexOfDeviceManufacturer)) {
              _tmpDeviceManufacturer = null;
            } else {
              _tmpDeviceManufacturer = _cursor.getString(_cursorIndexOfDeviceManufacturer);
            }
            final String _tmpAndroidVersion;
            if (_cursor.isNull(_cursorIndexOfAndroidVersion)) {
              _tmpAndroidVersion = null;
            } else {
              _tmpAndroidVersion = _cursor.getString(_cursorIndexOfAndroidVersion);
            }
            final int _tmpAndroidApiLevel;
            // androidApiLevel is read with getInt into a primitive. It pairs with androidVersion
            // above, which stays nullable text.
            _tmpAndroidApiLevel = _cursor.getInt(_cursorIndexOfAndroidApiLevel);
            final String _tmpBuildFingerprint;
            if (_cursor.isNull(_cursorIndexOfBuildFingerprint)) {
              _tmpBuildFingerprint = null;
            } else {
              _tmpBuildFingerprint = _cursor.getString(_cursorIndexOfBuildFingerprint);
            }
            final String _tmpSecurityPatchDate;
            if (_cursor.isNull(_cursorIndexOfSecurityPatchDate)) {
              _tmpSecurityPatchDate = null;
            } else {
              _tmpSecurityPatchDate = _cursor.getString(_cursorIndexOfSecurityPatchDate);
            }
            final String _tmpKernelVersion;
            if (_cursor.isNull(_cursorIndexOfKernelVersion)) {
              _tmpKernelVersion = null;
            } else {
              _tmpKernelVersion = _cursor.getString(_cursorIndexOfKernelVersion);
            }
            final long _tmpCreatedAt;
            // createdAt is read straight into a primitive long, matching the insert side, which
            // always writes it.
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final Long _tmpLastSuccessfulNtpSync;
            // Unlike the primitive columns, lastSuccessfulNtpSync keeps null. Without this check,
            // getLong would read a NULL as 0 and the record could not tell "not set" apart from a
            // value of 0.
            if (_cursor.isNull(_cursorIndexOfLastSuccessfulNtpSync)) {
              _tmpLastSuccessfulNtpSync = null;
            } else {
              _tmpLastSuccessfulNtpSync = _cursor.getLong(_cursorIndexOfLastSuccessfulNtpSync);
            }
            // Constructor arguments are positional, in the same order as the insert's column list.
            // Swapping two String arguments would still compile but would put values into the
            // wrong properties, so keep this call in step with the PhotoRecord constructor.
            _item = new PhotoRecord(_tmpId,_tmpContainerName,_tmpDate,_tmpTime,_tmpGeoCoordinates,_tmpPhotoUri,_tmpFileSize,_tmpSha256Hash,_tmpExifCameraMake,_tmpExifCameraModel,_tmpExifLensModel,_tmpExifFocalLength,_tmpExifFirmwareVersion,_tmpExifSoftwareVersion,_tmpExifDateTime,_tmpExifGeoCoordinates,_tmpDeviceModel,_tmpDeviceManufacturer,_tmpAndroidVersion,_tmpAndroidApiLevel,_tmpBuildFingerprint,_tmpSecurityPatchDate,_tmpKernelVersion,_tmpCreatedAt,_tmpLastSuccessfulNtpSync);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closes each run's cursor even when mapping throws. Nothing else holds the cursor, so
          // this is its only release point.
          _cursor.close();
        }
      }

      // Releases the shared query only when this Callable is finalized, that is, after the flow
      // that holds it is no longer referenced. release returns the object to Room's shared pool,
      // where another acquire can reuse it, so releasing it after a single run would leave later
      // emissions running a recycled query.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // A suspending lookup of one row by id. It resolves to the mapped PhotoRecord, or to null when
  // no row has that id.
  @Override
  public Object getPhotoRecordById(final int id, final Continuation<? super PhotoRecord> continuation) {
    final String _sql = "SELECT * FROM photorecords WHERE id = ?";
    // One placeholder. The id is bound at index 1 as a long before execute is called, so the
    // Callable only reads and never binds.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // The signal is passed to CoroutinesRoom.execute together with the continuation. inTransaction
    // is false here, so this read is not run on the transaction dispatcher used by the insert.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PhotoRecord>() {
      @Override
      @Nullable
      public PhotoRecord call() throws Exception {
        // The query runs against __db on the coroutine that execute dispatches to, not on the
        // thread that called getPhotoRecordById.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfContainerName = CursorUtil.getColumnIndexOrThrow(_cursor, "containerName");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
          final int _cursorIndexOfGeoCoordinates = CursorUtil.getColumnIndexOrThrow(_cursor, "geoCoordinates");
          final int _cursorIndexOfPhotoUri = CursorUtil.getColumnIndexOrThrow(_cursor, "photoUri");
          final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSize");
          final int _cursorIndexOfSha256Hash = CursorUtil.getColumnIndexOrThrow(_cursor, "sha256Hash");
          final int _cursorIndexOfExifCameraMake = CursorUtil.getColumnIndexOrThrow(_cursor, "exifCameraMake");
          final int _cursorIndexOfExifCameraModel = CursorUtil.getColumnIndexOrThrow(_cursor, "exifCameraModel");
          final int _cursorIndexOfExifLensModel = CursorUtil.getColumnIndexOrThrow(_cursor, "exifLensModel");
          final int _cursorIndexOfExifFocalLength = CursorUtil.getColumnIndexOrThrow(_cursor, "exifFocalLength");
          final int _cursorIndexOfExifFirmwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "exifFirmwareVersion");
          final int _cursorIndexOfExifSoftwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "exifSoftwareVersion");
          final int _cursorIndexOfExifDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "exifDateTime");
          final int _cursorIndexOfExifGeoCoordinates = CursorUtil.getColumnIndexOrThrow(_cursor, "exifGeoCoordinates");
          final int _cursorIndexOfDeviceModel = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceModel");
          final int _cursorIndexOfDeviceManufacturer = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceManufacturer");
          final int _cursorIndexOfAndroidVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "androidVersion");
          final int _cursorIndexOfAndroidApiLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "androidApiLevel");
          final int _cursorIndexOfBuildFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "buildFingerprint");
          final int _cursorIndexOfSecurityPatchDate = CursorUtil.getColumnIndexOrThrow(_cursor, "securityPatchDate");
          final int _cursorIndexOfKernelVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "kernelVersion");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfLastSuccessfulNtpSync = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSuccessfulNtpSync");
          final PhotoRecord _result;
          // moveToFirst returns false when nothing matched. The else branch then yields null. When
          // a row is found, only that first row is mapped.
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpContainerName;
            if (_cursor.isNull(_cursorIndexOfContainerName)) {
              _tmpContainerName = null;
            } else {
              _tmpContainerName = _cursor.getString(_cursorIndexOfContainerName);
            }
            final String _tmpDate;
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmpDate = null;
            } else {
              _tmpDate = _cursor.getString(_cursorIndexOfDate);
            }
            final String _tmpTime;
            if (_cursor.isNull(_cursorIndexOfTime)) {
              _tmpTime = null;
            } else {
              _tmpTime = _cursor.getString(_cursorIndexOfTime);
            }
            final String _tmpGeoCoordinates;
            if (_cursor.isNull(_cursorIndexOfGeoCoordinates)) {
              _tmpGeoCoordinates = null;
            } else {
              _tmpGeoCoordinates = _cursor.getString(_cursorIndexOfGeoCoordinates);
            }
            final String _tmpPhotoUri;
            if (_cursor.isNull(_cursorIndexOfPhotoUri)) {
              _tmpPhotoUri = null;
            } else {
              _tmpPhotoUri = _cursor.getString(_cursorIndexOfPhotoUri);
            }
            final long _tmpFileSize;
            _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
            final String _tmpSha256Hash;
            if (_cursor.isNull(_cursorIndexOfSha256Hash)) {
              _tmpSha256Hash = null;
            } else {
              _tmpSha256Hash = _cursor.getString(_cursorIndexOfSha256Hash);
            }
            final String _tmpExifCameraMake;
            if (_cursor.isNull(_cursorIndexOfExifCameraMake)) {
              _tmpExifCameraMake = null;
            } else {
              _tmpExifCameraMake = _cursor.getString(_cursorIndexOfExifCameraMake);
            }
            final String _tmpExifCameraModel;
            if (_cursor.isNull(_cursorIndexOfExifCameraModel)) {
              _tmpExifCameraModel = null;
            } else {
              _tmpExifCameraModel = _cursor.getString(_cursorIndexOfExifCameraModel);
            }
            final String _tmpExifLensModel;
            if (_cursor.isNull(_cursorIndexOfExifLensModel)) {
              _tmpExifLensModel = null;
            } else {
              _tmpExifLensModel = _cursor.getString(_cursorIndexOfExifLensModel);
            }
            final String _tmpExifFocalLength;
            if (_cursor.isNull(_cursorIndexOfExifFocalLength)) {
              _tmpExifFocalLength = null;
            } else {
              _tmpExifFocalLength = _cursor.getString(_cursorIndexOfExifFocalLength);
            }
            final String _tmpExifFirmwareVersion;
            if (_cursor.isNull(_cursorIndexOfExifFirmwareVersion)) {
              _tmpExifFirmwareVersion = null;
            } else {
              _tmpExifFirmwareVersion = _cursor.getString(_cursorIndexOfExifFirmwareVersion);
            }
            final String _tmpExifSoftwareVersion;
            if (_cursor.isNull(_cursorIndexOfExifSoftwareVersion)) {
              _tmpExifSoftwareVersion = null;
            } else {
              _tmpExifSoftwareVersion = _cursor.getString(_cursorIndexOfExifSoftwareVersion);
            }
            final String _tmpExifDateTime;
            if (_cursor.isNull(_cursorIndexOfExifDateTime)) {
              _tmpExifDateTime = null;
            } else {
              _tmpExifDateTime = _cursor.getString(_cursorIndexOfExifDateTime);
            }
            final String _tmpExifGeoCoordinates;
            if (_cursor.isNull(_cursorIndexOfExifGeoCoordinates)) {
              _tmpExifGeoCoordinates = null;
            } else {
              _tmpExifGeoCoordinates = _cursor.getString(_cursorIndexOfExifGeoCoordinates);
            }
            final String _tmpDeviceModel;
            if (_cursor.isNull(_cursorIndexOfDeviceModel)) {
              _tmpDeviceModel = null;
            } else {
              _tmpDeviceModel = _cursor.getString(_cursorIndexOfDeviceModel);
            }
            final String _tmpDeviceManufacturer;
            if (_cursor.isNull(_cursorIndexOfDeviceManufacturer)) {
              _tmpDeviceManufacturer = null;
            } else {
              _tmpDeviceManufacturer = _cursor.getString(_cursorIndexOfDeviceManufacturer);
            }
            final String _tmpAndroidVersion;
            if (_cursor.isNull(_cursorIndexOfAndroidVersion)) {
              _tmpAndroidVersion = null;
            } else {
              _tmpAndroidVersion = _cursor.getString(_cursorIndexOfAndroidVersion);
            }
            final int _tmpAndroidApiLevel;
            _tmpAndroidApiLevel = _cursor.getInt(_cursorIndexOfAndroidApiLevel);
            final String _tmpBuildFingerprint;
            if (_cursor.isNull(_cursorIndexOfBuildFingerprint)) {
              _tmpBuildFingerprint = null;
            } else {
              _tmpBuildFingerprint = _cursor.getString(_cursorIndexOfBuildFingerprint);
            }
            final String _tmpSecurityPatchDate;
            if (_cursor.isNull(_cursorIndexOfSecurityPatchDate)) {
              _tmpSecurityPatchDate = null;
            } else {
              _tmpSecurityPatchDate = _cursor.getString(_cursorIndexOfSecurityPatchDate);
            }
            final String _tmpKernelVersion;
            if (_cursor.isNull(_cursorIndexOfKernelVersion)) {
              _tmpKernelVersion = null;
            } else {
              _tmpKernelVersion = _cursor.getString(_cursorIndexOfKernelVersion);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final Long _tmpLastSuccessfulNtpSync;
            if (_cursor.isNull(_cursorIndexOfLastSuccessfulNtpSync)) {
              _tmpLastSuccessfulNtpSync = null;
            } else {
              _tmpLastSuccessfulNtpSync = _cursor.getLong(_cursorIndexOfLastSuccessfulNtpSync);
            }
            // Builds the single result with the same positional argument order as the flow
            // mapping. Changes to PhotoRecord's constructor must be made here as well.
            _result = new PhotoRecord(_tmpId,_tmpContainerName,_tmpDate,_tmpTime,_tmpGeoCoordinates,_tmpPhotoUri,_tmpFileSize,_tmpSha256Hash,_tmpExifCameraMake,_tmpExifCameraModel,_tmpExifLensModel,_tmpExifFocalLength,_tmpExifFirmwareVersion,_tmpExifSoftwareVersion,_tmpExifDateTime,_tmpExifGeoCoordinates,_tmpDeviceModel,_tmpDeviceManufacturer,_tmpAndroidVersion,_tmpAndroidApiLevel,_tmpBuildFingerprint,_tmpSecurityPatchDate,_tmpKernelVersion,_tmpCreatedAt,_tmpLastSuccessfulNtpSync);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // A one-shot read releases its query as soon as the cursor is closed. Both calls sit in
          // finally, so the query returns to the pool even when mapping throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Resolves to the row with the largest id, or to null on an empty table. "Last" here means by
  // id, not by createdAt, so it follows insertion order only as far as new rows receive larger
  // ids.
  @Override
  public Object getLastPhotoRecord(final Continuation<? super PhotoRecord> continuation) {
    // LIMIT 1 after the descending sort keeps the cursor to a single row, the top one. The mapping
    // below therefore never sees more than one row.
    final String _sql = "SELECT * FROM photorecords ORDER BY id DESC LIMIT 1";
    // Takes no arguments, so nothing is bound. The query is still acquired from the pool and must
    // be released in the finally block below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PhotoRecord>() {
      @Override
      @Nullable
      public PhotoRecord call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfContainerName = CursorUtil.getColumnIndexOrThrow(_cursor, "containerName");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
          final int _cursorIndexOfGeoCoordinates = CursorUtil.getColumnIndexOrThrow(_cursor, "geoCoordinates");
          final int _cursorIndexOfPhotoUri = CursorUtil.getColumnIndexOrThrow(_cursor, "photoUri");
          final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSize");
          final int _cursorIndexOfSha256Hash = CursorUtil.getColumnIndexOrThrow(_cursor, "sha256Hash");
          final int _cursorIndexOfExifCameraMake = CursorUtil.getColumnIndexOrThrow(_cursor, "exifCameraMake");
          final int _cursorIndexOfExifCameraModel = CursorUtil.getColumnIndexOrThrow(_cursor, "exifCameraModel");
          final int _cursorIndexOfExifLensModel = CursorUtil.getColumnIndexOrThrow(_cursor, "exifLensModel");
          final int _cursorIndexOfExifFocalLength = CursorUtil.getColumnIndexOrThrow(_cursor, "exifFocalLength");
          final int _cursorIndexOfExifFirmwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "exifFirmwareVersion");
          final int _cursorIndexOfExifSoftwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "exifSoftwareVersion");
          final int _cursorIndexOfExifDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "exifDateTime");
          final int _cursorIndexOfExifGeoCoordinates = CursorUtil.getColumnIndexOrThrow(_cursor, "exifGeoCoordinates");
          final int _cursorIndexOfDeviceModel = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceModel");
          final int _cursorIndexOfDeviceManufacturer = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceManufacturer");
          final int _cursorIndexOfAndroidVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "androidVersion");
          final int _cursorIndexOfAndroidApiLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "androidApiLevel");
          final int _cursorIndexOfBuildFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "buildFingerprint");
          final int _cursorIndexOfSecurityPatchDate = CursorUtil.getColumnIndexOrThrow(_cursor, "securityPatchDate");
          final int _cursorIndexOfKernelVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "kernelVersion");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfLastSuccessfulNtpSync = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSuccessfulNtpSync");
          final PhotoRecord _result;
          // On an empty table moveToFirst is false and the method resolves to null. Otherwise the
          // single highest-id row is mapped.
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpContainerName;
            if (_cursor.isNull(_cursorIndexOfContainerName)) {
              _tmpContainerName = null;
            } else {
              _tmpContainerName = _cursor.getString(_cursorIndexOfContainerName);
            }
            final String _tmpDate;
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmpDate = null;
            } else {
              _tmpDate = _cursor.getString(_cursorIndexOfDate);
            }
            final String _tmpTime;
            if (_cursor.isNull(_cursorIndexOfTime)) {
              _tmpTime = null;
            } else {
              _tmpTime = _cursor.getString(_cursorIndexOfTime);
            }
            final String _tmpGeoCoordinates;
            if (_cursor.isNull(_cursorIndexOfGeoCoordinates)) {
              _tmpGeoCoordinates = null;
            } else {
              _tmpGeoCoordinates = _cursor.getString(_cursorIndexOfGeoCoordinates);
            }
            final String _tmpPhotoUri;
            if (_cursor.isNull(_cursorIndexOfPhotoUri)) {
              _tmpPhotoUri = null;
            } else {
              _tmpPhotoUri = _cursor.getString(_cursorIndexOfPhotoUri);
            }
            final long _tmpFileSize;
            _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
            final String _tmpSha256Hash;
            if (_cursor.isNull(_cursorIndexOfSha256Hash)) {
              _tmpSha256Hash = null;
            } else {
              _tmpSha256Hash = _cursor.getString(_cursorIndexOfSha256Hash);
            }
            final String _tmpExifCameraMake;
            if (_cursor.isNull(_cursorIndexOfExifCameraMake)) {
              _tmpExifCameraMake = null;
            } else {
              _tmpExifCameraMake = _cursor.getString(_cursorIndexOfExifCameraMake);
            }
            final String _tmpExifCameraModel;
            if (_cursor.isNull(_cursorIndexOfExifCameraModel)) {
              _tmpExifCameraModel = null;
            } else {
              _tmpExifCameraModel = _cursor.getString(_cursorIndexOfExifCameraModel);
            }
            final String _tmpExifLensModel;
            if (_cursor.isNull(_cursorIndexOfExifLensModel)) {
              _tmpExifLensModel = null;
            } else {
              _tmpExifLensModel = _cursor.getString(_cursorIndexOfExifLensModel);
            }
            final String _tmpExifFocalLength;
            if (_cursor.isNull(_cursorIndexOfExifFocalLength)) {
              _tmpExifFocalLength = null;
            } else {
              _tmpExifFocalLength = _cursor.getString(_cursorIndexOfExifFocalLength);
            }
            final String _tmpExifFirmwareVersion;
            if (_cursor.isNull(_cursorIndexOfExifFirmwareVersion)) {
              _tmpExifFirmwareVersion = null;
            } else {
              _tmpExifFirmwareVersion = _cursor.getString(_cursorIndexOfExifFirmwareVersion);
            }
            final String _tmpExifSoftwareVersion;
            if (_cursor.isNull(_cursorIndexOfExifSoftwareVersion)) {
              _tmpExifSoftwareVersion = null;
            } else {
              _tmpExifSoftwareVersion = _cursor.getString(_cursorIndexOfExifSoftwareVersion);
            }
            final String _tmpExifDateTime;
            if (_cursor.isNull(_cursorIndexOfExifDateTime)) {
              _tmpExifDateTime = null;
            } else {
              _tmpExifDateTime = _cursor.getString(_cursorIndexOfExifDateTime);
            }
            final String _tmpExifGeoCoordinates;
            if (_cursor.isNull(_cursorIndexOfExifGeoCoordinates)) {
              _tmpExifGeoCoordinates = null;
            } else {
              _tmpExifGeoCoordinates = _cursor.getString(_cursorIndexOfExifGeoCoordinates);
            }
            final String _tmpDeviceModel;
            if (_cursor.isNull(_cursorIndexOfDeviceModel)) {
              _tmpDeviceModel = null;
            } else {
              _tmpDeviceModel = _cursor.getString(_cursorIndexOfDeviceModel);
            }
            final String _tmpDeviceManufacturer;
            if (_cursor.isNull(_cursorIndexOfDeviceManufacturer)) {
              _tmpDeviceManufacturer = null;
            } else {
              _tmpDeviceManufacturer = _cursor.getString(_cursorIndexOfDeviceManufacturer);
            }
            final String _tmpAndroidVersion;
            if (_cursor.isNull(_cursorIndexOfAndroidVersion)) {
              _tmpAndroidVersion = null;
            } else {
              _tmpAndroidVersion = _cursor.getString(_cursorIndexOfAndroidVersion);
            }
            final int _tmpAndroidApiLevel;
            _tmpAndroidApiLevel = _cursor.getInt(_cursorIndexOfAndroidApiLevel);
            final String _tmpBuildFingerprint;
            if (_cursor.isNull(_cursorIndexOfBuildFingerprint)) {
              _tmpBuildFingerprint = null;
            } else {
              _tmpBuildFingerprint = _cursor.getString(_cursorIndexOfBuildFingerprint);
            }
            final String _tmpSecurityPatchDate;
            if (_cursor.isNull(_cursorIndexOfSecurityPatchDate)) {
              _tmpSecurityPatchDate = null;
            } else {
              _tmpSecurityPatchDate = _cursor.getString(_cursorIndexOfSecurityPatchDate);
            }
            final String _tmpKernelVersion;
            if (_cursor.isNull(_cursorIndexOfKernelVersion)) {
              _tmpKernelVersion = null;
            } else {
              _tmpKernelVersion = _cursor.getString(_cursorIndexOfKernelVersion);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final Long _tmpLastSuccessfulNtpSync;
            if (_cursor.isNull(_cursorIndexOfLastSuccessfulNtpSync)) {
              _tmpLastSuccessfulNtpSync = null;
            } else {
              _tmpLastSuccessfulNtpSync = _cursor.getLong(_cursorIndexOfLastSuccessfulNtpSync);
            }
            _result = new PhotoRecord(_tmpId,_tmpContainerName,_tmpDate,_tmpTime,_tmpGeoCoordinates,_tmpPhotoUri,_tmpFileSize,_tmpSha256Hash,_tmpExifCameraMake,_tmpExifCameraModel,_tmpExifLensModel,_tmpExifFocalLength,_tmpExifFirmwareVersion,_tmpExifSoftwareVersion,_tmpExifDateTime,_tmpExifGeoCoordinates,_tmpDeviceModel,_tmpDeviceManufacturer,_tmpAndroidVersion,_tmpAndroidApiLevel,_tmpBuildFingerprint,_tmpSecurityPatchDate,_tmpKernelVersion,_tmpCreatedAt,_tmpLastSuccessfulNtpSync);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Same cleanup order as the id lookup: close the cursor first, then release the query.
          // This runs whether mapping succeeds or throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Resolves to the number of rows in photorecords. The result is boxed as Integer because
  // suspending results pass through the Continuation as objects.
  @Override
  public Object getPhotoCount(final Continuation<? super Integer> continuation) {
    // COUNT(*) always produces exactly one row. An empty table yields 0, and after three inserts
    // with no deletes it yields 3.
    final String _sql = "SELECT COUNT(*) FROM photorecords";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // The single result column is read by position 0, since no named column mapping is set
          // up for this query.
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            // A NULL in that column maps to a null Integer rather than 0. Any number is boxed from
            // getInt.
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Closing and releasing here keeps this read from holding a pooled query after it
          // finishes.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Returns a Flow of every row whose date text equals the argument exactly, highest id first, and
  // emits again on every change to photorecords. Matching is plain string equality, so a date
  // written in another text format for the same day matches nothing.
  @Override
  public Flow<List<PhotoRecord>> getPhotosByDateFlow(final String date) {
    final String _sql = "SELECT * FROM photorecords WHERE date = ? ORDER BY id DESC";
    // One placeholder for the date filter. The query object is acquired here and kept for the
    // flow's lifetime.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null date binds SQL NULL. Because date = NULL is never true in SQL, the flow then emits
    // only empty lists.
    if (date == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, date);
    }
    // The date is bound once, when the flow is created, and every re-run of call reuses that
    // binding. The filter cannot change for the life of this flow; to use another date, call the
    // method again.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"photorecords"}, new Callable<List<PhotoRecord>>() {
      @Override
      @NonNull
      public List<PhotoRecord> call() throws Exception {
        // Each emission opens a new cursor over the same bound query, so rows inserted after the
        // flow was created appear in the next list when their date matches.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfContainerName = CursorUtil.getColumnIndexOrThrow(_cursor, "containerName");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
          final int _cursorIndexOfGeoCoordinates = CursorUtil.getColumnIndexOrThrow(_cursor, "geoCoordinates");
          final int _cursorIndexOfPhotoUri = CursorUtil.getColumnIndexOrThrow(_cursor, "photoUri");
          final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSize");
          final int _cursorIndexOfSha256Hash = CursorUtil.getColumnIndexOrThrow(_cursor, "sha256Hash");
          final int _cursorIndexOfExifCameraMake = CursorUtil.getColumnIndexOrThrow(_cursor, "exifCameraMake");
          final int _cursorIndexOfExifCameraModel = CursorUtil.getColumnIndexOrThrow(_cursor, "exifCameraModel");
          final int _cursorIndexOfExifLensModel = CursorUtil.getColumnIndexOrThrow(_cursor, "exifLensModel");
          final int _cursorIndexOfExifFocalLength = CursorUtil.getColumnIndexOrThrow(_cursor, "exifFocalLength");
          final int _cursorIndexOfExifFirmwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "exifFirmwareVersion");
          final int _cursorIndexOfExifSoftwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "exifSoftwareVersion");
          final int _cursorIndexOfExifDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "exifDateTime");
          final int _cursorIndexOfExifGeoCoordinates = CursorUtil.getColumnIndexOrThrow(_cursor, "exifGeoCoordinates");
          final int _cursorIndexOfDeviceModel = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceModel");
          final int _cursorIndexOfDeviceManufacturer = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceManufacturer");
          final int _cursorIndexOfAndroidVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "androidVersion");
          final int _cursorIndexOfAndroidApiLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "androidApiLevel");
          final int _cursorIndexOfBuildFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "buildFingerprint");
          final int _cursorIndexOfSecurityPatchDate = CursorUtil.getColumnIndexOrThrow(_cursor, "securityPatchDate");
          final int _cursorIndexOfKernelVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "kernelVersion");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfLastSuccessfulNtpSync = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSuccessfulNtpSync");
          // The per-row mapping below repeats the one in getAllPhotoRecordsFlow. Both copies must
          // be changed together when a column is added or reordered.
          final List<PhotoRecord> _result = new ArrayList<PhotoRecord>(_cursor.getCount());
          // Rows arrive in descending id order. A date with no matching rows gives an empty,
          // non-null list.
          while (_cursor.moveToNext()) {
            final PhotoRecord _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpContainerName;
            if (_cursor.isNull(_cursorIndexOfContainerName)) {
              _tmpContainerName = null;
            } else {
              _tmpContainerName = _cursor.getString(_cursorIndexOfContainerName);
            }
            final String _tmpDate;
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmpDate = null;
            } else {
              _tmpDate = _cursor.getString(_cursorIndexOfDate);
            }
            final String _tmpTime;
            if (_cursor.isNull(_cursorIndexOfTime)) {
              _tmpTime = null;
            } else {
              _tmpTime = _cursor.getString(_cursorIndexOfTime);
            }
            final String _tmpGeoCoordinates;
            if (_cursor.isNull(_cursorIndexOfGeoCoordinates)) {
              _tmpGeoCoordinates = null;
            } else {
              _tmpGeoCoordinates = _cursor.getString(_cursorIndexOfGeoCoordinates);
            }
            final String _tmpPhotoUri;
            if (_cursor.isNull(_cursorIndexOfPhotoUri)) {
              _tmpPhotoUri = null;
            } else {
              _tmpPhotoUri = _cursor.getString(_cursorIndexOfPhotoUri);
            }
            final long _tmpFileSize;
            _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
            final String _tmpSha256Hash;
            if (_cursor.isNull(_cursorIndexOfSha256Hash)) {
              _tmpSha256Hash = null;
            } else {
              _tmpSha256Hash = _cursor.getString(_cursorIndexOfSha256Hash);
            }
            final String _tmpExifCameraMake;
            if (_cursor.isNull(_cursorIndexOfExifCameraMake)) {
              _tmpExifCameraMake = null;
            } else {
              _tmpExifCameraMake = _cursor.getString(_cursorIndexOfExifCameraMake);
            }
            final String _tmpExifCameraModel;
            if (_cursor.isNull(_cursorIndexOfExifCameraModel)) {
              _tmpExifCameraModel = null;
            } else {
              _tmpExifCameraModel = _cursor.getString(_cursorIndexOfExifCameraModel);
            }
            final String _tmpExifLensModel;
            if (_cursor.isNull(_cursorIndexOfExifLensModel)) {
              _tmpExifLensModel = null;
            } else {
              _tmpExifLensModel = _cursor.getString(_cursorIndexOfExifLensModel);
            }
            final String _tmpExifFocalLength;
            if (_cursor.isNull(_cursorIndexOfExifFocalLength)) {
              _tmpExifFocalLength = null;
            } else {
              _tmpExifFocalLength = _cursor.getString(_cursorIndexOfExifFocalLength);
            }
            final String _tmpExifFirmwareVersion;
            if (_cursor.isNull(_cursorIndexOfExifFirmwareVersion)) {
              _tmpExifFirmwareVersion = null;
            } else {
              _tmpExifFirmwareVersion = _cursor.getString(_cursorIndexOfExifFirmwareVersion);
            }
            final String _tmpExifSoftwareVersion;
            if (_cursor.isNull(_cursorIndexOfExifSoftwareVersion)) {
              _tmpExifSoftwareVersion = null;
            } else {
              _tmpExifSoftwareVersion = _cursor.getString(_cursorIndexOfExifSoftwareVersion);
            }
            final String _tmpExifDateTime;
            if (_cursor.isNull(_cursorIndexOfExifDateTime)) {
              _tmpExifDateTime = null;
            } else {
              _tmpExifDateTime = _cursor.getString(_cursorIndexOfExifDateTime);
            }
            final String _tmpExifGeoCoordinates;
            if (_cursor.isNull(_cursorIndexOfExifGeoCoordinates)) {
              _tmpExifGeoCoordinates = null;
            } else {
              _tmpExifGeoCoordinates = _cursor.getString(_cursorIndexOfExifGeoCoordinates);
            }
            final String _tmpDeviceModel;
            if (_cursor.isNull(_cursorIndexOfDeviceModel)) {
              _tmpDeviceModel = null;
            } else {
              _tmpDeviceModel = _cursor.getString(_cursorIndexOfDeviceModel);
            }
            final String _tmpDeviceManufacturer;
            if (_cursor.isNull(_cursorIndexOfDeviceManufacturer)) {
              _tmpDeviceManufacturer = null;
            } else {
              _tmpDeviceManufacturer = _cursor.getString(_cursorIndexOfDeviceManufacturer);
            }
            final String _tmpAndroidVersion;
            if (_cursor.isNull(_cursorIndexOfAndroidVersion)) {
              _tmpAndroidVersion = null;
            } else {
              _tmpAndroidVersion = _cursor.getString(_cursorIndexOfAndroidVersion);
            }
            final int _tmpAndroidApiLevel;
            _tmpAndroidApiLevel = _cursor.getInt(_cursorIndexOfAndroidApiLevel);
            final String _tmpBuildFingerprint;
            if (_cursor.isNull(_cursorIndexOfBuildFingerprint)) {
              _tmpBuildFingerprint = null;
            } else {
              _tmpBuildFingerprint = _cursor.getString(_cursorIndexOfBuildFingerprint);
            }
            final String _tmpSecurityPatchDate;
            if (_cursor.isNull(_cursorIndexOfSecurityPatchDate)) {
              _tmpSecurityPatchDate = null;
            } else {
              _tmpSecurityPatchDate = _cursor.getString(_cursorIndexOfSecurityPatchDate);
            }
            final String _tmpKernelVersion;
            if (_cursor.isNull(_cursorIndexOfKernelVersion)) {
              _tmpKernelVersion = null;
            } else {
              _tmpKernelVersion = _cursor.getString(_cursorIndexOfKernelVersion);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final Long _tmpLastSuccessfulNtpSync;
            if (_cursor.isNull(_cursorIndexOfLastSuccessfulNtpSync)) {
              _tmpLastSuccessfulNtpSync = null;
            } else {
              _tmpLastSuccessfulNtpSync = _cursor.getLong(_cursorIndexOfLastSuccessfulNtpSync);
            }
            _item = new PhotoRecord(_tmpId,_tmpContainerName,_tmpDate,_tmpTime,_tmpGeoCoordinates,_tmpPhotoUri,_tmpFileSize,_tmpSha256Hash,_tmpExifCameraMake,_tmpExifCameraModel,_tmpExifLensModel,_tmpExifFocalLength,_tmpExifFirmwareVersion,_tmpExifSoftwareVersion,_tmpExifDateTime,_tmpExifGeoCoordinates,_tmpDeviceModel,_tmpDeviceManufacturer,_tmpAndroidVersion,_tmpAndroidApiLevel,_tmpBuildFingerprint,_tmpSecurityPatchDate,_tmpKernelVersion,_tmpCreatedAt,_tmpLastSuccessfulNtpSync);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here. The bound query must outlive this run, because the
          // next invalidation calls this method again with the same binding.
          _cursor.close();
        }
      }

      // As in getAllPhotoRecordsFlow, the bound date query is released only when this Callable is
      // finalized. That is the one place where it returns to the pool.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Resolves to one row whose containerName equals the argument, or to null. There is no ORDER BY,
  // so when several rows share a name the one returned is whichever SQLite produces first, not a
  // defined choice.
  @Override
  public Object getPhotoRecordByContainerName(final String containerName,
      final Continuation<? super PhotoRecord> continuation) {
    // LIMIT 1 caps the cursor at one row, so the mapping below handles at most one match.
    final String _sql = "SELECT * FROM photorecords WHERE containerName = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null containerName binds SQL NULL, which matches no row, so the lookup resolves to null.
    // The same holds for rows whose stored containerName is NULL.
    if (containerName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, containerName);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Dispatched like the other one-shot reads: not in a transaction, and resumed through the
    // continuation with the mapped record or null.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PhotoRecord>() {
      @Override
      @Nullable
      public PhotoRecord call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfContainerName = CursorUtil.getColumnIndexOrThrow(_cursor, "containerName");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
          final int _cursorIndexOfGeoCoordinates = CursorUtil.getColumnIndexOrThrow(_cursor, "geoCoordinates");
          final int _cursorIndexOfPhotoUri = CursorUtil.getColumnIndexOrThrow(_cursor, "photoUri");
          final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSize");
          final int _cursorIndexOfSha256Hash = CursorUtil.getColumnIndexOrThrow(_cursor, "sha256Hash");
          final int _cursorIndexOfExifCameraMake = CursorUtil.getColumnIndexOrThrow(_cursor, "exifCameraMake");
          final int _cursorIndexOfExifCameraModel = CursorUtil.getColumnIndexOrThrow(_cursor, "exifCameraModel");
          final int _cursorIndexOfExifLensModel = CursorUtil.getColumnIndexOrThrow(_cursor, "exifLensModel");
          final int _cursorIndexOfExifFocalLength = CursorUtil.getColumnIndexOrThrow(_cursor, "exifFocalLength");
          final int _cursorIndexOfExifFirmwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "exifFirmwareVersion");
          final int _cursorIndexOfExifSoftwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "exifSoftwareVersion");
          final int _cursorIndexOfExifDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "exifDateTime");
          final int _cursorIndexOfExifGeoCoordinates = CursorUtil.getColumnIndexOrThrow(_cursor, "exifGeoCoordinates");
          final int _cursorIndexOfDeviceModel = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceModel");
          final int _cursorIndexOfDeviceManufacturer = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceManufacturer");
          final int _cursorIndexOfAndroidVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "androidVersion");
          final int _cursorIndexOfAndroidApiLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "androidApiLevel");
          final int _cursorIndexOfBuildFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "buildFingerprint");
          final int _cursorIndexOfSecurityPatchDate = CursorUtil.getColumnIndexOrThrow(_cursor, "securityPatchDate");
          final int _cursorIndexOfKernelVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "kernelVersion");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfLastSuccessfulNtpSync = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSuccessfulNtpSync");
          final PhotoRecord _result;
          // False on no match, which leads to the null result. True for the first matching row
          // only.
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpContainerName;
            if (_cursor.isNull(_cursorIndexOfContainerName)) {
              _tmpContainerName = null;
            } else {
              _tmpContainerName = _cursor.getString(_cursorIndexOfContainerName);
            }
            final String _tmpDate;
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmpDate = null;
            } else {
              _tmpDate = _cursor.getString(_cursorIndexOfDate);
            }
            final String _tmpTime;
            if (_cursor.isNull(_cursorIndexOfTime)) {
              _tmpTime = null;
            } else {
              _tmpTime = _cursor.getString(_cursorIndexOfTime);
            }
            final String _tmpGeoCoordinates;
            if (_cursor.isNull(_cursorIndexOfGeoCoordinates)) {
              _tmpGeoCoordinates = null;
            } else {
              _tmpGeoCoordinates = _cursor.getString(_cursorIndexOfGeoCoordinates);
            }
            final String _tmpPhotoUri;
            if (_cursor.isNull(_cursorIndexOfPhotoUri)) {
              _tmpPhotoUri = null;
            } else {
              _tmpPhotoUri = _cursor.getString(_cursorIndexOfPhotoUri);
            }
            final long _tmpFileSize;
            _tmpFileSize = _cursor.getLong(_cursorIndexOfFileSize);
            final String _tmpSha256Hash;
            if (_cursor.isNull(_cursorIndexOfSha256Hash)) {
              _tmpSha256Hash = null;
            } else {
              _tmpSha256Hash = _cursor.getString(_cursorIndexOfSha256Hash);
            }
            final String _tmpExifCameraMake;
            if (_cursor.isNull(_cursorIndexOfExifCameraMake)) {
              _tmpExifCameraMake = null;
            } else {
              _tmpExifCameraMake = _cursor.getString(_cursorIndexOfExifCameraMake);
            }
            final String _tmpExifCameraModel;
            if (_cursor.isNull(_cursorIndexOfExifCameraModel)) {
              _tmpExifCameraModel = null;
            } else {
              _tmpExifCameraModel = _cursor.getString(_cursorIndexOfExifCameraModel);
            }
            final String _tmpExifLensModel;
            if (_cursor.isNull(_cursorIndexOfExifLensModel)) {
              _tmpExifLensModel = null;
            } else {
              _tmpExifLensModel = _cursor.getString(_cursorIndexOfExifLensModel);
            }
            final String _tmpExifFocalLength;
            if (_cursor.isNull(_cursorIndexOfExifFocalLength)) {
              _tmpExifFocalLength = null;
            } else {
              _tmpExifFocalLength = _cursor.getString(_cursorIndexOfExifFocalLength);
            }
            final String _tmpExifFirmwareVersion;
            if (_cursor.isNull(_cursorIndexOfExifFirmwareVersion)) {
              _tmpExifFirmwareVersion = null;
            } else {
              _tmpExifFirmwareVersion = _cursor.getString(_cursorIndexOfExifFirmwareVersion);
            }
            final String _tmpExifSoftwareVersion;
            if (_cursor.isNull(_cursorIndexOfExifSoftwareVersion)) {
              _tmpExifSoftwareVersion = null;
            } else {
              _tmpExifSoftwareVersion = _cursor.getString(_cursorIndexOfExifSoftwareVersion);
            }
            final String _tmpExifDateTime;
            if (_cursor.isNull(_cursorIndexOfExifDateTime)) {
              _tmpExifDateTime = null;
            } else {
              _tmpExifDateTime = _cursor.getString(_cursorIndexOfExifDateTime);
            }
            final String _tmpExifGeoCoordinates;
            if (_cursor.isNull(_cursorIndexOfExifGeoCoordinates)) {
              _tmpExifGeoCoordinates = null;
            } else {
              _tmpExifGeoCoordinates = _cursor.getString(_cursorIndexOfExifGeoCoordinates);
            }
            final String _tmpDeviceModel;
            if (_cursor.isNull(_cursorIndexOfDeviceModel)) {
              _tmpDeviceModel = null;
            } else {
              _tmpDeviceModel = _cursor.getString(_cursorIndexOfDeviceModel);
            }
            final String _tmpDeviceManufacturer;
            if (_cursor.isNull(_cursorIndexOfDeviceManufacturer)) {
              _tmpDeviceManufacturer = null;
            } else {
              _tmpDeviceManufacturer = _cursor.getString(_cursorIndexOfDeviceManufacturer);
            }
            final String _tmpAndroidVersion;
            if (_cursor.isNull(_cursorIndexOfAndroidVersion)) {
              _tmpAndroidVersion = null;
            } else {
              _tmpAndroidVersion = _cursor.getString(_cursorIndexOfAndroidVersion);
            }
            final int _tmpAndroidApiLevel;
            _tmpAndroidApiLevel = _cursor.getInt(_cursorIndexOfAndroidApiLevel);
            final String _tmpBuildFingerprint;
            if (_cursor.isNull(_cursorIndexOfBuildFingerprint)) {
              _tmpBuildFingerprint = null;
            } else {
              _tmpBuildFingerprint = _cursor.getString(_cursorIndexOfBuildFingerprint);
            }
            final String _tmpSecurityPatchDate;
            if (_cursor.isNull(_cursorIndexOfSecurityPatchDate)) {
              _tmpSecurityPatchDate = null;
            } else {
              _tmpSecurityPatchDate = _cursor.getString(_cursorIndexOfSecurityPatchDate);
            }
            final String _tmpKernelVersion;
            if (_cursor.isNull(_cursorIndexOfKernelVersion)) {
              _tmpKernelVersion = null;
            } else {
              _tmpKernelVersion = _cursor.getString(_cursorIndexOfKernelVersion);
            }
            final long _tmpCreatedAt;
            // createdAt is always present as a primitive long, while the lastSuccessfulNtpSync
            // read that follows may be null.
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final Long _tmpLastSuccessfulNtpSync;
            if (_cursor.isNull(_cursorIndexOfLastSuccessfulNtpSync)) {
              _tmpLastSuccessfulNtpSync = null;
            } else {
              _tmpLastSuccessfulNtpSync = _cursor.getLong(_cursorIndexOfLastSuccessfulNtpSync);
            }
            _result = new PhotoRecord(_tmpId,_tmpContainerName,_tmpDate,_tmpTime,_tmpGeoCoordinates,_tmpPhotoUri,_tmpFileSize,_tmpSha256Hash,_tmpExifCameraMake,_tmpExifCameraModel,_tmpExifLensModel,_tmpExifFocalLength,_tmpExifFirmwareVersion,_tmpExifSoftwareVersion,_tmpExifDateTime,_tmpExifGeoCoordinates,_tmpDeviceModel,_tmpDeviceManufacturer,_tmpAndroidVersion,_tmpAndroidApiLevel,_tmpBuildFingerprint,_tmpSecurityPatchDate,_tmpKernelVersion,_tmpCreatedAt,_tmpLastSuccessfulNtpSync);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // Releasing after close returns the query to Room's pool. Nothing in this method uses it
          // afterwards.
          _statement.release();
        }
      }
    }, continuation);
  }

  // Reports no type converters. Every column maps to String, int, long or Long, which the cursor
  // getters and the bind calls handle directly. The list is immutable and empty.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
