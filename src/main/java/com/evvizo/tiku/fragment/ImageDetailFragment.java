/*
 * Shows one remote image full-screen with zoom and pan through PhotoViewAttacher, and closes the
 * host activity when the photo is tapped. newInstance stores the URL in the arguments bundle, and
 * onCreate reads it back (null if no arguments were set). onCreateView inflates the layout and
 * attaches the zoom handler. onActivityCreated then asks the app-wide Volley ImageLoader for the
 * URL, with a listener that fills the image view and the attacher.
 */
package com.evvizo.tiku.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.toolbox.ImageLoader;
import com.evvizo.tiku.R;
import com.evvizo.tiku.TiKu;
import com.evvizo.tiku.photoview.PhotoViewAttacher;
import com.evvizo.tiku.until.VolleyUility;

public class ImageDetailFragment extends Fragment {
    private String url;
    private ImageView imageView;
    private ImageLoader imageLoader;
    private PhotoViewAttacher attacher;
    private ProgressBar loadingBar;


    /**
     * Passing the URL through the arguments bundle lets it come back when the system recreates the
     * fragment, since the bundle is restored with it.
     */
    public static ImageDetailFragment newInstance(String imageUrl){
        final ImageDetailFragment fragment = new ImageDetailFragment();
        final Bundle args = new Bundle();
        args.putString("url", imageUrl);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getArguments() != null ? getArguments().getString("url") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.image_detail_fragment,container,false);
        imageView = (ImageView) v.findViewById(R.id.image);
        attacher = new PhotoViewAttacher(imageView);
        attacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                getActivity().finish();
            }
        });
        loadingBar = (ProgressBar) v.findViewById(R.id.loading);
        return v;


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        imageLoader = TiKu.getInstance().getImageLoader();
        imageLoader.get(url, VolleyUility.getSimpleImageListener(imageView,attacher));

    }
}
