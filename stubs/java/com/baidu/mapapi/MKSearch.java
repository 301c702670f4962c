/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), with only what the app calls.
 */
package com.baidu.mapapi;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 检索：地点取自工作目录下的 stubs/data/places.txt（每行：城市、名称、地址、纬度、经度，以制表符分隔），
 * 关键字按空格分开后每一段都出现在城市、名称或地址中才算匹配；驾车路线先东西向再南北向，起点终点重合时没有路线。
 * 结果在主线程交给监听者，没有结果时为null
 */
public class MKSearch {

	private static final String PLACES = "stubs/data/places.txt";

	// 联想词最多几条
	private static final int MAX_SUGGESTIONS = 10;

	private MKSearchListener listener;

	private Handler handler = new Handler(Looper.getMainLooper());

	public boolean init(BMapManager manager, MKSearchListener listener) {
		this.listener = listener;
		return true;
	}

	/**
	 * 只有一种策略
	 */
	public int setDrivingPolicy(int policy) {
		return 0;
	}

	public int suggestionSearch(String key) {
		final ArrayList<MKSuggestionInfo> list = new ArrayList<MKSuggestionInfo>();
		for (MKPoiInfo poi : find(key, null)) {
			if (list.size() < MAX_SUGGESTIONS) {
				list.add(new MKSuggestionInfo(poi.city, poi.name));
			}
		}
		handler.post(new Runnable() {
			public void run() {
				listener.onGetSuggestionResult(list.isEmpty() ? null : new MKSuggestionResult(list), error(list));
			}
		});
		return 0;
	}

	public int poiSearchInCity(String city, String key) {
		postPoi(find(key, city));
		return 0;
	}

	/**
	 * center为null（没有定位）时不限距离；结果由近及远
	 */
	public int poiSearchNearBy(String key, final GeoPoint center, int radius) {
		ArrayList<MKPoiInfo> list = find(key, null);
		if (center != null) {
			for (int i = list.size() - 1; i >= 0; i--) {
				if (distance(center, list.get(i).pt) > radius) {
					list.remove(i);
				}
			}
			Collections.sort(list, new Comparator<MKPoiInfo>() {
				public int compare(MKPoiInfo a, MKPoiInfo b) {
					return Double.compare(distance(center, a.pt), distance(center, b.pt));
				}
			});
		}
		postPoi(list);
		return 0;
	}

	public int drivingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		MKDrivingRouteResult result = null;
		if (start != null && end != null && start.pt != null && end.pt != null
				&& (start.pt.getLatitudeE6() != end.pt.getLatitudeE6() || start.pt.getLongitudeE6() != end.pt.getLongitudeE6())) {
			// Example: a start of (31.000000, 121.000000) and an end of (31.010000, 121.010000),
			// both in degrees, put the corner at (31.0, 121.01). That gives east ≈ 0.01·111320·cos
			// 31° ≈ 954 m, north ≈ 0.01·110540 ≈ 1105 m, and a distance of 2059 m. This is a
			// straight L shape, not a road route as the SDK gives.
			GeoPoint corner = new GeoPoint(start.pt.getLatitudeE6(), end.pt.getLongitudeE6());
			int east = (int) distance(start.pt, corner);
			int north = (int) distance(corner, end.pt);
			ArrayList<MKStep> steps = new ArrayList<MKStep>();
			steps.add(new MKStep(String.format("从起点向%s行驶%d米",
					end.pt.getLongitudeE6() >= start.pt.getLongitudeE6() ? "东" : "西", east), start.pt));
			steps.add(new MKStep(String.format("转向%s行驶%d米",
					end.pt.getLatitudeE6() >= start.pt.getLatitudeE6() ? "北" : "南", north), corner));
			steps.add(new MKStep("到达终点", end.pt));
			result = new MKDrivingRouteResult(new MKRoutePlan(new MKRoute(east + north, steps)));
		}
		final MKDrivingRouteResult route = result;
		handler.post(new Runnable() {
			public void run() {
				listener.onGetDrivingRouteResult(route, route == null ? 1 : 0);
			}
		});
		return 0;
	}

	private void postPoi(final ArrayList<MKPoiInfo> list) {
		handler.post(new Runnable() {
			public void run() {
				listener.onGetPoiResult(list.isEmpty() ? null : new MKPoiResult(list), 0, error(list));
			}
		});
	}

	// 0 有结果，1 没有结果
	private static int error(ArrayList<?> list) {
		return list.isEmpty() ? 1 : 0;
	}

	/**
	 * 匹配关键字的地点；city不为null时只在该城市中找
	 */
	private static ArrayList<MKPoiInfo> find(String key, String city) {
		ArrayList<MKPoiInfo> list = new ArrayList<MKPoiInfo>();
		// Each search rereads the local file instead of querying the SDK's online service. A null
		// or blank key yields no usable word, so `match` starts false and nothing is found.
		String[] words = key == null ? new String[0] : key.trim().split("\\s+");
		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(new FileInputStream(PLACES), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] fields = line.split("\t");
				if (line.startsWith("#") || fields.length < 5
						|| (city != null && !fields[0].contains(city))) {
					continue;
				}
				boolean match = words.length > 0 && words[0].length() > 0;
				for (String word : words) {
					match &= (fields[0] + fields[1] + fields[2]).contains(word);
				}
				if (match) {
					MKPoiInfo poi = new MKPoiInfo();
					poi.city = fields[0];
					poi.name = fields[1];
					poi.address = fields[2];
					poi.pt = new GeoPoint((int) (Double.parseDouble(fields[3]) * 1E6),
							(int) (Double.parseDouble(fields[4]) * 1E6));
					list.add(poi);
				}
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 两点间的近似距离（米）
	 */
	private static double distance(GeoPoint a, GeoPoint b) {
		double lat = Math.toRadians((a.getLatitudeE6() + b.getLatitudeE6()) / 2E6);
		double dx = (b.getLongitudeE6() - a.getLongitudeE6()) / 1E6 * 111320 * Math.cos(lat);
		double dy = (b.getLatitudeE6() - a.getLatitudeE6()) / 1E6 * 110540;
		return Math.sqrt(dx * dx + dy * dy);
	}
}
