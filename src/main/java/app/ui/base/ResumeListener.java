/*
 * Callback that BaseActivity's onResume runs on return from background.
 */
package app.ui.base;

public interface ResumeListener {
    void onResume();
}
