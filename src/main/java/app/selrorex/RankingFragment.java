/*
 * Hosts the React Native module "ranking" through ReactBaseFragment.
 */
package app.selrorex;

public class RankingFragment extends ReactBaseFragment {

    @Override
    public String getModuleName() {
        return "ranking";
    }

}
