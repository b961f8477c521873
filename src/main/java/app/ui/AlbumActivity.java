/*
 * Lists the videos of one album and plays a tapped video on its own. The album name comes in the
 * "album" extra. onCreate uses it as the title and as the VideoQuery filter, then loadAlbum loads
 * asynchronously and showAlbum fills the list.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.bookmark.BaseProxyActivity;
import app.resource.ResLayout;
import app.resource.ResId;
import app.video.VideoQuery;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.valretro.common.proxy.ActivityLauncher;
import com.valretro.juicer.view.JListView;
import com.valretro.player.VideoPlayerActivity;
import com.valretro.player.dto.VideoPlayListItem;

import java.util.List;

public final class AlbumActivity extends BaseProxyActivity {

    /**
     * onCreate reads the "album" extra put here, so this is the way to open the screen for a given
     * album.
     */
    public static void startWithAlbum(Context context, String album) {
        Intent intent = ActivityLauncher.createIntent(context, AlbumActivity.class);
        intent.putExtra("album", album);
        context.startActivity(intent);
    }

    private String album;
    private JListView albumList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(ResLayout.album);
        album = getIntent().getStringExtra("album");
        findView(ResId.albumTitleText, TextView.class).setText(album);
        albumList = findView(ResId.list, JListView.class);
        albumList.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject tag, int position) {
                // Only the row's "uri" is copied. The player gets a one-item list and start index
                // 0, so exactly that video plays.
                VideoPlayListItem item = new VideoPlayListItem();
                item.videoUri = tag.getString("uri");
                VideoPlayerActivity.start(getActivity(), SingleItemListUtil.wrap(item), 0, null);
            }
        });

        loadAlbum();
    }

    private void loadAlbum() {
        VideoQuery.QueryOptions options = new VideoQuery.QueryOptions();
        options.album = album;
        // Loading is asynchronous; showAlbum runs in the callback once VideoQuery delivers the
        // list.
        VideoQuery.loadVideos(getActivity(), options, videos -> showAlbum(videos));
    }

    private void showAlbum(List videos) {
        // The list is emptied first so a reload does not duplicate rows.
        albumList.getAdapter().clear(false);
        // Serialising and reparsing turns each video object into a JSONObject. The row layout and
        // onItemClick's tag read it by key, such as "uri".
        albumList.addItems(
                JSON.parseArray(JSON.toJSONString(videos)),
                ResLayout.albumItem,
                true
        );
    }

}
