/*
 * Runs every ActiveAndroid database call behind an exclusive lock on a shared file, so that
 * separate processes do not use the database at the same time. Each public method is synchronized
 * and passes its query, as a Supplier, to runWithLock, which takes the file lock, runs the query
 * and releases the lock. init must be called first, because it sets the lock file that every other
 * method opens.
 */
package app.util;

import android.content.Context;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.From;
import com.activeandroid.query.Set;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

public final class DatabaseLock {
    private static final String TAG = "DatabaseLock";
    /**
     * Null until init runs; every later call opens this file.
     */
    private static File lockFile;

    public static synchronized void delete(From query) {
        runWithLock(() -> runDelete(query));
    }

    /**
     * Each run method returns Object so it fits Supplier<Object>; those with no result return
     * null.
     */
    private static Object runDelete(From query) {
        Log.d(TAG, "delete:" + query.toSql() + ":" + Arrays.toString(query.getArguments()));
        query.execute();
        return null;
    }

    public static synchronized void init(Context context) {
        // The path is set before runWithLock, which needs it to hold the lock around initialize
        // itself.
        lockFile = context.getFileStreamPath("activeandroid_database_access.lock");
        runWithLock(() -> runInit(context));
    }

    private static Object runInit(Context context) {
        Log.d(TAG, "初始化数据库");
        ActiveAndroid.initialize(context);
        return null;
    }

    public static synchronized long insert(Model item) {
        // save returns the row id as an Object, which is unboxed to long here.
        return (long) runWithLock(() -> runInsert(item));
    }

    private static Object runInsert(Model item) {
        Log.d(TAG, "insert:" + item);
        return item.save();
    }

    private static Object runSelect(From query) {
        Log.d(TAG, "select:" + query.toSql() + ":" + Arrays.toString(query.getArguments()));
        return query.execute();
    }

    private static Object runSelectSingle(From query) {
        Log.d(TAG, "selectSingle:" + query.toSql() + ":" + Arrays.toString(query.getArguments()));
        return query.executeSingle();
    }

    private static Object runUpdate(Set query) {
        Log.d(TAG, "update:" + query.toSql() + ":" + Arrays.toString(query.getArguments()));
        query.execute();
        return null;
    }

    /**
     * Opens or creates the lock file, blocks in channel.lock until no other process holds it, runs
     * the operation, then releases the lock and closes the channel in finally. A failure in the
     * operation comes back as a RuntimeException. synchronized is needed because a JVM may hold
     * only one lock on a file region, and a second lock attempt from another thread would throw.
     */
    private static synchronized Object runWithLock(Supplier<Object> operation) {
        Log.d(TAG, "请求数据库锁==========");
        RandomAccessFile file;
        try {
            file = new RandomAccessFile(lockFile, "rw");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        FileChannel channel = file.getChannel();

        FileLock fileLock = null;
        try {
            fileLock = channel.lock();
            return operation.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            try {
                fileLock.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                channel.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(TAG, "释放数据库锁==========");
        }
    }

    public static synchronized <E extends Model> List<E> select(From query) {
        return (List<E>) runWithLock(() -> runSelect(query));
    }

    public static synchronized <E extends Model> E selectSingle(From query) {
        return (E) runWithLock(() -> runSelectSingle(query));
    }

    public static synchronized void update(Set query) {
        runWithLock(() -> runUpdate(query));
    }
}
