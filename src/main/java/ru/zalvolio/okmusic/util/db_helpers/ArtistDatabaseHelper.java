/*
 * Keeps artist rows in the greenDAO database behind a lazily created singleton: ArtistInfo objects
 * are converted and upserted, rows are looked up by id, and artists that no track refers to are
 * deleted. Every operation uses the dao the constructor takes from the session opened by the base
 * class, and removeEmptyArtists reads tracks through the TrackDatabaseHelper passed in.
 */
package ru.zalvolio.okmusic.util.db_helpers;

import android.content.Context;

import java.util.List;

import ru.zalvolio.okmusic.dto.ArtistInfo;
import ru.zalvolio.okmusic.greendao.ArtistDb;
import ru.zalvolio.okmusic.greendao.ArtistDbDao;
import ru.zalvolio.okmusic.greendao.TrackDb;

public class ArtistDatabaseHelper extends BaseDatabaseHelper<ArtistDb, ArtistDbDao, ArtistInfo> {
    private static volatile ArtistDatabaseHelper instance;

    protected ArtistDatabaseHelper(Context context) {
        super(context);
        this.dao = daoSession.getArtistDbDao();
    }

    @Override
    public void insertOrReplace(ArtistInfo artistInfo) {
        dao.insertOrReplace(artistInfo.convertToArtistDb());
    }

    public ArtistDb getArtistById(long id) {
        List<ArtistDb> artists = dao.queryBuilder().where(ArtistDbDao.Properties.Id.eq(id)).list();
        // Exactly one match yields the row; none or several yield null.
        return (artists == null || artists.size() != 1) ? null : artists.get(0);
    }

    public static ArtistDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (ArtistDatabaseHelper.class) {
                if (instance == null) instance = new ArtistDatabaseHelper(context);
            }
        }
        return instance;
    }

    public void removeEmptyArtists(TrackDatabaseHelper trackDatabaseHelper) {
        List<ArtistDb> artists = getAll();
        for (ArtistDb artistDb : artists) {
            // an artist is kept while at least one track refers to it
            boolean have = false;
            // Tracks are fetched again and sorted for every artist, so the scan costs artists
            // times tracks.
            for (TrackDb trackDb : trackDatabaseHelper.getAll()) {
                if (trackDb.getArtistId().equals(artistDb.getId())) {
                    have = true;
                    break;
                }
            }
            if (!have)
                delete(artistDb);
        }
    }
}
