/*
 * Tests the JDBC-backed central service client against a fresh in-memory H2 database for each
 * test. The tests check that node ids are stored, reused and masked, that counters are kept per
 * namespace and wrap, that blocks and single values share one counter, that blocks are clamped,
 * that concurrent first calls agree, and that SQL failures are wrapped when the schema is absent.
 */
package uno.xifan.broid.distributed.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import uno.xifan.broid.distributed.api.CentralServiceClient;
import uno.xifan.broid.distributed.api.CentralServiceClient.SequenceRange;

class JdbcCentralServiceClientTest {

    /**
     * Numbers each database name, so no two tests share rows.
     */
    private static final AtomicInteger DATABASES = new AtomicInteger();

    private static CentralServiceClient client(String init) {
        JdbcDataSource ds = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, and
        // NON_KEYWORDS=VALUE lets SQL use VALUE as an identifier; the init argument is appended as
        // further URL settings.
        ds.setURL("jdbc:h2:mem:broid" + DATABASES.incrementAndGet() + ";DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE" + init);
        return new JdbcCentralServiceClient(ds);
    }

    private static CentralServiceClient client() {
        // Loads the schema on connect, whereas client("") leaves the database without tables.
        return client(";INIT=RUNSCRIPT FROM 'classpath:broid-schema.sql'");
    }

    @Test
    void allocateNodeIdStoresAndReusesTheIdMasked() {
        CentralServiceClient client = client();
        long id = client.allocateNodeId("orders", 10);
        assertTrue(id >= 0 && id <= 1023, "id " + id);
        assertEquals(id, client.allocateNodeId("orders", 10));
        // Asking with fewer bits returns the low bits of the same stored id; for example, a stored
        // id of 1000 would come back as 8 under 4 bits.
        assertEquals(id & 15, client.allocateNodeId("orders", 4));
    }

    @Test
    void nextSequenceCountsPerNamespaceAndWrapsAtTheMask() {
        CentralServiceClient client = client();
        assertEquals(0, client.nextSequence("a", 16));
        assertEquals(1, client.nextSequence("a", 16));
        assertEquals(2, client.nextSequence("a", 16));
        assertEquals(0, client.nextSequence("b", 16));
        // With one bit the mask is 1, so the counter runs 0, 1 and then wraps to 0.
        assertEquals(0, client.nextSequence("w", 1));
        assertEquals(1, client.nextSequence("w", 1));
        assertEquals(0, client.nextSequence("w", 1));
    }

    @Test
    void allocateSequenceBlockSharesTheCounterWithNextSequence() {
        CentralServiceClient client = client();
        assertEquals(new SequenceRange(0, 9), client.allocateSequenceBlock("a", 10, 32));
        assertEquals(new SequenceRange(10, 19), client.allocateSequenceBlock("a", 10, 32));
        assertEquals(20, client.nextSequence("a", 32));
    }

    @Test
    void allocateSequenceBlockRefusesEmptyBlocksAndClampsAtTheMask() {
        CentralServiceClient client = client();
        assertThrows(IllegalArgumentException.class, () -> client.allocateSequenceBlock("a", 0, 4));
        // Four bits give a mask of 15, so a block of 14 covers 0 to 13.
        assertEquals(new SequenceRange(0, 13), client.allocateSequenceBlock("a", 14, 4));
        // The next block of 4 would reach 17, so it is clamped to end at the mask, 15.
        assertEquals(new SequenceRange(14, 15), client.allocateSequenceBlock("a", 4, 4));
    }

    @Test
    void concurrentFirstCallsShareOneRowPerNamespace() throws Exception {
        CentralServiceClient client = client();
        Set<String> nodeIds = ConcurrentHashMap.newKeySet();
        Set<String> values = ConcurrentHashMap.newKeySet();
        CyclicBarrier barrier = new CyclicBarrier(4);
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            List<Future<?>> futures = new ArrayList<>();
            for (int t = 0; t < 4; t++) {
                futures.add(pool.submit(() -> {
                    for (int i = 0; i < 50; i++) {
                        // The barrier releases all four threads together, so each namespace's
                        // first call races to create its row.
                        barrier.await(10, TimeUnit.SECONDS);
                        nodeIds.add(i + ":" + client.allocateNodeId("n" + i, 32));
                        values.add(i + ":" + client.nextSequence("s" + i, 32));
                        values.add(i + ":" + client.allocateSequenceBlock("b" + i, 5, 32).start() + "b");
                    }
                    return null;
                }));
            }
            for (Future<?> f : futures) {
                // Rethrows any worker failure, including a barrier timeout, on the test thread.
                f.get();
            }
        } finally {
            pool.shutdown();
        }
        // Each namespace must yield one id across all four threads.
        assertEquals(50, nodeIds.size());
        // Each iteration adds 4 distinct counter values and 4 distinct block starts, marked with
        // "b", so 50 iterations give 400; any duplicate would shrink the set.
        assertEquals(400, values.size());
    }

    @Test
    void missingTablesFailWithTheNamespaceAndTheSqlCause() {
        CentralServiceClient client = client("");
        for (Executable call : List.<Executable>of(
                () -> client.allocateNodeId("ns1", 8),
                () -> client.nextSequence("ns1", 8),
                () -> client.allocateSequenceBlock("ns1", 5, 8))) {
            // Every operation must wrap the SQLException in a RuntimeException whose message names
            // the namespace.
            RuntimeException e = assertThrows(RuntimeException.class, call);
            assertTrue(e.getMessage().contains("namespace=ns1"), e.getMessage());
            assertInstanceOf(SQLException.class, e.getCause());
        }
    }
}
