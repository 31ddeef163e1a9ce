package id.analytics.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import id.analytics.api.event.Event;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Warehouse for storing containers or events in the database.
 */
public final class Cache {

    private static final String DATABASE_NAME = "Events.db";
    /**
     * Changing this number makes onUpgrade drop both tables, which discards every cached container
     * and event.
     */
    private static final int DATABASE_VERSION = 1;

    private DataBaseWrapper dbWrapper;
    private SQLiteDatabase db;

    /**
     * Database wrapper.
     */
    static class DataBaseWrapper extends SQLiteOpenHelper {

        DataBaseWrapper(Context context, String name, int version) {
            super(context, name, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(Events.CREATE);
            db.execSQL(Containers.CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // There is no migration: both tables are recreated empty.
            db.execSQL(Events.DROP);
            db.execSQL(Containers.DROP);
            onCreate(db);
        }
    }

    /**
     * Contains descriptor of events table.
     */
    static final class Events {

        private static final String TABLE_NAME = "Events";
        private static final String FIELD_ID = "_id";
        private static final String FIELD_EVENT = "_event";
        /**
         * Holds a Containers._id value. No foreign key exists, so remove(Container) deletes
         * matching events itself.
         */
        private static final String FIELD_CONTAINER_ID = "_idContainer";

        static final String CREATE
                = String.format("create table %s "
                        + "(%s integer primary key autoincrement, "
                        + "%s text not null, "
                        + "%s integer);",
                TABLE_NAME,
                FIELD_ID,
                FIELD_EVENT,
                FIELD_CONTAINER_ID);

        static final String DROP = String.format("drop table if exists %s;", TABLE_NAME);
    }

    /**
     * Contains descriptor of containers table.
     */
    static final class Containers {

        private static final String TABLE_NAME = "Containers";
        private static final String FIELD_ID = "_id";
        private static final String FIELD_CONTAINER = "_container";

        static final String CREATE
                = String.format("create table %s "
                        + "(%s integer primary key autoincrement, "
                        + "%s text not null);",
                TABLE_NAME,
                FIELD_ID,
                FIELD_CONTAINER);

        static final String DROP = String.format("drop table if exists %s;", TABLE_NAME);
    }

    /**
     * Constructor.
     *
     * @param context application context.
     */
    public Cache(Context context) {
        dbWrapper = new DataBaseWrapper(context, DATABASE_NAME, DATABASE_VERSION);
        // Opens the database, creating it on first use, on the calling thread.
        db = dbWrapper.getWritableDatabase();
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        close();
    }

    /**
     * Close the database.
     */
    public synchronized void close() {
        if (dbWrapper != null) {
            dbWrapper.close();
            dbWrapper = null;
        }
        // After close() the other methods have no database to work on.
        db = null;
    }

    /**
     * Stores container in the cache.
     *
     * @param container container to add.
     * @return true if container is successfully stored.
     */
    public synchronized boolean add(Container container) {
        if (container == null) {
            return false;
        }

        // Serializes the container together with its in-memory events list, which is empty for a
        // newly created container.
        JSONObject json = container.toJson();

        if (json == null) {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put(Containers.FIELD_CONTAINER, json.toString());

        // insert returns -1 on failure. That value becomes the id and makes the check below return
        // false.
        container.setId(db.insert(Containers.TABLE_NAME, null, values));

        return container.getId() != -1;
    }

    /**
     * Deletes the container and all events related to it from the db.
     *
     * @param container container to remove.
     * @return true if container is successfully removed.
     */
    public synchronized boolean remove(Container container) {
        if (container == null) {
            return false;
        }

        // Both deletes share one transaction, so the container row and its events are committed
        // together.
        db.beginTransaction();

        int rowsContainer = db.delete(Containers.TABLE_NAME, Containers.FIELD_ID + " = " + container.getId(), null);
        Logger.i("Deleted %d row(s) from %s", rowsContainer, Containers.TABLE_NAME);

        int rowsEvents = db.delete(Events.TABLE_NAME, Events.FIELD_CONTAINER_ID + " = " + container.getId(), null);
        Logger.i("Deleted %d row(s) from %s", rowsEvents, Events.TABLE_NAME);

        db.setTransactionSuccessful();
        db.endTransaction();

        Logger.i("Remained: %d container(s), %d event(s)",
                DatabaseUtils.queryNumEntries(db, Containers.TABLE_NAME),
                DatabaseUtils.queryNumEntries(db, Events.TABLE_NAME));

        // Returns true only when exactly one container row matched, even if events were deleted.
        return rowsContainer == 1;
    }

    /**
     * Stores event in the cache.
     *
     * @param event event to add.
     * @return true if event is successfully stored in the db.
     */
    public synchronized boolean add(Event event) {
        if (event == null) {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put(Events.FIELD_EVENT, event.toJson().toString());
        // Stores whatever container id the event carries, or -1 if none was set.
        values.put(Events.FIELD_CONTAINER_ID, event.getContainerId());

        event.setId(db.insert(Events.TABLE_NAME, null, values));

        return event.getId() != -1;
    }

    /**
     * Deletes all entries from the db.
     *
     * @return true if db is empty.
     */
    public synchronized boolean remove() {
        // Events are deleted before containers. The "1" where clause matches every row.
        db.delete(Events.TABLE_NAME, "1", null);
        db.delete(Containers.TABLE_NAME, "1", null);
        return isEmpty();
    }

    /**
     * Reads containers from the db.
     *
     * @param offset container offset in the cache.
     * @param limit  number of containers to read.
     * @return non null and might be empty list of containers.
     */
    public synchronized List<Container> getContainers(int offset, int limit) {
        List<Container> containers = new ArrayList<>();

        // SQLite's "limit offset, count" form: offset 10 and limit 5 return the 11th to 15th rows.
        // No order by is given.
        Cursor cursor = db.rawQuery("select * from " + Containers.TABLE_NAME
                + " limit " + offset + ", " + limit, null);

        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            try {
                // With select *, column 0 is _id and column 1 is _container.
                long id = cursor.getInt(0);
                // Each container's events are loaded with a separate query on its row id.
                Container container = new Container(new JSONObject(cursor.getString(1)), get(id));
                container.setId(id);
                containers.add(container);
            } catch (JSONException e) {
                Logger.e(e);
            }
        }

        cursor.close();

        return containers;
    }

    /**
     * Returns all events from the db for concrete container.
     *
     * @param containerId container id related to event.
     * @return non null and might be empty list of events.
     */
    private synchronized List<Event> get(long containerId) {
        List<Event> events = new ArrayList<>();

        Cursor cursor = db.query(Events.TABLE_NAME, new String[]{Events.FIELD_ID, Events.FIELD_EVENT},
                Events.FIELD_CONTAINER_ID + " = " + containerId, null, null, null, null);

        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            try {
                // The event is rebuilt from its stored JSON, and its row id and container id are
                // restored from the row.
                Event event = new Event(new JSONObject(cursor.getString(1)));
                event.setId(cursor.getInt(0));
                event.setContainerId(containerId);
                events.add(event);
            } catch (JSONException e) {
                Logger.e(e);
            }
        }

        cursor.close();

        return events;
    }

    /**
     * The count of containers in the db.
     *
     * @return number of containers.
     */
    public synchronized long size() {
        return DatabaseUtils.queryNumEntries(db, Containers.TABLE_NAME);
    }

    /**
     * Indicates, whether the db is empty.
     *
     * @return true if db is empty.
     */
    public synchronized boolean isEmpty() {
        // The cache counts as empty only when both tables have no rows.
        return DatabaseUtils.queryNumEntries(db, Containers.TABLE_NAME) == 0
                && DatabaseUtils.queryNumEntries(db, Events.TABLE_NAME) == 0;
    }

    /**
     * Indicates, whether the db contains any events.
     *
     * @return true if there are events in the db.
     */
    public synchronized boolean hasEvents() {
        return DatabaseUtils.queryNumEntries(db, Events.TABLE_NAME) != 0;
    }
}
