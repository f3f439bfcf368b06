/*
 * Hands out node IDs and sequence numbers per namespace through a JDBC DataSource, keeping one
 * node ID per namespace in broid_node and a counter per namespace in broid_sequence. Each public
 * call opens its own connection, and the two sequence methods run a manual transaction that either
 * inserts the namespace's first counter row or advances the stored value, then commits and masks
 * the result to the requested bit width. When the database reports a duplicate key, which happens
 * when a concurrent caller inserted the same namespace row first, the public method calls itself
 * again. The retry then takes the existing-row path. The private helpers take the caller's
 * connection, so they run inside its transaction.
 */
package uno.xifan.broid.distributed.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

import javax.sql.DataSource;

import uno.xifan.broid.distributed.api.CentralServiceClient;

/**
 * Generic JDBC-based central service.
 *
 * <p>Tables used:</p>
 * <pre>{@code
 * broid_node(namespace, node_id)
 * broid_sequence(namespace, value)
 * }</pre>
 *
 * <p>Transaction handling is standard JDBC.</p>
 */
public class JdbcCentralServiceClient implements CentralServiceClient {

    private final DataSource dataSource;

    public JdbcCentralServiceClient(DataSource dataSource) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
    }

    /* ------------------------------------------------------------------ */
    /*  Node ID allocation                                                */
    /* ------------------------------------------------------------------ */

    @Override
    public long allocateNodeId(String namespace, int bits) {
        // The mask keeps the low bits bits of a value, so bits=10 gives 1023. Widths of 64 or more
        // use -1 because Java reduces the shift count mod 64: 1L << 64 is 1, and subtracting 1
        // would give a mask of 0.
        long mask = bits >= 64 ? -1L : (1L << bits) - 1;
        try (Connection c = dataSource.getConnection()) {
            // Try to get existing
            try (PreparedStatement ps = c.prepareStatement("SELECT node_id FROM broid_node WHERE namespace=?")) {
                ps.setString(1, namespace);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        // The stored ID is masked on every read, so a row written under a wider
                        // bit width comes back truncated to the current width.
                        return rs.getLong(1) & mask;
                    }
                }
            }
            // Allocate new ID derived from the clock and the current thread id
            long candidate = (System.nanoTime() ^ Thread.currentThread().getId()) & mask;
            // If another caller inserts this namespace between the SELECT above and this insert,
            // the duplicate-key catch below retries, and the retry's SELECT returns that caller's
            // ID.
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO broid_node(namespace,node_id) VALUES(?,?)")) {
                ps.setString(1, namespace);
                ps.setLong(2, candidate);
                ps.executeUpdate();
            }
            return candidate;
        } catch (SQLException e) {
            if (duplicateKey(e)) {
                return allocateNodeId(namespace, bits);
            }
            throw new RuntimeException("JDBC allocateNodeId failed for namespace=" + namespace, e);
        }
    }

    /* ------------------------------------------------------------------ */
    /*  Single sequence                                                   */
    /* ------------------------------------------------------------------ */

    @Override
    public long nextSequence(String namespace, int bits) {
        try (Connection c = dataSource.getConnection()) {
            // Auto-commit is turned off so the existence check and the insert or update commit
            // together. The finally block turns it back on before the connection is closed.
            c.setAutoCommit(false);
            try {
                long next;
                if (!exists(c, namespace)) {
                    // The stored value is always the next number to hand out. The first call
                    // stores 1 and returns 0; the next call raises it to 2 and returns 2 - 1 = 1.
                    insertSequence(c, namespace, 1);
                    next = 0L;
                } else {
                    next = incrementAndGet(c, namespace) - 1;
                }
                c.commit();
                long mask = bits >= 64 ? -1L : (1L << bits) - 1;
                return next & mask;
            } catch (SQLException ex) {
                // Rolling back and rethrowing lets the outer catch decide whether the failure was
                // a duplicate key worth retrying.
                c.rollback();
                throw ex;
            } finally {
                c.setAutoCommit(true);
            }
        } catch (SQLException e) {
            if (duplicateKey(e)) {
                return nextSequence(namespace, bits);
            }
            throw new RuntimeException("JDBC nextSequence failed for namespace=" + namespace, e);
        }
    }

    /* ------------------------------------------------------------------ */
    /*  Block allocation                                                  */
    /* ------------------------------------------------------------------ */

    @Override
    public SequenceRange allocateSequenceBlock(String namespace, long blockSize, int bits) {
        if (blockSize <= 0) {
            throw new IllegalArgumentException("blockSize must be > 0");
        }
        try (Connection c = dataSource.getConnection()) {
            c.setAutoCommit(false);
            try {
                long start;
                if (!exists(c, namespace)) {
                    insertSequence(c, namespace, blockSize);
                    start = 0L;
                } else {
                    // This counter is shared with nextSequence. For a new namespace with blockSize
                    // 100, the insert stores 100 and returns 0..99. The next call reads 100,
                    // stores 200 and returns 100..199.
                    start = getAndAdd(c, namespace, blockSize);
                }
                c.commit();
                long end = start + blockSize - 1;
                long mask = bits >= 64 ? -1L : (1L << bits) - 1;
                long maskedStart = start & mask;
                long maskedEnd = end & mask;
                // When masking wraps the end below the start, the end is clamped to the mask. For
                // example, with bits=8, start 250 and blockSize 10, the end 259 masks to 3, so the
                // range becomes 250..255.
                if (maskedEnd < maskedStart) {
                    maskedEnd = mask;
                }
                return new SequenceRange(maskedStart, maskedEnd);
            } catch (SQLException ex) {
                c.rollback();
                throw ex;
            } finally {
                c.setAutoCommit(true);
            }
        } catch (SQLException e) {
            if (duplicateKey(e)) {
                return allocateSequenceBlock(namespace, blockSize, bits);
            }
            throw new RuntimeException("JDBC allocateSequenceBlock failed for namespace=" + namespace, e);
        }
    }

    /* ------------------------------------------------------------------ */
    /*  Helper methods                                                    */
    /* ------------------------------------------------------------------ */

    // Another caller inserted the namespace's row first; the retry finds and uses it.
    private static boolean duplicateKey(SQLException e) {
        // SQLState 23505 is the standard unique-violation state, and vendor error code 1062 is
        // MySQL's duplicate-entry code.
        return "23505".equals(e.getSQLState()) || e.getErrorCode() == 1062;
    }

    /**
     * This is a plain unlocked SELECT, so two transactions can both see no row. In that case the
     * slower insert fails with the duplicate key that triggers the retry.
     */
    private static boolean exists(Connection c, String ns) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM broid_sequence WHERE namespace=?")) {
            ps.setString(1, ns);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    private static void insertSequence(Connection c, String ns, long initial) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO broid_sequence(namespace,value) VALUES(?,?)")) {
            ps.setString(1, ns);
            ps.setLong(2, initial);
            ps.executeUpdate();
        }
    }

    private static long incrementAndGet(Connection c, String ns) throws SQLException {
        // The UPDATE runs before the SELECT, so the value read back is this transaction's own
        // increment, which is the new value.
        try (PreparedStatement ps = c.prepareStatement("UPDATE broid_sequence SET value=value+1 WHERE namespace=?")) {
            ps.setString(1, ns);
            ps.executeUpdate();
        }
        try (PreparedStatement ps = c.prepareStatement("SELECT value FROM broid_sequence WHERE namespace=?")) {
            ps.setString(1, ns);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    private static long getAndAdd(Connection c, String ns, long delta) throws SQLException {
        long before;
        // FOR UPDATE holds the row lock until commit, so a concurrent block allocation cannot read
        // the same starting value. The method returns the value from before the add, which is the
        // block's first number.
        try (PreparedStatement ps = c.prepareStatement("SELECT value FROM broid_sequence WHERE namespace=? FOR UPDATE")) {
            ps.setString(1, ns);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                before = rs.getLong(1);
            }
        }
        try (PreparedStatement ps = c.prepareStatement("UPDATE broid_sequence SET value=value+? WHERE namespace=?")) {
            ps.setLong(1, delta);
            ps.setString(2, ns);
            ps.executeUpdate();
        }
        return before;
    }
}
