/*
 * Holds one programme's fields and its list of hosts. refreshEmceeList reads the cached programme
 * JSON from the "program_list" preferences under key "list_zb". It takes every streamList entry
 * whose id matches this programme and rebuilds list from their emcee arrays, URL-decoding name and
 * summary. It gets preferences through the static MmsPlayerActivity.INSTANCE, so that field must
 * be set before the call, since that lookup sits outside the try.
 */
package com.fm1039.assistant.zb;

import android.content.Context;

import com.bramelia.MmsPlayerActivity;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 节目：名称、播放地址、起止时间、介绍及其主持人
 */
public final class Program {

	private String id, programName, url, starttime, endtime, jieshao;

	private List<Emcee> list = new ArrayList<Emcee>();

	public Program(String id, String programName, String url, String starttime,
			String endtime, String jieshao) {
		this.id = id;
		this.programName = programName;
		this.url = url;
		this.starttime = starttime;
		this.endtime = endtime;
		this.jieshao = jieshao;
	}

	public String getProgramName() {
		return programName;
	}

	public String getUrl() {
		return url;
	}

	public String getStarttime() {
		return starttime;
	}

	public String getEndtime() {
		return endtime;
	}

	/**
	 * 开始时间（"HH:mm"）距零点的分钟数
	 */
	public int getStartTimeMinutes() {
		String[] time = starttime.trim().split(":");
		// The time is trimmed and split on ":"; for example, " 07:30 " gives 7 * 60 + 30 = 450.
		// Text without a colon or with non-numeric parts throws.
		return Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]);
	}

	public List<Emcee> getList() {
		return list;
	}

	/**
	 * 从缓存的节目单（TaskLoadProgram保存）中读出本节目的主持人
	 */
	public void refreshEmceeList() {
		// The list is cleared first, so a parse error leaves only the hosts added before the
		// exception.
		list.clear();
		String program = MmsPlayerActivity.INSTANCE.getSharedPreferences("program_list",
				Context.MODE_PRIVATE).getString("list_zb", "");
		try {
			JSONArray programs = new JSONObject(program).getJSONArray("streamList");
			for (int i = 0; i < programs.length(); i++) {
				JSONObject item = programs.getJSONObject(i);
				// isNull skips entries whose emcee value is absent or JSON null. Several entries
				// with the same id all add their hosts.
				if (item.getString("id").equals(id) && !item.isNull("emcee")) {
					JSONArray emcees = item.getJSONArray("emcee");
					for (int j = 0; j < emcees.length(); j++) {
						JSONObject emcee = emcees.getJSONObject(j);
						// The icon is kept as given. URLDecoder turns "+" into a space and "%XX"
						// sequences into UTF-8 characters.
						list.add(new Emcee(URLDecoder.decode(emcee.getString("name"), "UTF-8"),
								emcee.getString("icon"),
								URLDecoder.decode(emcee.getString("summary"), "UTF-8")));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
