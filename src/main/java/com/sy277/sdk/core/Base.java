package com.sy277.sdk.core;

/**
 * 所有方法整合。
 */
public class Base extends Analytics {

}
