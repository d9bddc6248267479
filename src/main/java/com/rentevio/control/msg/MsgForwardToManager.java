package com.rentevio.control.msg;

public class MsgForwardToManager extends Msg2 {
}
