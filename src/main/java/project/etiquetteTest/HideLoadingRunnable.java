/*
 * Restores an answer option: it re-enables answering on the owning question page, clears the
 * option's selected state and removes the icon's background.
 */
package project.etiquetteTest;

import android.widget.ImageView;
import android.widget.LinearLayout;

class HideLoadingRunnable implements Runnable {
    final EtiquetteTestFragment owner;
    final LinearLayout layout;
    final ImageView imageView;

    HideLoadingRunnable(EtiquetteTestFragment fragment, LinearLayout optionLayout, ImageView iconView) {
        owner = fragment;
        layout = optionLayout;
        imageView = iconView;
    }

    @Override
    public void run() {
        // Skips all work once the page has no activity or its activity is destroyed, so views of a
        // gone screen are not touched.
        if (owner.getActivity() == null || owner.getActivity().isDestroyed()) {
            return;
        }
        owner.answerEnabled = true;
        layout.setSelected(false);
        imageView.setBackground(null);
    }
}
