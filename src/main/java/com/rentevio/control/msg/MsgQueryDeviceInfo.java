package com.rentevio.control.msg;

public class MsgQueryDeviceInfo extends Msg2 {
}
