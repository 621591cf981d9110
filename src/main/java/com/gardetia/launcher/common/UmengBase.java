/*
 * Passes analytics calls from the game to the SDK's MobclickAgent and UMGameAgent. It turns string
 * arguments into numbers, checks their ranges, and quietly drops any call that fails a check. A
 * single lazily created instance holds the Application that event calls report against.
 * prepareWork must run first: it sets that Application, starts both agents and registers the inner
 * receiver, and unPrepareWork undoes all of this. Other components can reach the same methods by
 * broadcasting the method name plus one dash-joined argument string, which onReceive splits and
 * dispatches.
 */
package com.gardetia.launcher.common;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;

import java.util.HashMap;

public class UmengBase {
	
	public static final String TAG = "UmengBase";
	/**
	 * Null until prepareWork casts its context into it; the event methods hand it to
	 * MobclickAgent, so they depend on prepareWork having run first.
	 */
	public Application app = null;

	private static UmengBase m_UmengBase = null;
	/**
	 * Creates the instance on the first call and returns that same object afterwards; the private
	 * constructor keeps other code from making more.
	 */
	public static UmengBase getInstance(){
		if(m_UmengBase==null){
			m_UmengBase = new UmengBase();
        }
		return m_UmengBase;
	}
	private UmengBase(){
	}
	
	//=======umeng profile begin ============
	public static void ProfileSignInThirdParty(String Provider, String ID){
		// Provider must be non-null and non-empty, because charAt(0) is read before the length
		// test. A provider such as "_guest", or one of 32 or more characters, is ignored without
		// logging.
		if(ID != null && Provider.charAt(0) != '_' && Provider.length() < 32){
			UMGameAgent.onProfileSignIn(Provider, ID);
			Log.e("UMeng ProfileSignInThirdParty", " ==== Provider = "+ Provider + ",ID = "+ ID);
		}
	}
	
	/**
	 * The ID is the only thing checked; the method always returns an empty string.
	 */
	public String ProfileSignIn(String ID){
		if(ID != null){
			UMGameAgent.onProfileSignIn(ID);
			Log.e("UMeng umGmAgntOnProfileSignIn", " ==== ID = "+ ID);
		}
		return "";
	}
	
	public void ProfileSignOff(){
		UMGameAgent.onProfileSignOff();
		Log.e("UMeng umGmAgntOnProfileSignOff", "");
	}
	
	public static void setPlayerLevel(String level){
		// A non-numeric level throws NumberFormatException out of this method. Only 1 to 1000
		// inclusive is reported, so "0" or "1001" is dropped silently.
		int ilevel = Integer.parseInt(level);
		if(ilevel >= 1 && ilevel <= 1000){
			UMGameAgent.setPlayerLevel(ilevel);
			Log.e("UMeng setPlayerLevel", " ==== level = "+ level);
		}
	}
	
	//=======umeng profile end ============
	
	
	//=======umeng level begin ============
	public void SetUMengStartLevel(String level){
		// A null level name is skipped without a log line; the fail and finish methods below use
		// the same guard.
		if(level != null){
			UMGameAgent.startLevel(level);
			Log.e("UMeng SetUMengStartLevel"," ==== start level  : " + level);
		}
	}
	
	public void SetUMengFailLevel(String level){
		if(level != null){
			UMGameAgent.failLevel(level);
			Log.e("UMeng SetUMengFailLevel", " ==== fail level  : "+ level);
		}
	}
	
	public void SetUMengFinishLevel(String level){
		if(level != null){
			UMGameAgent.finishLevel(level);
			Log.e("UMeng SetUMengFinishLevel"," ==== finish level  : " + level);
		}
	}

	//=======umeng level end ============
	
	//=======umeng pay begin ============
	public void SetCostVirtualCurrency(String item, String number, String price){
		// Both strings are parsed before item is checked, so malformed text throws even when item
		// is null. A negative count or price is dropped rather than reported.
		int inumber = Integer.parseInt(number);
		double dprice = Double.parseDouble(price);
		
		if(item != null && inumber >= 0 && dprice >= 0){
			UMGameAgent.buy(item, inumber, dprice);
			Log.e("UMeng SetPayVirtualCurrency"," ==== item = "+ item + ",number = "+ number + ",price = "+ price);
		}
	}
	
