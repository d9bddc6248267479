package com.rentevio.control.msg;

public class MsgStopNotice extends Msg2 {
}
