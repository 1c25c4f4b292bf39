/*
 * Shows one multiple-choice question from the host activity's `tests` list, picked by a 1-based
 * position taken from the fragment arguments. Each of four inflated option rows gets a click
 * listener that compares its tag with the question's right index. A correct tap marks the row,
 * reports an event and asks the activity to show the next question; on the last question it also
 * stops answering, shows the progress bar and submits the test. A wrong tap marks the row, stops
 * answering and posts a `HideLoadingRunnable` two seconds later. `onCreate` must run before the
 * view is built, since it sets `position` and `testActivity`.
 */
package project.etiquetteTest;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.core.common.ui.util.EventReporter;

import app.common.AppHelper;

import app.ui.base.BaseFragment;

import com.wisdom.dzapp.R;

import project.bean.EtiquetteTest;

public class EtiquetteTestFragment extends BaseFragment {
    /**
     * 1-based question number read from "param1"; it stays 0 when the fragment has no arguments.
     */
    private int position;
    private EtiquetteTestActivity testActivity;
    private ProgressBar progressBar;

    /**
     * Shared by all four option listeners; cleared by a wrong answer and by the correct answer to
     * the last question, after which taps do nothing.
     */
    boolean answerEnabled=true;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            position = getArguments().getInt("param1");
        }
        // The host activity must be an `EtiquetteTestActivity`, or this cast throws.
        testActivity = (EtiquetteTestActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.etiquette_test_middle_fragment, container, false);
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        progressBar = view.findViewById(R.id.urs_progressBar);
        // Converts the 1-based position to a list index, e.g. position 3 reads `tests.get(2)`.
        EtiquetteTest test = testActivity.tests.get(position - 1);
        if (test != null) {

            final int rightIndex = test.getRightIndex();

            ((TextView) view.findViewById(R.id.etiquette_test_type)).setText(test.getTypeName());
            ((TextView) view.findViewById(R.id.etiquette_test_title)).setText(test.getTitle());
            ((TextView) view.findViewById(R.id.etiquette_test_page)).setText(formatPageLabel(position));

            LinearLayout layout = view.findViewById(R.id.etiquette_test_item_layout);
            // Exactly four options are read, so `getOptions()` must hold at least four entries.
            for (int i = 0; i < 4; i++) {
                String item = test.getOptions().get(i);
                View v = getLayoutInflater().inflate(R.layout.etiquette_test_item_layout, null);
                layout.addView(v);

                LinearLayout container = v.findViewById(R.id.etiquette_test_item);
                // The tag holds the option's 0-based index, which the listener reads back to
                // compare with `rightIndex`.
                container.setTag(i);

                ((TextView) v.findViewById(R.id.etiquette_test_item_title)).setText(item);
                ImageView itemStatus = v.findViewById(R.id.etiquette_test_item_status);

                container.setOnClickListener(view1 -> {
                    if(answerEnabled){
                        // Tapping the third row gives t = 2, which is correct only when
                        // `rightIndex` is 2.
                        int t = (Integer) view1.getTag();
                        container.setSelected(true);
                        if (t == rightIndex) {
                            EventReporter.report("comment_etiquette_test_correct","index",position+"");
                            itemStatus.setBackgroundResource(R.drawable.nb_app_icon_etiquette_test_true);
                            // Called with `position + 1` even on the last question, before the end
                            // check below.
                            testActivity.showQuestion(position + 1);
                            // The last question is reached when position equals the list size,
                            // e.g. position 10 of 10 tests.
                            if(position==testActivity.tests.size()){
                                answerEnabled=false;
                                progressBar.setVisibility(View.VISIBLE);
                                AppHelper.submitEtiquetteTest(getActivity(),true,null);
                            }
                        } else {
                            EventReporter.report("comment_etiquette_test_wrong","index",position+"");
                            answerEnabled=false;
                            itemStatus.setBackgroundResource(R.drawable.nb_app_icon_etiquette_test_false);
                            //延迟2s执行
                            new Handler().postDelayed(new HideLoadingRunnable(this, container, itemStatus),2000);
                        }
                    }

                });
            }
        }
    }

    /**
     * Maps positions 1 to 10 onto groups of 1, 2, 4 and 3 questions, giving the place within the
     * group; e.g. position 5 is the second of positions 4 to 7, so it returns "2/4". Any other
     * position returns an empty label.
     */
    private String formatPageLabel(int position) {
        switch (position) {
            case 1:
                return "1/1";
            case 2:
                return "1/2";
            case 3:
                return "2/2";
            case 4:
                return "1/4";
            case 5:
                return "2/4";
            case 6:
                return "3/4";
            case 7:
                return "4/4";
            case 8:
                return "1/3";
            case 9:
                return "2/3";
            case 10:
                return "3/3";
            default:
                return "";
        }
    }
}
