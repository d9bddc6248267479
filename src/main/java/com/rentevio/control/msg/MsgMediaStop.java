package com.rentevio.control.msg;

public class MsgMediaStop extends Msg2 {
}
