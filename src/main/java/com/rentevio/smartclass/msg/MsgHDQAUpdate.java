/*
 * Message whose only payload is an image URL string.
 */
package com.rentevio.smartclass.msg;

import com.c.message.Message2;

public class MsgHDQAUpdate extends Message2 {
    public String imageUrl;
}
