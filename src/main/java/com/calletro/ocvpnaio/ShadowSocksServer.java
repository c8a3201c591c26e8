/*
 * Models one proxy server entry: its location, its group, its measured ping, speed, reach rate and
 * score, and maps of benchmark stats and streaming unlock info. The update methods write a
 * measurement into a TextView only when the value is above -1. The nested comparators sort server
 * lists by one of these fields.
 */
package com.calletro.ocvpnaio;

import android.widget.TextView;

import java.util.Comparator;
import java.util.HashMap;

public class ShadowSocksServer {
	/**
	 * The values that serverGroup holds; GroupComparator orders servers by these numbers.
	 */
	static final public int SERVER_GROUP_FREE = 0;
	static final public int SERVER_GROUP_VIP = 1;
	static final public int SERVER_GROUP_VIP_SPECIAL = 2;
	String address;
	String country;
	String city;
	String hostName;
	String groupId;
	int serverGroup;
	public double bandwidthMulti;
	boolean on = false;
	public boolean alive = true;
	public boolean benchingSsng;
	public boolean benchingAiong;
    int ping;
    int speed;
    int nodeScore;
	float reachRatePercentage;
	String displayName;
	public HashMap<String, ServerStat> benchStats = new HashMap<>();
	public HashMap<String, StreamPlatformUnlockInfo> streamUnlockInfos = new HashMap<>();

	public static class ServerStat {
		public long ping;
		public String downloadSpeedR;
		public double downloadSpeedBps;
	}

	/**
	 * Matches the country after trimming and lowercasing, so " CN " counts. A null country gives
	 * false.
	 */
	public boolean isCn() {
		String country = this.country;
		return null != country && country.toLowerCase().trim().equals("cn");
	}

	@Override
	public String toString() {
		return "ShadowSocksServer [address=" + address + ", country=" + country + ", city=" + city + ", hostName="
				+ hostName + ", groupId=" + groupId + "]";
	}
	
	/**
	 * A negative ping leaves the view's existing text unchanged; 0 still shows "0 ms".
	 */
	public void updatePingDisplay(TextView tv) {
		if (ping > -1) {
			tv.setText(String.valueOf(ping) + " ms");
		}
	}

	public void updateSpeedDisplay(TextView tv) {
		if (speed > -1) {
			tv.setText(String.valueOf(speed) + " KB/s");
		}
	}

	public void updateStableDisplay(TextView tv) {
		if (reachRatePercentage > -1) {
			// %.1f rounds to one decimal using the default locale, so 87.25 becomes 87.3 and the
			// decimal separator may be a comma.
			tv.setText(String.format("%.1f", reachRatePercentage) + " %");
		}
	}

	// 按照国家排序
	public static class CountryComparator implements java.util.Comparator<ShadowSocksServer> {
		boolean revert;

		public CountryComparator(boolean revert) {
			this.revert = revert;
		}

		@Override
		public int compare(ShadowSocksServer o1, ShadowSocksServer o2) {
			return (revert ? 1 : -1) * o2.country.compareToIgnoreCase(o1.country);
		}
	}

	// 按照可达率降序排序
	public static class ReachComparator implements java.util.Comparator<ShadowSocksServer> {
		/**
		 * Higher reach rate comes first, and equal rates fall back to lower ping. For example, two
		 * servers at 95.0 with pings 80 and 40 put the 40 ms server first.
		 */
		@Override
		public int compare(ShadowSocksServer o1, ShadowSocksServer o2) {
			int reachRateDef = Float.compare(o2.reachRatePercentage, o1.reachRatePercentage);
			if (reachRateDef != 0) {
				return reachRateDef;
			}
			return o1.ping - o2.ping;
		}
	}

	// 按照速度降序排序
	public static class SpeedComparator implements java.util.Comparator<ShadowSocksServer> {
		@Override
		public int compare(ShadowSocksServer o1, ShadowSocksServer o2) {
			return o2.speed - o1.speed;
		}
	}

	// 按照评分降序排序
	public static class NodeScoreComparator implements java.util.Comparator<ShadowSocksServer> {
		@Override
		public int compare(ShadowSocksServer o1, ShadowSocksServer o2) {
			return o2.nodeScore - o1.nodeScore;
		}
	}
	
	// 按照延迟升序排序
		public static class PingComparator implements java.util.Comparator<ShadowSocksServer> {
			@Override
			public int compare(ShadowSocksServer o1, ShadowSocksServer o2) {
				return o1.ping - o2.ping;
			}
		}
	
	// 按照服务器类别排序
	public static class GroupComparator implements java.util.Comparator<ShadowSocksServer> {
		boolean revert;

		public GroupComparator(boolean revert) {
			this.revert = revert;
		}

		@Override
		public int compare(ShadowSocksServer o1, ShadowSocksServer o2) {
			return (revert ? 1 : -1) * (o2.serverGroup - o1.serverGroup);
		}
	}

	static public class StreamPlatformUnlockInfo {
		public String name;
		public String region;
		public String unlockType;
	}
}
