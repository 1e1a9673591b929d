package com.unicom.xfgc;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Constants {
	
	public static List<String> urlList = new ArrayList<String>();
	public static String kugouJs = "";
	public static String letvJs = "";
	public static String qqmusicJs="";
	public static final String serviceUrl = "http://203.0.113.10";
	public static final String serviceUrlNoPort = "http://203.0.113.10";
	
	public static final String audioApiUrl = serviceUrlNoPort+ "/waxy/AudioPlay";
	public static final String videoApiUrl = serviceUrlNoPort+ "/waxy/VideoParse";
	
	public static final String videoListUrl = serviceUrlNoPort+"/waxy/shipin.html";
	public static final String noLoadUrl = serviceUrlNoPort+"/xfgc/servlet/NoLoadUrl";
	
	// Adds the default hosts, then any extra hosts given as a comma-separated list
	public static void addUrlList(String urls){
		urlList.add("tudou.com");
		urlList.add("hunantv.com");
		urlList.add("tv.sohu.com");
		urlList.add("youku.com");
		urlList.add("m.baidu.com");
		// Null or empty input adds only the defaults
		if(urls != null && urls.length()>0){
			// Each entry is trimmed; empty entries are skipped below
			String[] arr = urls.split(",");
			for(int i=0;i<arr.length;i++){
				urlList.add(arr[i].trim());
			}
		}
		// A host the list holds already is kept once, in its first place
		Set<String> hosts = new LinkedHashSet<String>(urlList);
		hosts.remove("");
		urlList.clear();
		urlList.addAll(hosts);
	}
}
