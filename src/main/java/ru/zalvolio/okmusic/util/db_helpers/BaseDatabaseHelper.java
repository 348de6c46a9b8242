/*
 * Opens the greenDAO database file and session for the entity helpers and gives them common read
 * and delete operations over a typed dao. Subclasses must assign dao in their constructor after
 * super returns, since getAll, delete and deleteAll all call it.
 */
package ru.zalvolio.okmusic.util.db_helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;

import java.util.List;

import ru.zalvolio.okmusic.greendao.DaoMaster;
import ru.zalvolio.okmusic.greendao.DaoSession;

public abstract class BaseDatabaseHelper<R, T extends AbstractDao<R, Long>, I> {

    public static final String DATABASE_NAME = "TRACK_DB";

    private SQLiteDatabase db;
    private DaoMaster daoMaster;
    protected DaoSession daoSession;
    protected T dao;

    protected BaseDatabaseHelper(Context context) {
        // Each subclass instance opens its own helper on the same file name, so all helpers work
        // on one set of tables.
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, DATABASE_NAME, null);
        db = helper.getWritableDatabase();
        daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();
    }

    public abstract void insertOrReplace(I entity);

    public List<R> getAll() {
        return dao.queryBuilder().list();
    }

    public void deleteAll() {
        dao.deleteAll();
    }

    public void delete(R entity) {
        dao.delete(entity);
    }
}
