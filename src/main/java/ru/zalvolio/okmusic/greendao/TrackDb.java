package ru.zalvolio.okmusic.greendao;

import com.fasterxml.jackson.annotation.JsonInclude;

import de.greenrobot.dao.DaoException;

/**
 * Track row. artistId and albumId are foreign keys; artistDb and albumDb hold the related objects,
 * loaded lazily through daoSession.
 * Null values are left out of JSON, so a saved queue's missing artist or album does not clear
 * artistId or albumId through setArtistDb or setAlbumDb when it is read back.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TrackDb {

    private long id;

    private String name;

    private String artistName;

    private Long artistId;

    private Long albumId;

    private int duration;

    private boolean isDownloaded;

    private int userListId;

    private ArtistDb artistDb;

    private AlbumDb albumDb;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient TrackDbDao myDao;

    /**
     * The artistId that artistDb was last loaded for. Null means it has not been resolved yet.
     */
    private Long artistDb__resolvedKey;

    private Long albumDb__resolvedKey;

    public TrackDb() {
    }

    public TrackDb(long id) {
        this.id = id;
    }

    public TrackDb(long id, String name, String artistName, Long artistId, Long albumId, int duration, boolean isDownloaded,
    int userListId) {
        this.id = id;
        this.name = name;
        this.artistName = artistName;
        this.artistId = artistId;
        this.albumId = albumId;
        this.duration = duration;
        this.isDownloaded = isDownloaded;
        this.userListId = userListId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity: myDao becomes null, so delete, update and refresh
        // throw DaoException.
        myDao = daoSession != null ? daoSession.getTrackDbDao() : null;
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getArtistName() {
        return this.artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public Long getArtistId() {
        return this.artistId;
    }

    public void setArtistId(Long artistId) {
        this.artistId = artistId;
    }

    public Long getAlbumId() {
        return this.albumId;
    }

    public void setAlbumId(Long albumId) {
        this.albumId = albumId;
    }

    public int getDuration() {
        return this.duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public boolean getIsDownloaded() {
        return this.isDownloaded;
    }

    public void setIsDownloaded(boolean isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

    public int getUserListId() {
        return this.userListId;
    }

    public void setUserListId(int userListId) {
        this.userListId = userListId;
    }

    /** To-one relationship, resolved on first access. */
    public ArtistDb getArtistDb() {
        Long __key = this.artistId;
        // Reloads whenever artistId differs from the key last resolved, so calling setArtistId
        // forces a fresh load on the next call.
        if (artistDb__resolvedKey == null || !artistDb__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ArtistDbDao targetDao = daoSession.getArtistDbDao();
            // The load runs outside the lock, so two threads may both load. The lock only keeps
            // artistDb and its key changing together.
            ArtistDb artistDbNew = targetDao.load(__key);
            synchronized (this) {
                artistDb = artistDbNew;
                artistDb__resolvedKey = __key;
            }
        }
        return artistDb;
    }

    public void setArtistDb(ArtistDb artistDb) {
        synchronized (this) {
            this.artistDb = artistDb;
            // Sets the foreign key and marks it resolved, so the getter returns this object
            // without a reload. Null clears both.
            artistId = artistDb == null ? null : artistDb.getId();
            artistDb__resolvedKey = artistId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public AlbumDb getAlbumDb() {
        Long __key = this.albumId;
        // Same lazy rule as getArtistDb, keyed on albumId.
        if (albumDb__resolvedKey == null || !albumDb__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            AlbumDbDao targetDao = daoSession.getAlbumDbDao();
            AlbumDb albumDbNew = targetDao.load(__key);
            synchronized (this) {
                albumDb = albumDbNew;
                albumDb__resolvedKey = __key;
            }
        }
        return albumDb;
    }

    public void setAlbumDb(AlbumDb albumDb) {
        synchronized (this) {
            this.albumDb = albumDb;
            albumId = albumDb == null ? null : albumDb.getId();
            albumDb__resolvedKey = albumId;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Needs a session attached through __setDaoSession. Until then the entity is detached and
        // this throws.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * Two TrackDb instances are equal when they have the same id, even if they are different
     * objects, and hashCode follows the id too. TrackQueue's indexOf and moveToNext rely on this.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof TrackDb) {
            return this.id == ((TrackDb) obj).id;
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

}
