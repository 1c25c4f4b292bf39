/*
 * Shows a swipeable gallery of images whose URLs arrive as an intent extra, opening at a given
 * position and showing a "current/total" counter. onCreate reads both extras and, if no URLs came,
 * shows a toast and finishes before initViews runs. initViews wires the pager to the URL array and
 * updates the counter on each page change.
 */
package project.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.ui.base.BaseActivity;
import app.core.common.ui.util.ToastUtils;

import com.wisdom.dzapp.R;

import app.gallery.PhotoPagerAdapter;

import ne.sh.utils.view.HackyViewPager;

public class PhotoGalleryActivity extends BaseActivity {

    /**
     * Set only from the "IMG_URLS" extra; non-null and non-empty whenever initViews runs.
     */
    private String imageUrls[];
    /**
     * Zero-based; the counter shows this value plus one.
     */
    private int currentPosition = 0;

    private void initViews() {
        // 关闭
        TextView closeButton = findViewById(R.id.photo_gallery_close);
        closeButton.setOnClickListener(view -> finish());

        // 页码
        TextView numberView = findViewById(R.id.photo_gallery_num);
        // The addition happens before the string join, so position 2 of 5 images shows "3/5" and
        // not "21/5".
        numberView.setText(currentPosition + 1 + "/" + imageUrls.length);

        // 图片区域
        HackyViewPager galleryPager = findViewById(R.id.photo_gallery_viewpager);
        PhotoPagerAdapter galleryAdapter = new PhotoPagerAdapter(getActivity(), imageUrls);
        galleryPager.setAdapter(galleryAdapter);
        galleryPager.setCurrentItem(currentPosition);
        galleryPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (numberView != null) {
                    // Uses the same counter format as the initial text, driven by the newly
                    // selected page.
                    numberView.setText(position + 1 + "/" + imageUrls.length);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_gallery_activity);

        if (getIntent() != null) {
            // Defaults to 0 when the intent has no "POSITION".
            currentPosition = getIntent().getIntExtra("POSITION", 0);
            imageUrls = getIntent().getStringArrayExtra("IMG_URLS");
        }

        // Returns before initViews, so the views never read a null or empty array.
        if (imageUrls == null || imageUrls.length <= 0) {
            ToastUtils.show(getActivity(), "没有要展示的图片");
            finish();
            return;
        }

        initViews();
    }

    /**
     * Does nothing for a null context; FLAG_ACTIVITY_NEW_TASK lets it be started from a
     * non-activity context.
     */
    public static void launch(Context context, int position, String[] imgUrls) {
        if (context != null) {
            Intent intent = new Intent(context, PhotoGalleryActivity.class);
            intent.putExtra("POSITION", position);
            intent.putExtra("IMG_URLS", imgUrls);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
