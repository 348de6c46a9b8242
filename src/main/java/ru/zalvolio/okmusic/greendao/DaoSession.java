/*
 * Builds one greenDAO session over a SQLite database. For each of the artist, album and track DAOs
 * it copies the shared config, gives the copy an identity scope of the requested type, creates the
 * DAO with it and registers it under its entity class. The getters hand these DAOs out, and
 * entities attached to the session, such as TrackDb, use them to resolve relations lazily. clear
 * empties the three identity caches.
 */
package ru.zalvolio.okmusic.greendao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig artistDbDaoConfig;
    private final DaoConfig albumDbDaoConfig;
    private final DaoConfig trackDbDaoConfig;

    private final ArtistDbDao artistDbDao;
    private final AlbumDbDao albumDbDao;

    private final TrackDbDao trackDbDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning gives this session its own config, so the identity scope set up next belongs to
        // this session and not to the shared map entry.
        artistDbDaoConfig = daoConfigMap.get(ArtistDbDao.class).clone();
        artistDbDaoConfig.initIdentityScope(type);

        albumDbDaoConfig = daoConfigMap.get(AlbumDbDao.class).clone();
        albumDbDaoConfig.initIdentityScope(type);

        trackDbDaoConfig = daoConfigMap.get(TrackDbDao.class).clone();
        trackDbDaoConfig.initIdentityScope(type);

        artistDbDao = new ArtistDbDao(artistDbDaoConfig, this);
        albumDbDao = new AlbumDbDao(albumDbDaoConfig, this);
        trackDbDao = new TrackDbDao(trackDbDaoConfig, this);

        registerDao(ArtistDb.class, artistDbDao);
        registerDao(AlbumDb.class, albumDbDao);
        registerDao(TrackDb.class, trackDbDao);
    }
    
    /**
     * Empties the three identity caches, so later loads build fresh entity objects from the
     * database instead of returning cached ones.
     */
    public void clear() {
        artistDbDaoConfig.getIdentityScope().clear();
        albumDbDaoConfig.getIdentityScope().clear();
        trackDbDaoConfig.getIdentityScope().clear();
    }

    public ArtistDbDao getArtistDbDao() {
        return artistDbDao;
    }

    public AlbumDbDao getAlbumDbDao() {
        return albumDbDao;
    }

    public TrackDbDao getTrackDbDao() {
        return trackDbDao;
    }

}