	public static void SetUseItem(String item, String number, String price){
		int inumber = Integer.parseInt(number);
		double dprice = Double.parseDouble(price);
		
		
		if(item != null && inumber >= 0 && dprice >= 0){
			// Same parsing and non-negative rules as SetCostVirtualCurrency, but the call is
			// recorded as a use instead of a purchase.
			UMGameAgent.use(item, inumber, dprice);
			Log.e("UMeng SetUseItem", " ==== item = "+ item + ",number = "+ number + ",price = "+ price);
		}
	}
	
	public void SetBonusItem(String item, String num, String price, String trigger){
		int inum = Integer.parseInt(num);
		double dprice = Double.parseDouble(price);
		int itrigger = Integer.parseInt(trigger);
		
		// The trigger must be 1 to 10 inclusive. For example, the broadcast value "gem-3-1.5-11"
		// parses trigger 11 and nothing is sent.
		if(item != null && inum >= 0 && dprice >= 0  && itrigger >= 1 && itrigger <= 10){
			UMGameAgent.bonus(item, inum, dprice, itrigger);
			Log.e("UMeng SetBonusItem"," ==== item = "+ item + ",num = "+ num + ",price = "+ price + ",trigger = "+ trigger);
		}
	}
	
	public void SetBonusVirtualCurrency(String coin, String trigger){
		int itrigger = Integer.parseInt(trigger);
		// The coin amount is parsed as a double, so "12.5" is accepted; parseDouble throws on null
		// or non-numeric text.
		double dcoin = Double.parseDouble(coin);
		
		if(dcoin >= 0 && itrigger >= 1 && itrigger <= 10){
			UMGameAgent.bonus(dcoin, itrigger);
			Log.e("UMeng SetBonusVirtualCurrency"," ==== coin3 = "+ dcoin + ",trigger = "+itrigger);
		}
	}
	
	public void SetPayItem(String money, String item, String number, String price, String payChannel){
		double dmoney = Double.parseDouble(money);
		int inumber = Integer.parseInt(number);
		double dprice = Double.parseDouble(price);
		int ipayChannel = Integer.parseInt(payChannel);
		
		// The channel must be 1 to 99 inclusive, and money, count and price must all be
		// non-negative, or the payment is not reported.
		if(dmoney >= 0 && item != null && inumber >= 0 && dprice >= 0 && ipayChannel >= 1 && ipayChannel <= 99){
			UMGameAgent.pay(dmoney, item, inumber, dprice, ipayChannel);
			Log.e("UMeng SetPayItem"," ==== money = "+ money + ",item = "+ item + ",number = "+ number + ",price = "+ price + ",payChannel = "+ payChannel);
		}
	}
	
	public void SetPayVirtualCurrency(String money, String coin, String payChannel){
		double dmoney = Double.parseDouble(money);
		double dcoin = Double.parseDouble(coin);
		int ipayChannel = Integer.parseInt(payChannel);
		
		if(dmoney >= 0 && dcoin >= 0 && ipayChannel >= 1 && ipayChannel <= 99){
			// Unlike SetPayItem, there is no item here; the coin amount stands in for the
			// purchased goods.
			UMGameAgent.pay(dmoney, dcoin, ipayChannel);
			Log.e("UMeng SetPayVirtualCurrency"," ==== money = "+ money + ",coin = "+ coin + ",payChannel = "+ payChannel);
		}
	}
	
	//=======umeng pay end ============
	
	
	//======umens Event Start==============
	public String SetUMengKVEvent(String event,String value){
		
		System.out.println("UMeng1");
		Log.e("UMeng event"," ==== OnEvent Key-Value: " + event +" : "+value);
		if(event != null && value != null){
			try{
                System.out.println("UMeng1-1");
				// value holds alternating keys and values joined by '-'. For example,
				// "map-1-mode-pvp" becomes {map=1, mode=pvp}. An odd number of pieces sends
				// nothing, and because split drops trailing empty strings, "a-b-" still yields two
				// pieces.
				String[] list = value.split("-");
                System.out.println("UMeng1-2");
				if(list.length%2 == 0){
        			System.out.println("UMeng1-3");
					HashMap<String,String> map = new HashMap<String,String>();
					for(int i= 0; i < list.length/2; i++){
						// When a key appears twice, the later pair overwrites the earlier one in
						// the map.
						map.put(list[2*i],list[2*i+1]);
					}
		    		System.out.println("UMeng1:"+map.toString());
        			System.out.println("UMeng1-4");
					MobclickAgent.onEvent(app, event, map);
					System.out.println("UMeng1-5");
					Log.e("UMeng event"," ==== OnEvent Key-Value: " + event +" : "+ map.toString());
				}
			}catch(Exception e){
				// Any exception here is printed and swallowed, so the caller always gets an empty
				// string back.
				e.printStackTrace();
			}
		}
		return "";
	}
	
