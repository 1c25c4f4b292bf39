/*
 * A ReactBaseFragment whose module name is the fixed string "wisdom".
 */
package app.selrorex;

public class AppModuleFragment extends ReactBaseFragment {

    @Override
    public String getModuleName() {
        return "wisdom";
    }
}
