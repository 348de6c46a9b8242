/*
 * Keeps album rows in the greenDAO database behind a lazily created singleton: AlbumInfo objects
 * are converted and upserted, rows are looked up by id, and albums that no track refers to are
 * deleted. Every operation goes through the dao the constructor takes from the session opened by
 * the base class, and removeEmptyAlbums reads tracks through the TrackDatabaseHelper it is given.
 */
package ru.zalvolio.okmusic.util.db_helpers;

import android.content.Context;

import java.util.List;

import ru.zalvolio.okmusic.dto.AlbumInfo;
import ru.zalvolio.okmusic.greendao.AlbumDb;
import ru.zalvolio.okmusic.greendao.AlbumDbDao;
import ru.zalvolio.okmusic.greendao.TrackDb;

public class AlbumDatabaseHelper extends BaseDatabaseHelper<AlbumDb, AlbumDbDao, AlbumInfo> {
    private static volatile AlbumDatabaseHelper instance;

    protected AlbumDatabaseHelper(Context context) {
        super(context);
        this.dao = daoSession.getAlbumDbDao();
    }

    @Override
    public void insertOrReplace(AlbumInfo albumInfo) {
        dao.insertOrReplace(albumInfo.convertToAlbum());
    }

    public AlbumDb getAlbumById(long id) {
        List<AlbumDb> albums = dao.queryBuilder().where(AlbumDbDao.Properties.Id.eq(id)).list();
        // A row is returned only for exactly one match; zero rows and duplicate ids both give
        // null.
        return (albums == null || albums.size() != 1) ? null : albums.get(0);
    }

    public static AlbumDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (AlbumDatabaseHelper.class) {
                // Only the first caller's context is used to open the database; contexts passed on
                // later calls are ignored.
                if (instance == null) instance = new AlbumDatabaseHelper(context);
            }
        }
        return instance;
    }

    public void removeEmptyAlbums(TrackDatabaseHelper trackDatabaseHelper) {
        List<AlbumDb> albums = getAll();
        for (AlbumDb albumDb : albums) {
            // an album is kept while at least one track refers to it
            boolean have = false;
            for (TrackDb trackDb : trackDatabaseHelper.getAll()) {
                if (trackDb.getAlbumId().equals(albumDb.getId())) {
                    have = true;
                    break;
                }
            }
            if (!have)
                delete(albumDb);
        }
    }
}