	public String SetUMengEventDuration(String event, String value, String Tag){
		return "";
	}
	
	public String SetUMengEvent(String event, String value){
		System.out.println("UMeng0");
		// A null or empty value sends the bare event; any other value is attached as the event's
		// label.
		if(value != null && !value.isEmpty()){
			System.out.println("UMeng0_3"+value);
			MobclickAgent.onEvent(app, event, value);
			Log.e("UMengevent"," ==== OnEvent("+event+","+value+") ==== ");
			System.out.println("UMeng0_3"+value);
		}else{
			System.out.println("UMeng0_1:");
			MobclickAgent.onEvent(app, event);
			Log.e("UMengevent", " ==== OnEvent("+event+") ====");
			System.out.println("UMeng0_2");
		}
		return "";
	}

	public String SetUMengLoginEventValue(String event,String value){

		Log.e("SetUMengLoginEventValue", "Loader" + event);
		if(event != null && value != null){
			try{
				// The count sent with the event is the number of seconds truncated to an int and
				// raised to at least 1. For example, "3.7" gives 3 and "0.4" gives 0, then 1. A
				// non-numeric value throws and is caught below.
				int login_time = (int) Float.parseFloat(value);
				if(login_time <= 0){
					login_time = 1;
				}
				// The float is parsed again so bucketing can use the fraction: 1.9 falls in the
				// under-2 bucket, although the count sent is 1. A negative time matches no bucket,
				// leaving the map empty.
				float flogin_time = Float.parseFloat(value);
				HashMap<String,String> map_value = new HashMap<String,String>(); 
				if(flogin_time < 2 && flogin_time >= 0){
					map_value.put("type", "login小于2秒");
				}else if(flogin_time < 5 && flogin_time >= 2){
					map_value.put("type", "Login2-5秒");
				}else if(flogin_time < 10 && flogin_time >= 5){
					map_value.put("type", "Login5-10秒");
				}else if(flogin_time < 30 && flogin_time >= 10){
					map_value.put("type", "Login10-30秒");
				}else if(flogin_time >= 30){
					map_value.put("type", "Login大于30秒");
				}
	    		System.out.println("UMeng:map_value:"+map_value.toString());
				MobclickAgent.onEventValue(app, event, map_value, login_time);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return "";
	}

	//======umens Event End================
	
	
	//======UMens 分析管家 Start=================
	
	public void prepareWork(Context context){
		Log.e("", "UMeng OnResume");
		// The context must be an Application, or the cast throws. The agents are initialised
		// before their resume calls, and the receiver is registered last, so broadcasts are
		// handled only once app is set.
		app = (Application)context;

		umGameAgentUpdateOnlineConfig(app);
		umGameAgentInit(app);
		mobClickAgentOnResume(app);
		umGameAgentOnResume(app);
		
		m_UmDataReceiver.RegisterListener();  // 注册 boradcast
	}

	public void unPrepareWork(){
		Log.e("", "UMeng OnPause");
		// Does nothing if prepareWork never set app. Otherwise it pauses both agents, then sends
		// their kill-process calls, then unregisters the receiver.
		if(app != null){
			umGameAgentOnPause(app);
			mobClickAgentOnPause(app);
			umGameAgentOnKillProcess(app);
			mobClickAgentOnKillProcess(app);
			m_UmDataReceiver.UnRegisterListener();
			
		}
	}

	public void mobClickAgentSetDebugMode(boolean bNeedDebugInfo){
		MobclickAgent.setDebugMode(bNeedDebugInfo);
	}

	public void mobClickAgentOnResume(Context context){
		MobclickAgent.onResume(context);
		
	}

	public void mobClickAgentOnPause(Context context){
		MobclickAgent.onPause(context);
	}

	public void mobClickAgentOnKillProcess(Context context){
		MobclickAgent.onKillProcess(context);
		
	}

	public void umGameAgentInit(Context context){
		UMGameAgent.init(context);
	}

	public void umGameAgentUpdateOnlineConfig(Context context){
		Log.e("UMeng UpdateOnlineConfig","");
	}

	public void umGameAgentSetDebugMode(boolean bNeedDebugInfo){
		UMGameAgent.setDebugMode(bNeedDebugInfo);
	} 

	public void umGameAgentOnPause(Context context){
		UMGameAgent.onPause(context);
	}
	public void umGameAgentOnResume(Context context){
		UMGameAgent.onResume(context);
	}

	public void umGameAgentGetConfigParams(Context context, String key){	
	}

	public void umGameAgentOnKillProcess(Context context){
		UMGameAgent.onKillProcess(context);
	}
	
	public void setOnlineConfigureListener(){
		Log.d("UMeng setOnlineConfigureListener", "");
		
	}
	
	public void SetTraceSleepTime(String isDefault){
		Log.e("UMeng SetTraceSleepTime"," ==== isDefault  : "+ isDefault);
		// Only "true", in any letter case, parses as true; null or any other text gives false.
		boolean bIsDefault = Boolean.parseBoolean(isDefault);
		UMGameAgent.setTraceSleepTime(bIsDefault);
	}

	
	//======UMens 分析管家 End=================
	

	
	//======UMEng 自信义传输广播 begin ==========
	
	public static final String UMENG_BROADCAST_MESSAGE = "com.gardetia.launcher.common.Umeng_Broadcast_Message";
	
	public static final String UMENG_EVENT_VALUE = "Umeng_Event_Value";
	
	public static final String UMENG_FUNC_NAME = "Umeng_Func_Name";
	
	public static final String UMNEG_EVENT = "Umeng_Event"; 
	
	/**
	 * Both fields are created along with the singleton, so the receiver object already exists
	 * before prepareWork calls RegisterListener on it.
	 */
	public IntentFilter m_IntentFilter = new IntentFilter();
	public UmAnalyticsDataReceiver m_UmDataReceiver = new UmAnalyticsDataReceiver();
	
	//广播接收器，用来接收消息
	class UmAnalyticsDataReceiver extends BroadcastReceiver{
		
		//注册接收器
		public void RegisterListener(){
			
			// These null checks only recreate the outer fields; registration below still uses this
			// receiver instance and the current filter.
			if (m_UmDataReceiver == null) {
				m_UmDataReceiver = new UmAnalyticsDataReceiver();
			}
			Log.e("UmengBase", "m_UmDataReceiver register");
			if (m_IntentFilter == null) {
				m_IntentFilter = new IntentFilter();
			}
			m_IntentFilter.addAction(UMENG_BROADCAST_MESSAGE);
			// Because a broadcast permission is passed, Android delivers only broadcasts whose
			// sender holds MainCommon.BROADCAST_PERMISSION.
			app.registerReceiver(this, m_IntentFilter, MainCommon.BROADCAST_PERMISSION, null);
			
		}
		
		//注销接收器
		public void UnRegisterListener(){
			
			Log.e("UmengBase", "m_UmDataReceiver unregister");
			// Unregistering a receiver that is not registered throws IllegalArgumentException;
			// catching it lets unPrepareWork run twice, or after ProfileExitLobby, without
			// crashing.
			try{
				app.unregisterReceiver(this);
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
		
		//接收到广播
		@Override
		public void onReceive(Context context, Intent intent) {

			// Extras are read under fixed keys, and funcName is matched ignoring case, so
			// "setumengevent" dispatches the same as "SetUMengEvent".
			Bundle bundle = intent.getExtras();
			String event = bundle.getString(UMNEG_EVENT);
			String value = bundle.getString(UMENG_EVENT_VALUE);
			String funcName = bundle.getString(UMENG_FUNC_NAME);
			Log.e("UmengBase", "Event:"+ event + "value:"+ value + "funcName:"+ funcName);
			if(funcName != null){
				if(funcName.compareToIgnoreCase("SetUMengLoginEventValue") == 0){
					SetUMengLoginEventValue(event, value);
				}
				else if(funcName.compareToIgnoreCase("SetUMengEvent") == 0){
					SetUMengEvent(event, value);
				}
				else if(funcName.compareToIgnoreCase("SetUMengEventDuration") == 0){
					// value is expected as "value-tag", and both pieces must be present.
					String[] strSplit = value.split("-");
					SetUMengEventDuration(event, strSplit[0], strSplit[1]);
				}
				else if(funcName.compareToIgnoreCase("SetUMengKVEvent") == 0){
					SetUMengKVEvent(event, value);
				}
				else if(funcName.compareToIgnoreCase("ProfileSignIn") == 0){
					ProfileSignIn(value);
				}
				else if(funcName.compareToIgnoreCase("ProfileSignOff") == 0){
					ProfileSignOff();
				}
				else if(funcName.compareToIgnoreCase("SetPayVirtualCurrency") == 0){
					// value is expected as "money-coin-channel", for example "6-60-1", and needs
					// at least three pieces.
					String[] strSplit = value.split("-");
					String money = strSplit[0];
					String coin = strSplit[1];
					String payChanel = strSplit[2];
					SetPayVirtualCurrency(money, coin, payChanel);
				}
				else if(funcName.compareToIgnoreCase("SetPayItem") == 0){
					// value is expected as "money-item-number-price-channel". An item name
					// containing '-' shifts every later field by one.
					String[] strSplit = value.split("-");
					String money = strSplit[0];
					String item = strSplit[1];
					String number = strSplit[2];
					String price = strSplit[3];
					String payChanel = strSplit[4];
					SetPayItem(money, item, number, price, payChanel);
				}
				else if(funcName.compareToIgnoreCase("SetBonusVirtualCurrency") == 0){
					// value is expected as "coin-trigger", for example "100-2".
					String[] strSplit = value.split("-");
					String coin = strSplit[0];
					String trigger = strSplit[1];
					SetBonusVirtualCurrency(coin, trigger);
				}
				else if(funcName.compareToIgnoreCase("SetBonusItem") == 0){
					// value is expected as "item-num-price-trigger", the same order SetBonusItem
					// takes.
					String[] strSplit = value.split("-");
					String item = strSplit[0];
					String num = strSplit[1];
					String price = strSplit[2];
					String trigger = strSplit[3];
					SetBonusItem(item, num, price, trigger);
				}
				else if(funcName.compareToIgnoreCase("SetCostVirtualCurrency") == 0){
					// value is expected as "item-num-price", the same order SetCostVirtualCurrency
					// takes.
					String[] strSplit = value.split("-");
					String item = strSplit[0];
					String num = strSplit[1];
					String price = strSplit[2];
					SetCostVirtualCurrency(item, num, price);
				}
				else if(funcName.compareToIgnoreCase("SetUMengStartLevel") == 0){
					SetUMengStartLevel(value);
				}
				else if(funcName.compareToIgnoreCase("SetUMengFailLevel") == 0){
					SetUMengFailLevel(value);
				}
				else if(funcName.compareToIgnoreCase("SetUMengFinishLevel") == 0){
					SetUMengFinishLevel(value);
				}else if(funcName.compareToIgnoreCase("ProfileStartLobby") == 0) {

					// Entering the lobby first records that loading started. It then reads
					// DownloadSpeed from the "config" preferences, defaulting to 0;
					// MODE_MULTI_PROCESS asks Android to pick up values that another process
					// wrote.
					setStartLoading(app, value);

					SharedPreferences share = app.getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
					int speed = share.getInt("DownloadSpeed", 0);
					Log.e("UmengBase", "UMengA1==DownloadSpeed = " + speed);
					// The download events are sent only when a positive speed was stored;
					// otherwise only the loading start is reported.
					if(speed > 0){
						setFinishedDownload(context, "");
						setQosDownloadSpeed(context, speed);
					}
				}else if(funcName.compareToIgnoreCase("ProfileExitLobby") == 0) {
					// Records the lobby level as finished, then tears everything down. After this
					// the receiver is unregistered, and further broadcasts are not handled until
					// prepareWork runs again.
					SetUMengFinishLevel(value);
					unPrepareWork();
				}else if(funcName.compareToIgnoreCase("setFinishLoading") == 0) {
					// Always passes "100", so this path always fires the finished-loading event.
					setFinishLoading(app, "100");
				}
			}
		}
	}
	
	public void setStartDownload(Context context, String value){
		System.out.println("UMengA1==StartDownload");
		// Unlike the event methods above, these helpers report against the context they are given
		// rather than app.
		MobclickAgent.onEvent(context, "A1_OnStart_Download", "Download");
		System.out.println("UMengA1==OnEvent(A1_OnStart_Download,Download)");
	}
	
	public void setFinishedDownload(Context context, String value){
		System.out.println("UMengA1==FinishedDownload");
		MobclickAgent.onEvent(context, "A1_OnFinished_Download", "Download");
		System.out.println("UMengA1==OnEvent(A1_OnFinished_Download,Download)");
	}
	
	public void setStartLoading(Context context, String ID){
		System.out.println("UMengA1==StartLoading");
		MobclickAgent.onEvent(context, "A1_OnStart_Loading", "Loading");
		System.out.println("UMengA1==OnEvent(A1_OnStart_Loading,Loading)");
	}
	
	public void setFinishLoading(Context context, String percent){
		System.out.println("UMengA1==FinishLoading");
		System.out.println("UMengA1==Finish Loading Percent : " + percent);
		// Only the text "100", ignoring case, counts as finished; "99" or null sends nothing.
		if(percent != null && percent.equalsIgnoreCase("100")){
			MobclickAgent.onEvent(context, "A1_OnFinished_Loading", "Loading");
			System.out.println("UMengA1==OnEvent(A1_OnFinished_Loading,Loading) ==== ");
		}
	}
	
	public void setQosDownloadSpeed(Context context,int speed){
		System.out.println("UMengA1==QosDownloadSpeed");
		System.out.println("UMengA1==QosDownload Speed : " + speed);
		int duration = speed;
		// The speed itself is the count sent with the event, raised to at least 1.
		if(duration <= 0){
			duration = 1;
		}
		HashMap<String,String> map_value = new HashMap<String,String>(); 
		// Buckets by threshold, checked from the highest down: 750 fails 2000 and 1000 but passes
		// 500, giving "500k - 1m" with a count of 750. Zero or a negative speed leaves the map
		// empty.
		if(speed >= 2000){
			map_value.put("DownloadSpeed", ">2m");
		}else if(speed >= 1000){
			map_value.put("DownloadSpeed", "1m - 2m");
		}else if(speed >= 500){
			map_value.put("DownloadSpeed", "500k - 1m");
		}else if(speed >= 200){
			map_value.put("DownloadSpeed", "200k - 500k");
		} else if(speed >= 100){
			map_value.put("DownloadSpeed", "100k - 200k");
		}else if(speed > 0){
			map_value.put("DownloadSpeed", "< 100k");
		}
		System.out.println("UMengA1==map_value:"+map_value.toString());
		MobclickAgent.onEventValue(context, "QoS_Download", map_value, duration);
	}
	
	public void setQosDownloadSpeed10(int speed){
		System.out.println("UMeng QosDownload10 Speed : " + speed);
		int duration = speed;
		if(duration <= 0){
			duration = 0;
		}
		HashMap<String,String> map_value = new HashMap<String,String>(); 
		if(speed >= 2000){
			map_value.put("DownloadSpeed", ">2m");
		}else if(speed >= 1000){
			map_value.put("DownloadSpeed", "1m - 2m");
		}else if(speed >= 500){
			map_value.put("DownloadSpeed", "500k - 1m");
		}else if(speed >= 200){
			map_value.put("DownloadSpeed", "200k - 500k");
		} else if(speed >= 100){
			map_value.put("DownloadSpeed", "100k - 200k");
		}else if(speed > 0){
			map_value.put("DownloadSpeed", "< 100k");
		}
		System.out.println("UMeng QosDownload10 map_value:"+map_value.toString());
		// Reports against app rather than a passed context, so prepareWork must have run.
		MobclickAgent.onEventValue(app, "QoS_Download_10Second", map_value, duration);
	}
	
	//======UMEng 自信义传输广播 end ==========
}
