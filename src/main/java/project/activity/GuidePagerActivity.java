/*
 * Shows a four-page swipeable introduction with one indicator point per page and a jump button
 * that becomes visible when the last page is selected. onCreate inflates the pages first, then
 * binds the indicator points, the adapter and the page listener. That order matters because the
 * adapter is built from the page list. Tapping the jump button opens either the service contract
 * screen or the main screen, then finishes this one.
 */
package project.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.gallery.ImagePagerAdapter;

import com.wisdom.dzapp.R;

import app.ui.base.BaseActivity;
import lib.base.core.support.util.Prefs;

import java.util.ArrayList;
import java.util.List;

public class GuidePagerActivity extends BaseActivity implements View.OnClickListener {

    public static void start(Context context) {
        if (context != null) {
            Intent intent = new Intent(context, GuidePagerActivity.class);
            context.startActivity(intent);
        }
    }

    private List<View> pageViews;
    private ImagePagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private List<ImageView> pointViews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTransparent(true);
        setContentView(R.layout.guide_pager_activity);
        // The list must exist before initViewsPoints adds the four points to it.
        pointViews = new ArrayList<>();
        initViews();
        initViewsPoints();
    }

    private void initViews() {
        LayoutInflater inflater = getLayoutInflater();
        pageViews = new ArrayList<>();

        // Every page is inflated from the same item layout with no parent, and only the image
        // differs. The order pages are added below is the swipe order.
        View imageView1 = inflater.inflate(R.layout.guide_pager_item, null);
        ((ImageView) imageView1.findViewById(R.id.guide_pager_item_img)).setImageResource(R.drawable.guide_01);

        View imageView2 = inflater.inflate(R.layout.guide_pager_item, null);
        ((ImageView) imageView2.findViewById(R.id.guide_pager_item_img)).setImageResource(R.drawable.guide_02);

        View imageView3 = inflater.inflate(R.layout.guide_pager_item, null);
        ((ImageView) imageView3.findViewById(R.id.guide_pager_item_img)).setImageResource(R.drawable.guide_03);

        View imageView4 = inflater.inflate(R.layout.guide_pager_item, null);
        ((ImageView) imageView4.findViewById(R.id.guide_pager_item_img)).setImageResource(R.drawable.guide_04);

        pageViews.add(imageView1);
        pageViews.add(imageView2);
        pageViews.add(imageView3);
        pageViews.add(imageView4);
    }

    private void initViewsPoints() {
        final TextView jump = findViewById(R.id.guide_page_jump);
        jump.setOnClickListener(this);

        ImageView pointView01 = findViewById(R.id.guide_point_01);
        // Marks the first point so the indicator matches page 0 before any swipe.
        pointView01.setSelected(true);
        pointViews.add(pointView01);
        ImageView pointView02 = findViewById(R.id.guide_point_02);
        pointViews.add(pointView02);
        ImageView pointView03 = findViewById(R.id.guide_point_03);
        pointViews.add(pointView03);
        ImageView pointView04 = findViewById(R.id.guide_point_04);
        pointViews.add(pointView04);
        viewPager = findViewById(R.id.guide_page_view_pager);

        pagerAdapter = new ImagePagerAdapter(getActivity(),pageViews);
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageSelected(int position) {
                // Positions are zero-based, so 3 is the fourth and last page. Every other page
                // sets the button to GONE, which also removes it from the layout.
                if (position == 3) {
                    jump.setVisibility(View.VISIBLE);
                } else {
                    jump.setVisibility(View.GONE);
                }

                // highlight the indicator point of the current page
                for (int i = 0; i < pointViews.size(); i++) {
                    ImageView pointView = pointViews.get(i);
                    if (i == position) {
                        pointView.setSelected(true);
                    } else {
                        pointView.setSelected(false);
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.guide_page_jump) {
            // With no FIRST_USE_APP preference, the contract screen opens first; otherwise the
            // main screen opens. In both cases finish removes this screen from the back stack.
            if (Prefs.get("FIRST_USE_APP") == null) {
                ServiceContractActivity.start(getActivity());
            } else {
                AppMainActivity.start(getActivity());
            }
            finish();
        }
    }
}
