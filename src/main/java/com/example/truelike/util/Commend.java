package com.example.truelike.util;

import com.example.truelike.vo.GraphicItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the settings screens choose from, and the local files chosen for deletion. init builds
 * new lists on every call; an item's id is the value the camera takes, its name what is shown.
 */
public class Commend {
	public static List<GraphicItem> photoResolutiondataList = new ArrayList<GraphicItem>();
	public static List<GraphicItem> recordResolutiondatalist = new ArrayList<GraphicItem>();
	public static List<GraphicItem> cycleRecord = new ArrayList<GraphicItem>();
	public static List<GraphicItem> cycleRecord_cn = new ArrayList<GraphicItem>();
	public static List<GraphicItem> cycleRecord_tw = new ArrayList<GraphicItem>();
	public static List<GraphicItem> Language = new ArrayList<GraphicItem>();
	public static List<GraphicItem> Language_cn = new ArrayList<GraphicItem>();
	public static List<GraphicItem> Language_tw = new ArrayList<GraphicItem>();

	/** Absolute paths of the local files selected in the local file tabs. */
	public static ArrayList<String> deleteFileList = new ArrayList<String>();
	/** Set when a local image was deleted, so the image tab lists its folder again. */
	public static boolean fresh_Local_Image = false;

	public static void init() {
		photoResolutiondataList = items(new String[] { "12M", "8M", "5M", "3M" }, new String[] { "12M", "8M", "5M", "3M" });
		recordResolutiondatalist = items(new String[] { "1080P", "720P", "WVGA" }, new String[] { "1080P", "720P", "WVGA" });
		String[] cycle = { "1MIN", "3MIN", "5MIN" };
		cycleRecord = items(cycle, new String[] { "1 minute", "3 minutes", "5 minutes" });
		cycleRecord_cn = items(cycle, new String[] { "1分钟", "3分钟", "5分钟" });
		cycleRecord_tw = items(cycle, new String[] { "1分鐘", "3分鐘", "5分鐘" });
		String[] language = { "SC", "TC", "EN" };
		Language = items(language, new String[] { "Simplified Chinese", "Traditional Chinese", "English" });
		Language_cn = items(language, new String[] { "简体中文", "繁体中文", "英文" });
		Language_tw = items(language, new String[] { "簡體中文", "繁體中文", "英文" });
	}

	private static List<GraphicItem> items(String[] ids, String[] names) {
		List<GraphicItem> list = new ArrayList<GraphicItem>();
		for (int i = 0; i < ids.length; i++) {
			list.add(new GraphicItem(ids[i], names[i], false));
		}
		return list;
	}
}
