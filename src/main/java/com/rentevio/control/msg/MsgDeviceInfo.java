package com.rentevio.control.msg;

public class MsgDeviceInfo extends Msg2 {
}
