/*
 * Hosts the React Native module "my" through ReactBaseFragment.
 */
package app.selrorex;

public class MyFragment extends ReactBaseFragment {

    @Override
    public String getModuleName() {
        return "my";
    }

}
