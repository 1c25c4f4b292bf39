/*
 * Runs the comment-etiquette quiz: on creation it builds an intro page and ten question pages,
 * shows the intro, and then fills a public list of ten questions. Pages move forward through
 * showQuestion, which the intro's begin button calls with page 1. showQuestion swaps the content
 * frame to the page at that list position after a short delay. The back key and the title bar's
 * left view both open the shared exit dialog instead of closing the screen.
 */
package project.etiquetteTest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import app.ui.base.BaseActivity;
import app.ui.base.BaseFragment;

import com.wisdom.dzapp.R;

import java.util.ArrayList;
import java.util.List;

import project.bean.EtiquetteTest;
import app.common.AppHelper;

public class EtiquetteTestActivity extends BaseActivity {
    /**
     * Container view that every page replaces in turn; every showFragment call here targets it.
     */
    private int contentFrameId = R.id.content_frame;
    /**
     * Pages by position: 0 is the intro and 1 to 10 are the questions, so the list holds 11
     * entries once initViews has run. showQuestion indexes it directly.
     */
    private List<BaseFragment> fragments;
    /**
     * Ten questions in question order, public so other code can read them through the activity. It
     * is filled after the pages are created.
     */
    public List<EtiquetteTest> tests;
    
    /**
     * 构建十道评论礼仪测试题
     */
    private void buildTests() {
        // Each question gets a section name, a numbered title, four labelled options and a correct
        // position. That position matches the options counted from 0, so 2 here marks the third
        // option, C. Questions are appended in order, so each one's list index is its number minus
        // one.
        EtiquetteTest test1 = new EtiquetteTest();
        test1.setTypeName("卷一：魔兽知识类题目");
        test1.setTitle("1、请问下列什么人物是魔兽争霸里的人物？");
        test1.setRightIndex(2);
        ArrayList<String> options1 = new ArrayList<>(4);
        options1.add("A、孙悟空");
        options1.add("B、堡垒");
        options1.add("C、阿尔萨斯");
        options1.add("D、哪吒");
        test1.setOptions(options1);
        tests.add(test1);
    
        EtiquetteTest test2 = new EtiquetteTest();
        test2.setTypeName("卷二：评论引导类题目");
        test2.setTitle("2、什么方面的评论才是对于地图有帮助的评论？");
        test2.setRightIndex(3);
        ArrayList<String> options2 = new ArrayList<>(4);
        options2.add("A、66666666");
        options2.add("B、Skyrunner你太菜了，能不能别玩这个游戏？");
        options2.add("C、辣鸡作者，能不能用心更新？");
        options2.add("D、地图内容方面还需要进行优化，比如……");
        test2.setOptions(options2);
        tests.add(test2);
    
        EtiquetteTest test3 = new EtiquetteTest();
        test3.setTypeName("卷二：评论引导类题目");
        test3.setTitle("3、我可以在地图评论区发布哪些内容？");
        // 0 marks option A, the choice that covers all the others.
        test3.setRightIndex(0);
        ArrayList<String> options3 = new ArrayList<>(4);
        options3.add("A、以下都正确");
        options3.add("B、对于地图内容地图攻略方面的评价和评测。");
        options3.add("C、对于共同奋战的队友的鼓励和认可，即使可能最终没有获得胜利。");
        options3.add("D、客观的分析地图的不足，给予作者更好的建议，帮助优化地图。");
        test3.setOptions(options3);
        tests.add(test3);
    
        EtiquetteTest test4 = new EtiquetteTest();
        test4.setTypeName("卷三：用户行为类题目");
        test4.setTitle("4、我在评论区发现了敏感评论，该怎么办？");
        test4.setRightIndex(2);
        ArrayList<String> options4 = new ArrayList<>(4);
        options4.add("A、和他对峙，并且口吐芬芳。");
        options4.add("B、上升到道德高度通过网络暴力来威胁对方。");
        options4.add("C、对于违规内容点击举报评论，对于讨论性质的内容客观的抒发观点积极参与讨论，保持和谐。");
        options4.add("D、上述都不对");
        test4.setOptions(options4);
        tests.add(test4);
    
        EtiquetteTest test5 = new EtiquetteTest();
        test5.setTypeName("卷三：用户行为类题目");
        test5.setTitle("5、日常看地图评论，我们可以做些什么事情净化环境？");
        test5.setRightIndex(3);
        ArrayList<String> options5 = new ArrayList<>(4);
        options5.add("A、无脑点赞，无脑点踩");
        options5.add("B、根据内容选择赞同层主还是不赞同层主。");
        options5.add("C、可以抒发自己不同的看法，但是内容上面会注意措辞。");
        options5.add("D、除了A其他都对");
        test5.setOptions(options5);
        tests.add(test5);
    
        EtiquetteTest test6 = new EtiquetteTest();
        test6.setTypeName("卷三：用户行为类题目");
        test6.setTitle("6、什么内容会被判定为无意义内容，并且不会外显？");
        test6.setRightIndex(3);
        ArrayList<String> options6 = new ArrayList<>(4);
        options6.add("A、safasfdsafasfd");
        options6.add("B、时间");
        options6.add("C、字数补丁");
        options6.add("D、以上都是");
        test6.setOptions(options6);
        tests.add(test6);
    
        EtiquetteTest test7 = new EtiquetteTest();
        test7.setTypeName("卷三：用户行为类题目");
        test7.setTitle("7、在地图评论我的言论是自由的，所以我可以不用约束自己的言论？");
        test7.setRightIndex(2);
        ArrayList<String> options7 = new ArrayList<>(4);
        options7.add("A、正确，放飞自己吧孩子。");
        options7.add("B、正确，玩个游戏谁还能比我牛？");
        options7.add("C、错误，网络暴力也有可能牵涉到法律问题，甚至追求责任。");
        options7.add("D、正确，我就发表格评论还能把我怎么着？");
        test7.setOptions(options7);
        tests.add(test7);
    
        EtiquetteTest test8 = new EtiquetteTest();
        test8.setTypeName("卷四：评论规则类题目");
        test8.setTitle("8、评论什么内容是被禁止的？");
        test8.setRightIndex(3);
        ArrayList<String> options8 = new ArrayList<>(4);
        options8.add("A、政治信息");
        options8.add("B、辱骂，色情内容");
        options8.add("C、无关内容，广告内容");
        options8.add("D、以上都是");
        test8.setOptions(options8);
        tests.add(test8);
    
    
        EtiquetteTest test9 = new EtiquetteTest();
        test9.setTypeName("卷四：评论规则类题目");
        test9.setTitle("9、为什么我的评论发出去了但是看不到？");
        test9.setRightIndex(3);
        ArrayList<String> options9 = new ArrayList<>(4);
        options9.add("A、你的内容并没有实际意义。");
        options9.add("B、你的内容牵涉违规行为。");
        options9.add("C、网络问题发送失败。");
        options9.add("D、A和B对");
        test9.setOptions(options9);
        tests.add(test9);
    
        EtiquetteTest test10 = new EtiquetteTest();
        test10.setTypeName("卷四：评论规则类题目");
        test10.setTitle("10、恭喜您来到最后一题，请切记如下的一些评论规则哦。");
        test10.setRightIndex(3);
        ArrayList<String> options10 = new ArrayList<>(4);
        options10.add("A、不要发布无意义内容，保证评论内容有质量。");
        options10.add("B、禁止违规行为，辱骂他人，或者涉政色情问题，严重的话会追究责任。");
        options10.add("C、更多的地图内容建议和测评会帮助新人更好的融入地图，也可以帮助地图作者更好的维护地图。");
        options10.add("D、选我就可以进行正常评论啦。");
        test10.setOptions(options10);
        tests.add(test10);
    }

