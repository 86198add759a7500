package com.brivitor.earthquakewarning.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.brivitor.earthquakewarning.db.dao.EarthquakeDao;
import com.brivitor.earthquakewarning.db.entity.EarthquakeEntity;
import com.brivitor.earthquakewarning.db.entity.HistoryEntity;
import com.brivitor.earthquakewarning.db.entity.SignatureEntity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MhDatebaseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void forgetOpenedDatabase() throws Exception {
        Field instance = MhDatebase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static EarthquakeEntity update(long eventId, int updates, long realTime) {
        EarthquakeEntity entity = new EarthquakeEntity();
        entity.setEventId(eventId);
        entity.setUpdates(updates);
        entity.setRealTime(realTime);
        entity.setMagnitude(4.5f + updates);
        entity.setEpicenter("event " + eventId);
        return entity;
    }

    private static List<Integer> updates(List<EarthquakeEntity> rows) {
        List<Integer> result = new ArrayList<>();
        for (EarthquakeEntity row : rows) result.add(row.getUpdates());
        return result;
    }

    @Test
    public void updatesOfTwoEventsReadBackThroughTheDao() {
        EarthquakeDao dao = MhDatebase.Companion.getInstance(context).earthquakeDao();
        dao.insert(update(1, 1, 100));
        dao.insert(update(1, 3, 300));
        dao.insert(update(1, 2, 200));
        dao.insert(update(2, 1, 400));
        dao.insert(update(2, 2, 500));

        assertEquals(List.of(1, 2, 3), updates(dao.getAllById(1)));
        assertEquals(List.of(1, 2, 3), updates(dao.getAllByIdDesc(1)));
        assertEquals(5, dao.getAll(false).size());
        assertEquals(0, dao.getAll(true).size());

        List<EarthquakeEntity> events = dao.getMyEarthquake(false);
        assertEquals(2, events.size());
        assertEquals(Long.valueOf(2), events.get(0).getEventId());
        assertEquals("event 1", events.get(1).getEpicenter());
        assertNull(events.get(1).getDepth());

        dao.update(true, 2);
        List<EarthquakeEntity> uploaded = dao.getMyEarthquakeUpload(false, true);
        assertEquals(1, uploaded.size());
        assertEquals(Long.valueOf(2), uploaded.get(0).getEventId());
        assertEquals(List.of(2, 1), updates(dao.getMyEarthquakeById(2, false)));

        EarthquakeEntity first = dao.getAllById(1).get(0);
        dao.delete(first);
        assertEquals(List.of(2, 3), updates(dao.getAllById(1)));
        assertEquals(6.5f, dao.getAllById(1).get(0).getMagnitude(), 0f);
    }

    @Test
    public void aVersionOneFileMigratesAndKeepsItsSignatures() {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("mh_db"), null);
        old.execSQL("CREATE TABLE `tb_earthquake` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event_id` INTEGER, `updates` INTEGER, `longitude` REAL, `latitude` REAL, `epicenter` TEXT, `depth` REAL, `start_at` INTEGER, `update_at` INTEGER, `magnitude` REAL, `typical` INTEGER NOT NULL, `real_time` INTEGER, `cur_intensity` REAL, `cur_countdown` INTEGER, `cur_location` TEXT, `cur_distance` REAL, `cur_longitude` REAL, `cur_latitude` REAL, `cur_strategy` INTEGER, `cur_delay` INTEGER, `cur_signature` TEXT, `upload` INTEGER NOT NULL, `threshold_magnitude` REAL, `threshold_intensity` REAL)");
        old.execSQL("CREATE UNIQUE INDEX `index_tb_earthquake_id` ON `tb_earthquake` (`id`)");
        old.execSQL("CREATE TABLE `tb_signature` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `province` TEXT, `city` TEXT, `county` TEXT, `signature` TEXT)");
        old.execSQL("CREATE UNIQUE INDEX `index_tb_signature_id` ON `tb_signature` (`id`)");
        old.execSQL("INSERT INTO tb_signature (province, signature) VALUES (?, ?)", new Object[] {"四川省", "四川台"});
        old.setVersion(1);
        old.close();

        MhDatebase db = MhDatebase.Companion.getInstance(context);
        List<SignatureEntity> signatures = db.signatureDao().getSignatures();
        assertEquals(1, signatures.size());
        assertEquals("四川台", signatures.get(0).getSignature());
        assertNull(signatures.get(0).getKey());

        HistoryEntity history = update(7, 1, 0).toHistory();
        db.historyDao().insertAll(history, history);
        assertEquals(1, db.historyDao().getHistory(0, 10).size());
        assertTrue(db.noticeDao().getNotices().isEmpty());
    }
}
