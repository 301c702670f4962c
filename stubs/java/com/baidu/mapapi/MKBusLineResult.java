/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), with only what the app calls.
 */
package com.baidu.mapapi;

/**
 * 未提供的检索结果类型（没有这种检索）
 */
public class MKBusLineResult {
}
