package com.rentevio.smartclass.msg;

import com.msglib.core.base.MsgBase;

/**
 * Message carrying a single image URL.
 */
public class MsgHDQAUpdate extends MsgBase {
    public String imageUrl;
}
