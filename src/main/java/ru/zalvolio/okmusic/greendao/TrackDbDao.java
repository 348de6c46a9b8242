/*
 * Maps TrackDb entities to rows of the TRACK_DB table for greenDAO's AbstractDao, which calls
 * these hooks when it saves, loads and keys entities. Three places must agree on column positions:
 * the Properties ordinals and the cursor offsets count from 0, while bindValues uses SQLite's
 * 1-based parameter indexes, so column n is bound at n+1. Object-typed fields (name, artistName,
 * artistId, albumId) may be NULL in the table, and the primitive ones are declared NOT NULL.
 * Entities loaded or attached through a DAO built with a session are given that session.
 */
package ru.zalvolio.okmusic.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "TRACK_DB".
 */
public class TrackDbDao extends AbstractDao<TrackDb, Long> {

    /**
     * The SQL in createTable and dropTable repeats this name as a literal, so a rename must change
     * all three places.
     */
    public static final String TABLENAME = "TRACK_DB";

    /**
     * Properties of entity TrackDb.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the key. Its column _id is an INTEGER PRIMARY KEY, which SQLite uses as the
         * row id, so an insert's row id becomes the entity's id in updateKeyAfterInsert.
         */
        public final static Property Id = new Property(0, long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property ArtistName = new Property(2, String.class, "artistName", false, "ARTIST_NAME");
        /**
         * Long rather than long, so an absent artist or album id is stored as NULL instead of 0.
         */
        public final static Property ArtistId = new Property(3, Long.class, "artistId", false, "ARTIST_ID");
        public final static Property AlbumId = new Property(4, Long.class, "albumId", false, "ALBUM_ID");
        public final static Property Duration = new Property(5, int.class, "duration", false, "DURATION");
        /**
         * Stored as INTEGER 1 or 0, and read back as true for any non-zero value.
         */
        public final static Property IsDownloaded = new Property(6, boolean.class, "isDownloaded", false, "IS_DOWNLOADED");
        public final static Property UserListId = new Property(7, int.class, "userListId", false, "USER_LIST_ID");
    };

    /**
     * Stays null when the one-argument constructor was used, and attachEntity then hands null to
     * entities.
     */
    private DaoSession daoSession;


    public TrackDbDao(DaoConfig config) {
        super(config);
    }

    public TrackDbDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists set, the statement does nothing on an existing table. Without it,
        // creating the table a second time is an error.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"TRACK_DB\" (" + //
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"ARTIST_NAME\" TEXT," + // 2: artistName
                "\"ARTIST_ID\" INTEGER," + // 3: artistId
                "\"ALBUM_ID\" INTEGER," + // 4: albumId
                "\"DURATION\" INTEGER NOT NULL ," + // 5: duration
                "\"IS_DOWNLOADED\" INTEGER NOT NULL ," + // 6: isDownloaded
                "\"USER_LIST_ID\" INTEGER NOT NULL );"); // 7: userListId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists set, dropping a table that is absent is not an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TRACK_DB\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TrackDb entity) {
        // The statement is reused, and a null field below is simply left unbound, which SQLite
        // treats as NULL. Without this clear, a null field would get the previous entity's value
        // instead.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId());

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String artistName = entity.getArtistName();
        if (artistName != null) {
            stmt.bindString(3, artistName);
        }

        Long artistId = entity.getArtistId();
        if (artistId != null) {
            stmt.bindLong(4, artistId);
        }

        Long albumId = entity.getAlbumId();
        if (albumId != null) {
            stmt.bindLong(5, albumId);
        }
        stmt.bindLong(6, entity.getDuration());
        // Booleans become 1L or 0L to match the NOT NULL INTEGER column.
        stmt.bindLong(7, entity.getIsDownloaded() ? 1L : 0L);
        stmt.bindLong(8, entity.getUserListId());
    }

    @Override
    protected void attachEntity(TrackDb entity) {
        super.attachEntity(entity);
        // Hands the entity this DAO's session; this is null if the DAO was built without one.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The row's columns start at offset within the cursor, and the key is the first of them.
        return cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public TrackDb readEntity(Cursor cursor, int offset) {
        // Builds the entity in constructor order. Each nullable column is tested with isNull
        // first, because getLong returns a primitive and cannot give back null.
        TrackDb entity = new TrackDb( //
            cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // artistName
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // artistId
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // albumId
            cursor.getInt(offset + 5), // duration
            cursor.getShort(offset + 6) != 0, // isDownloaded
            cursor.getInt(offset + 7) // userListId
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TrackDb entity, int offset) {
        // Reads the same columns as the constructor form, but writes them into an existing object,
        // so that object takes the database's current values.
        entity.setId(cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setArtistName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setArtistId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setAlbumId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setDuration(cursor.getInt(offset + 5));
        entity.setIsDownloaded(cursor.getShort(offset + 6) != 0);
        entity.setUserListId(cursor.getInt(offset + 7));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TrackDb entity, long rowId) {
        // Copies the row id SQLite assigned into the entity, so the object in memory and its row
        // share one id.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(TrackDb entity) {
        // A null entity gives a null key instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // Tells the base class that TrackDb entities can be updated.
        return true;
    }

}
