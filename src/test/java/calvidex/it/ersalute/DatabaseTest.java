package calvidex.it.ersalute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.room.Room;

import calvidex.it.ersalute.database.ERSaluteDatabase;
import calvidex.it.ersalute.database.TestDao;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private static <T> T value(LiveData<T> data) {
        Object[] seen = new Object[1];
        data.observeForever(v -> seen[0] = v);
        shadowOf(Looper.getMainLooper()).idle();
        @SuppressWarnings("unchecked") T v = (T) seen[0];
        return v;
    }

    @Test
    public void insertReplacesSameTitleDeleteRemovesAndQueriesObserve() {
        ERSaluteDatabase db = ERSaluteDatabase.Companion.getInstance(RuntimeEnvironment.getApplication());
        TestDao dao = db.testDao();
        dao.insert(new calvidex.it.ersalute.model.Test("Titolo", "primo"));
        dao.insert(new calvidex.it.ersalute.model.Test("Titolo", "secondo"));
        dao.insert(new calvidex.it.ersalute.model.Test("Altro", null));

        List<calvidex.it.ersalute.model.Test> all = value(dao.observeTests());
        assertEquals(2, all.size());
        assertEquals("secondo", value(dao.observeTest("Titolo")).getSubtitle());

        dao.delete(new calvidex.it.ersalute.model.Test("Titolo", "secondo"));
        assertNull(value(dao.observeTest("Titolo")));
        assertEquals(1, value(dao.observeTests()).size());
    }
}
