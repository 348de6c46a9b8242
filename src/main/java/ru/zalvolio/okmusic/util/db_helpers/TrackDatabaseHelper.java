/*
 * Keeps TrackDb rows behind a lazily created singleton, converting Track objects on upsert and
 * returning single rows by id. Its getAll replaces the base query with a list ordered by user list
 * id, which also sets the order seen by the album and artist helpers when they scan tracks;
 * getAllSortedById returns the same rows ordered by primary key.
 */
package ru.zalvolio.okmusic.util.db_helpers;

import android.content.Context;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.zalvolio.okmusic.dto.Track;
import ru.zalvolio.okmusic.greendao.TrackDb;
import ru.zalvolio.okmusic.greendao.TrackDbDao;

public class TrackDatabaseHelper extends BaseDatabaseHelper<TrackDb, TrackDbDao, Track> {
    private static volatile TrackDatabaseHelper instance;

    protected TrackDatabaseHelper(Context context) {
        super(context);
        dao = daoSession.getTrackDbDao();
    }

    @Override
    public void insertOrReplace(Track track) {
        dao.insertOrReplace(track.convertToTrack());
    }

    public TrackDb getById(long id) {
        List<TrackDb> list = dao.queryBuilder().where(TrackDbDao.Properties.Id.eq(id)).list();
        // Zero matches or more than one give null.
        if (list.size() != 1)
            return null;
        return list.get(0);
    }

    public static TrackDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (TrackDatabaseHelper.class) {
                if (instance == null)
                    instance = new TrackDatabaseHelper(context);
            }
        }
        return instance;
    }

    @Override
    public List<TrackDb> getAll() {
        List<TrackDb> tracks = super.getAll();
        Collections.sort(tracks, new Comparator<TrackDb>() {
            @Override
            public int compare(TrackDb lhs, TrackDb rhs) {
                // Ascending by user list id: with values 3 and 7, lhs 3 gives -4 and sorts first.
                return lhs.getUserListId() - rhs.getUserListId();
            }
        });
        return tracks;
    }

    public List<TrackDb> getAllSortedById() {
        List<TrackDb> tracks = super.getAll();
        Collections.sort(tracks, new Comparator<TrackDb>() {
            @Override
            public int compare(TrackDb lhs, TrackDb rhs) {
                // Explicit comparisons on the Long ids give ascending key order, e.g. 10 before
                // 12, and the stable sort leaves equal ids in their query order.
                if (lhs.getId() < rhs.getId()) {
                    return -1;
                } else if (lhs.getId() > rhs.getId()) {
                    return 1;
                }
                return 0;
            }
        });
        return tracks;
    }
}
