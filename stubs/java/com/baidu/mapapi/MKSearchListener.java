/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), with only what the app calls.
 */
package com.baidu.mapapi;

/**
 * 检索结果监听，在主线程回调；没有结果时结果为null
 */
public interface MKSearchListener {

	public void onGetWalkingRouteResult(MKWalkingRouteResult result, int error);

	public void onGetTransitRouteResult(MKTransitRouteResult result, int error);

	public void onGetSuggestionResult(MKSuggestionResult result, int error);

	public void onGetRGCShareUrlResult(String url, int error);

	public void onGetPoiResult(MKPoiResult result, int type, int error);

	public void onGetPoiDetailSearchResult(int type, int error);

	public void onGetDrivingRouteResult(MKDrivingRouteResult result, int error);

	public void onGetBusDetailResult(MKBusLineResult result, int error);

	public void onGetAddrResult(MKAddrInfo result, int error);
}
