/*
 * Stand-in for Umeng's game analytics agent (com.umeng.analytics.game), which no registry serves.
 * Only the members that UmengBase calls. What MobclickAgent offers is handed on to it; the game
 * calls (levels, pay, buy, use, bonus) are recorded as MobclickAgent events.
 */
package com.umeng.analytics.game;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * Each game call flattens its arguments into alternating key and value strings, which record pairs
 * into a map and passes to MobclickAgent.onEvent with the application context saved by init, so
 * calls made before init pass a null context.
 */
public class UMGameAgent {

	private static Context sContext;

	public static void init(Context context) {
		sContext = context.getApplicationContext();
	}

	public static void setDebugMode(boolean debug) {
		MobclickAgent.setDebugMode(debug);
	}

	public static void setTraceSleepTime(boolean isDefault) {
	}

	public static void onResume(Context context) {
		MobclickAgent.onResume(context);
	}

	public static void onPause(Context context) {
		MobclickAgent.onPause(context);
	}

	public static void onKillProcess(Context context) {
		MobclickAgent.onKillProcess(context);
	}

	public static void onProfileSignIn(String id) {
		MobclickAgent.onProfileSignIn(id);
	}

	public static void onProfileSignIn(String provider, String id) {
		MobclickAgent.onProfileSignIn(provider, id);
	}

	public static void onProfileSignOff() {
		MobclickAgent.onProfileSignOff();
	}

	public static void setPlayerLevel(int level) {
		record("player_level", "level", String.valueOf(level));
	}

	public static void startLevel(String level) {
		record("level_start", "level", level);
	}

	public static void failLevel(String level) {
		record("level_fail", "level", level);
	}

	public static void finishLevel(String level) {
		record("level_finish", "level", level);
	}

	public static void buy(String item, int number, double price) {
		record("buy", "item", item, "number", String.valueOf(number), "price", String.valueOf(price));
	}

	public static void use(String item, int number, double price) {
		record("use", "item", item, "number", String.valueOf(number), "price", String.valueOf(price));
	}

	public static void bonus(String item, int number, double price, int trigger) {
		record("bonus", "item", item, "number", String.valueOf(number), "price", String.valueOf(price),
				"trigger", String.valueOf(trigger));
	}

	public static void bonus(double coin, int trigger) {
		record("bonus", "coin", String.valueOf(coin), "trigger", String.valueOf(trigger));
	}

	public static void pay(double money, String item, int number, double price, int source) {
		record("pay", "money", String.valueOf(money), "item", item, "number", String.valueOf(number),
				"price", String.valueOf(price), "source", String.valueOf(source));
	}

	public static void pay(double money, double coin, int source) {
		record("pay", "money", String.valueOf(money), "coin", String.valueOf(coin), "source",
				String.valueOf(source));
	}

	private static void record(String event, String... keyValues) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			map.put(keyValues[i], keyValues[i + 1]);
		}
		MobclickAgent.onEvent(sContext, event, map);
	}
}
