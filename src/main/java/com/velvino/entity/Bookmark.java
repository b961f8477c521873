/*
 * Stores browser bookmarks as ActiveAndroid rows in t_bookmark, and routes every read and write
 * through DatabaseLock. Deletes and edits address rows by the model id. Single additions do not
 * check for duplicates, while import skips entries whose title and url both match an existing row.
 */
package com.velvino.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import app.util.DatabaseLock;

import java.util.List;

@Table(name = "t_bookmark")
public final class Bookmark extends Model {
    @Column(name = "title")
    public String title;

    @Column(name = "url")
    public String url;

    @Column(name = "icon")
    public String icon;

    // 添加收藏
    // 忽略 title 有可能出现重复的情况
    public static void addBookmark(String title, String url, String icon) {
        Bookmark bm = new Bookmark();
        bm.title = title;
        bm.url = url;
        bm.icon = icon;
        DatabaseLock.insert(bm);
    }

    // 删除某个收藏
    public static void deleteBookmark(long bookmarkId) {
        DatabaseLock.delete(new Delete().from(Bookmark.class).where("id=?", bookmarkId));
    }

    // 获取所有收藏
    public static List<Bookmark> getBookmarkList() {
        return DatabaseLock.select(new Select().from(Bookmark.class));
    }

    public static void updateTitle(long bookmarkId, String title) {
        DatabaseLock.update(new Update(Bookmark.class).set("title=?", title).where("id=?", bookmarkId));
    }

    public static void updateUrl(long bookmarkId, String url) {
        DatabaseLock.update(new Update(Bookmark.class).set("url=?", url).where("id=?", bookmarkId));
    }

    // 清空收藏记录
    public static void clear() {
        DatabaseLock.delete(new Delete().from(Bookmark.class).where("id>0"));
    }

    // 收藏导入
    public static void importBookmark(List<Bookmark> list) {
        // Each entry is checked against the table as it stands, so an entry is also skipped when
        // an earlier entry of the same list with equal title and url was just added; the imported
        // icon is kept but plays no part in the match.
        for (Bookmark bm : list) {
            // title 和 url 都相同就忽略了
            Bookmark bookmark = DatabaseLock.selectSingle(new Select().from(Bookmark.class).where("title=? and url=?", bm.title, bm.url));
            if (bookmark == null) {
                addBookmark(bm.title, bm.url, bm.icon);
            }
        }
    }

}
