/*
 * Checks the Room test DAO through its LiveData queries. Before each test the arch task executor
 * gets a delegate that runs disk work and main-thread posts inline, and after each test the
 * delegate is removed. `value` reads a query's current result by observing it and idling the main
 * looper. The test inserts two rows with one title and a third with another, then deletes one,
 * checking the row count and lookups by title.
 */
package calvidex.it.ersalute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.arch.core.executor.TaskExecutor;
import androidx.lifecycle.LiveData;

import calvidex.it.ersalute.database.ERSaluteDatabase;
import calvidex.it.ersalute.database.TestDao;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    /** Room runs the LiveData queries on the arch IO executor: run them at once, in order. */
    @Before
    public void runArchTasksAtOnce() {
        ArchTaskExecutor.getInstance().setDelegate(new TaskExecutor() {
            @Override public void executeOnDiskIO(Runnable runnable) { runnable.run(); }
            @Override public void postToMainThread(Runnable runnable) { runnable.run(); }
            // Reporting the main thread lets observeForever, which checks for the main thread, run
            // on the test thread.
            @Override public boolean isMainThread() { return true; }
        });
    }

    @After
    public void restoreArchTasks() {
        // Clearing the delegate restores the default executor, so later tests in the same JVM stop
        // running tasks inline.
        ArchTaskExecutor.getInstance().setDelegate(null);
    }

    private static <T> T value(LiveData<T> data) {
        // A one-slot array, because the lambda cannot assign a local variable; it stays null if
        // the observer never fires.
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
        // Three inserts leave two rows, and the lookup below reads "secondo": the second "Titolo"
        // insert replaced the first.
        assertEquals(2, all.size());
        assertEquals("secondo", value(dao.observeTest("Titolo")).getSubtitle());

        dao.delete(new calvidex.it.ersalute.model.Test("Titolo", "secondo"));
        // With no matching row, the observed value is null.
        assertNull(value(dao.observeTest("Titolo")));
        assertEquals(1, value(dao.observeTests()).size());
    }
}
