/*
 * Copies the share data's URL to the clipboard and then shows a confirmation toast; no other
 * ShareData field is read.
 */
package app.share.platform;

import android.content.Context;

import app.core.common.util.ClipboardUtil;
import app.core.common.ui.util.ToastUtils;

import app.share.core.ShareTask;
import app.share.data.ShareData;

/**
 * 链接分享
 */
public class ClipboardShare extends ShareTask{

    /**
     * Used both for the clipboard copy and for the toast.
     */
    Context context;

    public ClipboardShare(Context context, ShareData data) {
        this.context = context;
        setData(data);
    }

    @Override
    public void share() {
        // 复制文本到剪切板
        ClipboardUtil.copyText(context,getUrl());
        ToastUtils.show(context,"\u5df2\u590d\u5236\u94fe\u63a5\u5230\u526a\u8d34\u677f");
    }
}
