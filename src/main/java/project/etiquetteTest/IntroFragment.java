/*
 * Shows the quiz's first page; its begin button calls showQuestion on the host activity with the
 * page's own position plus one.
 */
package project.etiquetteTest;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui.base.BaseFragment;

import com.wisdom.dzapp.R;

public class IntroFragment extends BaseFragment {
    private int pageIndex;
    /**
     * Set in onActivityCreated by casting the host, so this page works only inside
     * EtiquetteTestActivity; another host makes the cast throw.
     */
    private EtiquetteTestActivity activity;

    private void bindBeginButton(View rootView) {
        TextView begin = rootView.findViewById(R.id.etiquette_test_begin);
        // With position 0 from the activity, this asks for page 1, the first question.
        begin.setOnClickListener(v -> activity.showQuestion(pageIndex + 1));
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (EtiquetteTestActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments the position stays 0.
            pageIndex = getArguments().getInt("param1");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.etiquette_test_first_fragment, container, false);
        bindBeginButton(rootView);
        return rootView;
    }
}
