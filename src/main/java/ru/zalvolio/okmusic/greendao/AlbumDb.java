package ru.zalvolio.okmusic.greendao;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.greenrobot.dao.DaoException;

/**
 * Album row. artistId is a foreign key; artistDb holds the related artist, loaded lazily through
 * daoSession.
 */
public class AlbumDb {

    private long id;

    private String name;

    private String imageUrl;

    private Long artistId;

    private ArtistDb artistDb;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient AlbumDbDao myDao;

    /** The artistId that artistDb was last loaded for. Null means it has not been resolved yet. */
    private Long artistDb__resolvedKey;

    public AlbumDb() {
    }

    public AlbumDb(long id) {
        this.id = id;
    }

    public AlbumDb(long id, String name, String imageUrl, Long artistId) {
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
        this.artistId = artistId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getAlbumDbDao() : null;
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

    public String getImageUrl() {
        return this.imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Long getArtistId() {
        return this.artistId;
    }

    public void setArtistId(Long artistId) {
        this.artistId = artistId;
    }

    /**
     * To-one relationship, resolved on first access. Left out of JSON: an album read back from a
     * saved queue has no session, so resolving its artist there would throw, and a null artist
     * read back would clear artistId.
     */
    @JsonIgnore
    public ArtistDb getArtistDb() {
        Long __key = this.artistId;
        if (artistDb__resolvedKey == null || !artistDb__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ArtistDbDao targetDao = daoSession.getArtistDbDao();
            ArtistDb artistDbNew = targetDao.load(__key);
            synchronized (this) {
                artistDb = artistDbNew;
                artistDb__resolvedKey = __key;
            }
        }
        return artistDb;
    }

    @JsonIgnore
    public void setArtistDb(ArtistDb artistDb) {
        synchronized (this) {
            this.artistDb = artistDb;
            artistId = artistDb == null ? null : artistDb.getId();
            artistDb__resolvedKey = artistId;
        }
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

}
