/*
 * Keeps visited pages as ActiveAndroid rows in t_history, each stamped with the insertion time in
 * milliseconds. Reading the list also prunes rows older than ninety days, so the table shrinks
 * only when history is queried.
 */
package com.velvino.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import app.util.DatabaseLock;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

@Table(name = "t_history")
public final class History extends Model {
    @Column(name = "title")
    public String title;

    @Column(name = "url")
    public String url;

    @Column(name = "time")
    public long time;

    // 添加访问历史记录
    public static void addHistory(String title, String url) {
        History history = new History();
        history.title = title;
        history.url = url;
        history.time = System.currentTimeMillis();
        DatabaseLock.insert(history);
    }

    // 搜索记录历史，history 表记录比较多，分页
    public static List<History> getHistory(int limit, String key) {
        From query;
        // An empty or null key lists everything; otherwise the key matches anywhere in url or
        // title, newest id first, capped at limit.
        if (StringUtils.isEmpty(key)) {
            query = new Select().from(History.class);
        } else {
            query = new Select().from(History.class).where("url like ? or title like ?", "%" + key + "%", "%" + key + "%");
        }

        List<History> result = DatabaseLock.select(query.orderBy("id desc").limit(limit));

        // 只保留最近三个月的数据吧
        long time = System.currentTimeMillis() - 90 * 24 * 60 * 60 * 1000L;
        DatabaseLock.delete(new Delete().from(History.class).where("time<?", time));
        return result;
    }

    public static void delete(long historyId) {
        DatabaseLock.delete(new Delete().from(History.class).where("id=?", historyId));
    }

    // 清空历史记录
    public static void clear() {
        DatabaseLock.delete(new Delete().from(History.class));
    }
}
