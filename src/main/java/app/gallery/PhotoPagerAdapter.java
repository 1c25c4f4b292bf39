/*
 * Full-screen image browser: each page inflates a fresh layout, loads one URL from the array into
 * its zoomable PhotoView with Glide, and closes the hosting activity when the photo is tapped. The
 * inflated root view is both what is added to the container and the key returned to the pager, so
 * destroyItem removes it and isViewFromObject compares by identity.
 */
package app.gallery;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.wisdom.dzapp.R;

/**
 * 大图浏览适配器，点击图片关闭页面
 */
public class PhotoPagerAdapter extends PagerAdapter {

    private Activity activity;
    private String[] urls;

    public PhotoPagerAdapter(Activity activity, String[] urls) {
        this.activity = activity;
        this.urls = urls;
    }

    @Override
    public int getCount() {
        return urls.length;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        View view = LayoutInflater.from(activity).inflate(R.layout.photo_gallery_img_item, null);
        PhotoView photoView = view.findViewById(R.id.photo_gallery_img);
        // Glide first shows a quarter-size version of the image, and uses the same default
        // drawable while loading and when the load fails.
        Glide.with(activity).load(urls[position])
                .thumbnail(0.25f)
                .error(R.drawable.icon_nb_general_default)
                .placeholder(R.drawable.icon_nb_general_default)
                .into(photoView);
        photoView.setOnPhotoTapListener(new OnPhotoTapListener() {
            @Override
            public void onPhotoTap(ImageView view, float x, float y) {
                if (activity != null) {
                    activity.finish();
                }
            }
        });
        collection.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
