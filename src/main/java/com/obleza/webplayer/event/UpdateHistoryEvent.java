package com.obleza.webplayer.event;

/*
 * 观看历史刷新
 * */

final public class UpdateHistoryEvent {
}
