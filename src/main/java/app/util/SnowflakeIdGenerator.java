/*
 * Makes 64-bit ids that are unique within one generator and ordered by time. The top bits hold
 * milliseconds since a fixed epoch, followed by a 5-bit datacenter id, a 5-bit worker id and a
 * 12-bit per-millisecond sequence. nextId is synchronized, so concurrent callers share sequence
 * and lastTimestamp. nextIdString uses one shared static instance whose ids are both 0.
 */
package app.util;

public class SnowflakeIdGenerator {

    private static SnowflakeIdGenerator defaultGenerator = new SnowflakeIdGenerator(0L, 0L);

    private long datacenterId;
    private long workerId;
    private long sequence = 0L;
    private long lastTimestamp = -1L;

    public SnowflakeIdGenerator(long datacenterId, long workerId) {
        // Both ids fill 5-bit fields, so only 0 to 31 fit.
        if (datacenterId > 31 || datacenterId < 0) {
            throw new IllegalArgumentException("datacenterId can't be greater than MAX_DATACENTER_NUM or less than 0");
        }
        if (workerId > 31 || workerId < 0) {
            throw new IllegalArgumentException("machineId can't be greater than MAX_MACHINE_NUM or less than 0");
        }
        this.datacenterId = datacenterId;
        this.workerId = workerId;
    }

    private long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    private long waitNextMillis() {
        long timestamp = currentTimeMillis();
        // Spins on the clock until it passes the last millisecond used.
        while (timestamp <= this.lastTimestamp) {
            timestamp = currentTimeMillis();
        }
        return timestamp;
    }

    public static String nextIdString() {
        return String.valueOf(defaultGenerator.nextId());
    }

    public synchronized long nextId() {
        long timestamp = currentTimeMillis();
        // A clock that has gone back throws rather than risk repeating earlier ids.
        if (timestamp < this.lastTimestamp) {
            throw new RuntimeException("Clock moved backwards.  Refusing to generate id");
        }

        if (timestamp == this.lastTimestamp) {
            // Allows 4096 ids per millisecond. Masking wraps 4095 to 0, and the generator then
            // waits for the next millisecond, starting there with sequence 0.
            this.sequence = (this.sequence + 1) & 4095L;
            if (this.sequence == 0L) {
                timestamp = waitNextMillis();
            }
        } else {
            this.sequence = 0L;
        }

        this.lastTimestamp = timestamp;

        // timestamps are counted from a custom epoch
        return ((timestamp - 1480166465631L) << 22) | (this.datacenterId << 17) | (this.workerId << 12) | this.sequence;
    }

}
