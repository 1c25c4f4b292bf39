/*
 * A tab item built from a Lottie animation view and a bold label, both configured from XML
 * attributes. The attribute constructors read the styled attributes, then inflate the layout and
 * apply the initial state. The selected state plays the asset animation at 30dp with a 3dp top
 * margin in the selected color. The unselected state shows the static drawable at 25dp with a 6dp
 * top margin in the unselected color. The Context-only constructor inflates nothing, so the state
 * methods need one of the attribute constructors.
 */
package project.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.wisdom.dzapp.R;

import app.core.kit.common.util.DisplayUtil;

public class LottieTabView extends FrameLayout {
    /**
     * Static drawable shown while unselected; `animationPath` is required only for the selected
     * state.
     */
    private Drawable icon;
    private int unselectedColor, selectedColor;
    private float textSize;
    private String animationPath, text;
    private TextView nameView;
    private LottieAnimationView animationView;
    private boolean selected;

    public LottieTabView(Context context) {
        super(context);
    }


    private void readAttributes(Context context, AttributeSet attrs) {
        // Indices 0 to 6 follow R.styleable.LottieTabView. Unset colors default to opaque black
        // and opaque blue.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LottieTabView);
        unselectedColor = typedArray.getColor(4, 0xff000000);
        selectedColor = typedArray.getColor(5, 0Xff0000FF);
        // The 5dp fallback is converted to pixels here, and it is applied with `COMPLEX_UNIT_PX`
        // so it is not scaled a second time.
        textSize = typedArray.getDimension(6, DisplayUtil.dpToPx(5));
        icon = typedArray.getDrawable(0);
        animationPath = typedArray.getString(1);
        text = typedArray.getString(2);
        selected = typedArray.getBoolean(3, false);
        // All values are copied into fields before recycling, so `initView` no longer needs the
        // array.
        typedArray.recycle();
        initView(context);
    }


    public LottieTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context,attrs);
    }

    public LottieTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context,attrs);

    }

    private void initView(Context context) {
        View root = LayoutInflater.from(context).inflate(R.layout.lottie_tab_view, null, false);
        animationView = root.findViewById(R.id.animation_view);
        // Images that the Lottie compositions reference are loaded from the "images" assets
        // folder.
        animationView.setImageAssetsFolder("images");
        // A repeat count of 0 plays the animation once each time the tab is selected.
        animationView.setRepeatCount(0);
        nameView = root.findViewById(R.id.tab_name);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        nameView.setTextColor(unselectedColor);
        nameView.setText(text);
        nameView.getPaint().setFakeBoldText(true);

        TextView tvMsg=root.findViewById(R.id.msg_view);

        addView(root);

        // The initial look comes from the "selected" attribute, which defaults to false.
        if (selected) {
            setSelectedState();
        } else {
            setUnselectedState();
        }
    }

    public void setSelectedState() {
        // A null or empty path throws, so any tab that can be selected needs the animation path
        // attribute set.
        if (TextUtils.isEmpty(animationPath)) throw new NullPointerException("ainmation path must be not empty");
        animationView.setAnimation(animationPath);
        animationView.playAnimation();
        nameView.setTextColor(selectedColor);
        // The casts require the animation view's parent in `lottie_tab_view` to be a
        // `RelativeLayout`.
        ViewGroup.LayoutParams p = animationView.getLayoutParams();
        ((RelativeLayout.LayoutParams) p).width = DisplayUtil.dpToPx(30);
        ((RelativeLayout.LayoutParams) p).height = DisplayUtil.dpToPx(30);
        ((RelativeLayout.LayoutParams) p).topMargin = DisplayUtil.dpToPx(3);
        animationView.setLayoutParams(p);
    }

    public void setUnselectedState() {
        nameView.setTextColor(unselectedColor);
        // The static icon replaces the Lottie content, so the view stops showing the animation.
        animationView.clearAnimation();
        animationView.setImageDrawable(icon);
        ViewGroup.LayoutParams p = animationView.getLayoutParams();
        ((RelativeLayout.LayoutParams) p).width = DisplayUtil.dpToPx(25);
        ((RelativeLayout.LayoutParams) p).height = DisplayUtil.dpToPx(25);
        ((RelativeLayout.LayoutParams) p).topMargin = DisplayUtil.dpToPx(6);
        animationView.setLayoutParams(p);
    }
}
