/*
 * Pages through a caller-built list of views: the page count is the list size, and each page's key
 * is the view itself, which instantiateItem adds to the container and destroyItem removes, so
 * isViewFromObject matches by identity.
 */
package app.gallery;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * 图片预览适配器
 */
public class ImagePagerAdapter extends PagerAdapter {

    private List<View> views; // 滑动集合对象

    public ImagePagerAdapter(Context context, List<View> views) {
        this.views = views; // 传递一个滑动视图集合
    }

    @Override
    public int getCount() {
        return views.size(); // 获取视图集合数量
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(views.get(position)); // 销毁当前对象
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A view can have only one parent, so the same list view is added here only while it is
        // out of the container.
        container.addView(views.get(position)); // 添加对象到容器
        return views.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object; // 判断是否从当前视图加载对象，固定写法
    }

}
