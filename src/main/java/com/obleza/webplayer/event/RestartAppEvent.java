package com.obleza.webplayer.event;

/*
 * 重启应用
 * */

public class RestartAppEvent {
}
