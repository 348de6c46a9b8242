/*
 * Maps AlbumDb objects to rows of the ALBUM_DB table and back for greenDAO's AbstractDao. One
 * column order holds in four places: Property ordinals 0 to 3, the CREATE TABLE statement, bind
 * indices 1 to 4 and cursor offsets 0 to 3, so adding a column means changing all of them
 * together. Entities it attaches get the session, which AlbumDb needs to load its artist.
 */
package ru.zalvolio.okmusic.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "ALBUM_DB".
 */
public class AlbumDbDao extends AbstractDao<AlbumDb, Long> {

    public static final String TABLENAME = "ALBUM_DB";

    /**
     * Properties of entity AlbumDb.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property ImageUrl = new Property(2, String.class, "imageUrl", false, "IMAGE_URL");
        /**
         * Nullable: an album may have no artist; the column is a plain INTEGER with no foreign key
         * constraint in the table.
         */
        public final static Property ArtistId = new Property(3, Long.class, "artistId", false, "ARTIST_ID");
    };

    /**
     * Kept only to hand to each attached entity.
     */
    private DaoSession daoSession;


    public AlbumDbDao(DaoConfig config) {
        super(config);
    }

    public AlbumDbDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"ALBUM_DB\" (" + //
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"IMAGE_URL\" TEXT," + // 2: imageUrl
                "\"ARTIST_ID\" INTEGER);"); // 3: artistId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ALBUM_DB\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, AlbumDb entity) {
        // The statement is reused between entities; clearing first makes a null name, image URL or
        // artistId go in as NULL instead of the previous entity's value.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId());

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String imageUrl = entity.getImageUrl();
        if (imageUrl != null) {
            stmt.bindString(3, imageUrl);
        }

        Long artistId = entity.getArtistId();
        if (artistId != null) {
            stmt.bindLong(4, artistId);
        }
    }

    @Override
    protected void attachEntity(AlbumDb entity) {
        super.attachEntity(entity);
        // Without this the entity's getArtistDb, delete, update and refresh throw DaoException.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public AlbumDb readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row; each nullable column is
        // tested with isNull so NULL comes back as null.
        AlbumDb entity = new AlbumDb( //
            cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // imageUrl
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3) // artistId
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, AlbumDb entity, int offset) {
        entity.setId(cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setImageUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setArtistId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(AlbumDb entity, long rowId) {
        // _id is an INTEGER PRIMARY KEY, so SQLite's new rowid is the row's key and is written
        // back into the entity.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(AlbumDb entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // Lets AbstractDao update existing rows of this table.
        return true;
    }

}
