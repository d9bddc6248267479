package com.rentevio.control.msg;

public class MsgMediaDataA extends Msg2 {
}