    /**
     * 初始化标题栏,并创建首页和十道题目的fragment
     */
    private void initViews() {
        // Sets the shared title and wires the left title-bar view to the exit dialog, the same
        // path onBackPressed uses.
        TextView titleView = findViewById(R.id.main_title_bar_title);
        titleView.setText(R.string.etiquette_test_title);
    
        TextView mainTitleLeftView = findViewById(R.id.mian_title_bar_left_view);
        mainTitleLeftView.setOnClickListener(v -> AppHelper.showExitEtiquetteDialog(getActivity()));
    
        // The intro gets position 0 under the key param1, and it adds 1 to that when its begin
        // button is pressed.
        IntroFragment intro = new IntroFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("param1", 0);
        intro.setArguments(bundle);
        fragments.add(intro);
    
        // Pages 1 to 10 each receive their own position under the same key. Adding them in loop
        // order keeps each page's list position equal to that argument.
        for (int i = 1;i < 11;i++) {
            EtiquetteTestFragment etiquetteTestFragment = new EtiquetteTestFragment();
            Bundle bundle1 = new Bundle();
            bundle1.putInt("param1", i);
            etiquetteTestFragment.setArguments(bundle1);
            fragments.add(etiquetteTestFragment);
        }
    
        // Only the intro is shown now; the question pages exist but stay hidden until showQuestion
        // picks them.
        showFragment(contentFrameId, intro);
    }

    /**
     * 延迟300ms后切换到指定序号的页面
     *
     * @param questionIndex 要显示的页面序号
     */
    public void showQuestion(int questionIndex) {
    
        // The Handler binds to the calling thread's looper, so callers need a looper thread such
        // as the main thread. The switch happens 300 ms later, not at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Positions past the last page are dropped silently: with 11 pages, a request for
                // 11 shows nothing and leaves the current page in place.
                if (questionIndex >= fragments.size()) {
                    return;
                }
                BaseFragment baseFragment = fragments.get(questionIndex);
                // An empty slot is skipped the same way.
                if (baseFragment == null) {
                    return;
                }
                showFragment(contentFrameId, baseFragment);
            }
        }, 300);
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen; it opens the exit dialog, like the title bar's left
        // view.
        AppHelper.showExitEtiquetteDialog(getActivity());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.etiquette_test_activity);
    
        // Both lists must exist before initViews and buildTests, because those
        // methods add to them.
        fragments = new ArrayList<>();
        tests = new ArrayList<>();
    
        // The intro is shown before buildTests fills tests, so the list is still empty at this
        // point.
        initViews();
        buildTests();
    }

    public static void start(Context context) {
        if (context != null) {
            // NEW_TASK lets callers start the screen from a non-activity context; a null context
            // does nothing.
            Intent starter = new Intent(context, EtiquetteTestActivity.class);
            starter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(starter);
        }
    }
}
