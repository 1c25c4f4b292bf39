/*
 * Pre-request task that fetches the verification-code setting for one scene and stores the result
 * on the task. execute posts the scene and config to the getCp endpoint. It then copies the
 * use-code flag and the capture version from the parsed reply into this object, where
 * isUseVerifyCode and getCaptureVersion read them. Until a request succeeds, the two fields keep
 * their defaults of false and null.
 */
package com.netease.loginapi.impl.task;

import com.netease.loginapi.NEConfig;
import com.netease.loginapi.expose.MethodReserved;
import com.netease.loginapi.expose.URSAPI;
import com.netease.loginapi.expose.URSException;
import com.netease.loginapi.http.Pretask;
import com.netease.loginapi.http.PretaskException;
import com.netease.loginapi.http.URSHttp;
import com.netease.loginapi.library.vo.RUseVerifyCodeConfig;
import com.netease.loginapi.library.vo.UseVerifyCodeConfigParams;
import com.netease.loginapi.util.SdkUtils;
import com.netease.urs.android.http.HttpMethod;

public class UseVerifyCodeConfigTask extends Pretask implements MethodReserved {

    /**
     * Written only by a successful execute, through setUseVerifyCode.
     */
    private boolean useVerifyCode;
    private String captureVersion;
    /**
     * Sent with the config as the request parameters.
     */
    String scene;
    public UseVerifyCodeConfigTask(String scene, NEConfig config) {
        super(config);
        this.scene = scene;
    }

    @Override
    public synchronized Object execute() throws PretaskException {
        Object ret = null;
        if (SdkUtils.validateIdAndKey(config.getId(),
                config.getKey())) {
            try {
                String url = com.netease.loginapi.http.tool.UrlBuilder.build("/yd/login/client/getCp.do");
                // The builder is cast back to SyncCommsBuilder after setAcceptCode(201, 501) so
                // that want and read can be chained, and the reply is parsed into
                // RUseVerifyCodeConfig.
                ret = ((URSHttp.SyncCommsBuilder) URSHttp.sync()
                        .setAcceptCode(201, 501))
                        .want(RUseVerifyCodeConfig.class)
                        .read(HttpMethod.POST, url, new UseVerifyCodeConfigParams(
                                        this.scene,
                                        this.config
                                )
                        );
                RUseVerifyCodeConfig verifyCodeConfig = (RUseVerifyCodeConfig) ret;
                setUseVerifyCode(verifyCodeConfig.isUseVerifyCode());
                setCaptureVersion(verifyCodeConfig.getCaptureVersion());
            }catch (Exception e) {
                throw new PretaskException(this, URSException.from(e));
            }
        }
        return ret;
    }

    @Override
    public URSAPI getAPI() {
        return URSAPI.Get_UseVerifyCode_Config;
    }

    public String getCaptureVersion() {
        return captureVersion;
    }

    public boolean isUseVerifyCode(){
        return this.useVerifyCode;
    }

    public void setCaptureVersion(String captureVersion) {
        this.captureVersion = captureVersion;
    }

    public void setUseVerifyCode(boolean useVerifyCode){
        this.useVerifyCode=useVerifyCode;
    }
}
