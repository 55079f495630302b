// Stand-in for the Zebra RFID ASCII_SDK message type (anything the reader sends).
package com.zebra.ASCII_SDK;

public interface IMsg {
}
