/*
 * Shows the device's videos grouped into albums in a grid, behind a storage-permission gate.
 * refresh runs on every resume and after permission is granted. It switches between the permission
 * view and the content view, and when allowed it loads videos through VideoQuery and passes them
 * to showAlbums. showAlbums counts videos per album name and rebuilds the grid's items from
 * scratch. Tapping an item opens AlbumActivity for that album's name. onCreateView must run first,
 * because refresh uses the views it looks up.
 */
package app.browser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.valretro.juicer.view.JGridView;
import com.velvino.video.AlbumDTO;
import com.velvino.video.VideoDTO;

import base.BaseActivity;
import app.layout.LayoutBuilder;
import app.resource.ResLayout;
import app.resource.ResId;
import app.ui.AlbumActivity;
import app.util.PermissionUtils;
import app.video.VideoQuery;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AlbumFragment extends Fragment {
    private JGridView grid;
    private View permissionView;
    private View contentView;

    private LayoutBuilder binder;
    /**
     * A refusal only shows a toast, and the permission view stays visible.
     */
    private void onPermissionResult(Boolean ok) {
        if(!ok) {
            Toast.makeText(getContext(), "please allow permission", Toast.LENGTH_SHORT).show();

        } else {
            refresh();
        }
    }
    private void showAlbums(List<VideoDTO> videoList) {
        // A TreeMap keeps the albums sorted by the natural String order of their names, so the
        // grid order is the same on every refresh.
        Map<String, AlbumDTO> albumMap = new TreeMap<>();
        for(VideoDTO video : videoList) {
            AlbumDTO album = albumMap.get(video.album);
            if(album == null) {
                album = new AlbumDTO();
                album.name = video.album;
                // The first video seen for an album supplies its cover, and later ones only raise
                // the count. For three videos in album A and one in B, the grid gets A with count
                // 3 and B with count 1.
                album.cover = video.uri;
                album.videoCount = 1;
                albumMap.put(album.name, album);
            } else {
                album.videoCount++;
            }
        }
        // The grid is emptied and refilled, then notified once at the end.
        grid.getAdapter().clear(false);
        for(String name: albumMap.keySet()) {
            AlbumDTO album = albumMap.get(name);
            // Turns the DTO into a JSONObject through a JSON string. Its name key is what the
            // click listener reads back to open the album.
            JSONObject data = JSON.parseObject(JSON.toJSONString(album));
            // For a videoCount of 3 the label reads "3 videos".
            data.put("label", album.videoCount + " videos");
            grid.addItem(data, ResLayout.ALBUM_ITEM, false);
        }
        grid.getAdapter().notifyDataSetChanged();

    }

    public static AlbumFragment newInstance() {
        AlbumFragment fragment = new AlbumFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Takes a View so it can act as a click handler. It asks for storage permission and passes the
     * answer to onPermissionResult.
     */
    public void auth(View view) {
        PermissionUtils.requestStoragePermission((BaseActivity) getActivity(), (res)-> {
            this.onPermissionResult(res);
        });
    }

    public void refresh() {
        if(!PermissionUtils.hasStoragePermission((BaseActivity) getActivity())) {
            contentView.setVisibility(View.GONE);
            permissionView.setVisibility(View.VISIBLE);
        } else {
            contentView.setVisibility(View.VISIBLE);
            permissionView.setVisibility(View.GONE);
            // Uses default QueryOptions, and the loaded list goes straight to showAlbums.
            VideoQuery.loadVideos(getActivity(), new VideoQuery.QueryOptions(), (v)->{
                showAlbums(v);
            });
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binder = new LayoutBuilder(inflater.getContext(), ResLayout.ALBUM_PAGE);
        binder.bind(this);

        permissionView = binder.findView(ResId.PERMISSION_LAYOUT);
        contentView = binder.findView(ResId.CONTENT_LAYOUT);

        grid = binder.findView(ResId.ALBUM_GRID, JGridView.class);
        grid.setOnGridClickListener(new JGridView.OnGridClickListener() {
            @Override
            public void onGridClick(View view, JSONObject item, int pos) {
                AlbumActivity.startWithAlbum(getActivity(), item.getString("name"));
            }
        });
        return binder.getView();
    }

    @Override
    public void onResume() {
        super.onResume();

        refresh();
    }
}
