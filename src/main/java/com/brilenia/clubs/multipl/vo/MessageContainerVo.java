package com.brilenia.clubs.multipl.vo;

/**
 * A real-time message waiting in MultiPlayerGamePlay's messages queue.
 */
public class MessageContainerVo {
}
