package com.rentevio.control.msg;

public class MsgHeartbeat extends Msg2 {
}
