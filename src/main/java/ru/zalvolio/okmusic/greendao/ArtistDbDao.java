/*
 * Maps ArtistDb objects to rows of the ARTIST_DB table for greenDAO. Columns keep one order
 * everywhere: Property ordinals 0 to 2, CREATE TABLE, bind indices 1 to 3 and cursor offsets 0 to
 * 2. Unlike AlbumDbDao it keeps no session and does not override attachEntity, since artists load
 * nothing lazily.
 */
package ru.zalvolio.okmusic.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "ARTIST_DB".
 */
public class ArtistDbDao extends AbstractDao<ArtistDb, Long> {

    public static final String TABLENAME = "ARTIST_DB";

    /**
     * Properties of entity ArtistDb.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property ImageUrl = new Property(2, String.class, "imageUrl", false, "IMAGE_URL");
    };


    public ArtistDbDao(DaoConfig config) {
        super(config);
    }

    /**
     * The session goes only to the base class; entities need none.
     */
    public ArtistDbDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // ifNotExists false is used by DaoMaster.OpenHelper.onCreate, when the table cannot exist
        // yet.
        db.execSQL("CREATE TABLE " + constraint + "\"ARTIST_DB\" (" + //
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"IMAGE_URL\" TEXT);"); // 2: imageUrl
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ARTIST_DB\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ArtistDb entity) {
        // Clears the previous binding so a null name or image URL goes in as NULL.
        stmt.clearBindings();
        // Bind indices start at 1, one above the Property ordinal.
        stmt.bindLong(1, entity.getId());

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String imageUrl = entity.getImageUrl();
        if (imageUrl != null) {
            stmt.bindString(3, imageUrl);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public ArtistDb readEntity(Cursor cursor, int offset) {
        // Columns are read from offset on, so the entity can be read from a cursor whose row holds
        // other columns first; NULL text stays null.
        ArtistDb entity = new ArtistDb( //
            cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // imageUrl
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ArtistDb entity, int offset) {
        entity.setId(cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setImageUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ArtistDb entity, long rowId) {
        // The rowid SQLite assigns is the INTEGER PRIMARY KEY, so it becomes the entity's id.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(ArtistDb entity) {
        // Returns null only for a null entity; a new artist with id 0 still has key 0.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // true allows AbstractDao.update on artist rows.
        return true;
    }

}
