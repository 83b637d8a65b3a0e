/*
 * Maps statistic codes to their FDS names and back through one private shared instance built when
 * the class loads; the static getters delegate to that instance's lookups.
 */
package eltabex.io.fds.v6.common;

public class StatisticMap extends IntStringMap {
	
	private static final StatisticMap s_instance = new StatisticMap();
	
	/**
	 * Each code is a distinct power of two, from 65536 up to 1073741824.
	 */
	public StatisticMap() {
		add(65536, "MIN");
		add(131072, "MAX");
		add(262144, "MEAN");
		add(524288, "VOLUME MEAN");
		add(1048576, "MASS MEAN");
		add(2097152, "VOLUME INTEGRAL");
		add(67108864, "MASS INTEGRAL");
		add(4194304, "AREA INTEGRAL");
		add(8388608, "SURFACE INTEGRAL");
		add(16777216, "TIME INTEGRAL");
		add(33554432, "STEADY STATE");
		add(134217728, "RMS");
		add(1073741824, "LINE RMS");
		add(268435456, "COV");
		add(536870912, "CORRCOEF");
	}
	
	/**
	 * Lookups use only s_instance, and it is private, so only the entries added in the constructor
	 * apply.
	 */
	public static String getFDSVal(int val) {
		return s_instance.getFDSValp(val);
	}
	
	public static Integer getPyroVal(String val) {
		return s_instance.getPyroValp(val);
	}
	
}
