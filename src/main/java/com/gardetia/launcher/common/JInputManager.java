/*
 * Carries controller input between parts of the app as Android broadcasts, and writes the device
 * plugin list to an XML config file. Key or sensor readings go into one reused JInputData, are
 * turned into a Bundle and are sent by JInputSender under the input action. JInputReceiver, once
 * StartServer has registered it, builds a fresh JInputData from each matching intent and passes it
 * to its InputListener. The raw-data sender and receiver do the same with any Bundle under a
 * second action. JInputConfigBuilder collects ID and MutexType pairs, then creates or rewrites
 * files/UserData/Lobby/DeviceConfig.xml to match them, and every part uses the Context given to
 * the constructor.
 */
package com.gardetia.launcher.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class JInputManager {
	/** Debug switch */
	private static boolean D = false;
	/** Log Tag */
	private static String TAG = "++Jinput_Manager++";

	/**
	 * Set only by the constructor; broadcasts, receiver registration and the config file's
	 * directory all depend on it.
	 */
	private Context mContext = null;

    /**
     * One input event: a key press carries m_KeyCode and m_KeyState with zeroed axes, and a sensor
     * reading carries m_Axis with both key fields at -1, so a reader can tell the kinds apart by
     * m_KeyCode.
     */
    public class JInputData {
        public int m_Index;
        public int m_DeviceType;
        public int m_PluginId;
        public int m_KeyCode; 
        public int m_KeyState;
        public float[] m_Axis;

        /**
         * Every field starts at -1 and every axis at 0, so an instance that was never filled can
         * be recognised by m_Index == -1.
         */
        public JInputData() {
        	m_Axis = new float[3];
    		m_Index = -1;
    		m_DeviceType = -1;
    		m_PluginId = -1;
    		m_KeyCode = -1; 
    		m_KeyState = -1;
    		m_Axis[0] = 0;
    		m_Axis[1] = 0;
    		m_Axis[2] = 0;
        }

        /**
         * Zeroes the axes as well, so a sensor reading left in the shared instance cannot leak
         * into a key event.
         */
        public void SetInputKeyData(int mindex, int DeviceType, int PluginId,
        		int KeyState, int KeyCode) {
    		m_Index = mindex;	
    		m_DeviceType = DeviceType;
    		m_PluginId = PluginId;
    		m_KeyState = KeyState;
    		m_KeyCode = KeyCode;
    		m_Axis[0] = 0;
    		m_Axis[1] = 0;
    		m_Axis[2] = 0;
    		if(D) Log.e(TAG, "GetJKeyData - index :" + m_Index + " m_DeviceType :" + 
    			m_DeviceType + " m_PluginId :" + m_PluginId + " m_KeyState :" + m_KeyState +
    			" m_KeyCode :" + m_KeyCode);
        }

        /**
         * Resets the key fields to -1 so a key event held earlier in the shared instance does not
         * travel with the sensor values.
         */
        public void SetInputSensorData(int mindex, int DeviceType, int PluginId,
        	float x, float y, float z) {
			m_Index = mindex;
    		m_DeviceType = DeviceType;
    		m_PluginId = PluginId;
    		m_KeyCode = -1; 
    		m_KeyState = -1;
			m_Axis[0] = x;
			m_Axis[1] = y;
			m_Axis[2] = z;
    		if(D) Log.e(TAG, "GetJSensorData - index :" + m_Index + " m_DeviceType :" + 
    			m_DeviceType + " m_PluginId :" + m_PluginId + " x :" + m_Axis[0] +
    				" y :" + m_Axis[1] + " z:" + m_Axis[2]);
        }

        /**
         * Puts each field under one of the public key constants; FromBundle reads the same keys,
         * so both ends must use this class.
         */
        public Bundle ToBundle()
        {
            Bundle bundle = new Bundle();
            bundle.putInt(JInputManager_InpuData_Index, m_Index);
            bundle.putInt(JInputManager_InpuData_DeviceType, m_DeviceType);
            bundle.putInt(JInputManager_InpuData_Plugin, m_PluginId);
            bundle.putInt(JInputManager_InpuData_KeyCode, m_KeyCode);
            bundle.putInt(JInputManager_InpuData_KeyState, m_KeyState);
            bundle.putFloatArray(JInputManager_InpuData_Axis, m_Axis);
            return bundle;
        }
        
        /**
         * A missing int key reads as 0, not the -1 the constructor uses. m_Axis is replaced by the
         * bundle's array, which is null if the axis key is absent.
         */
        public void FromBundle(Bundle bundle)
        {
            m_Index = bundle.getInt(JInputManager_InpuData_Index, 0);
            m_DeviceType = bundle.getInt(JInputManager_InpuData_DeviceType, 0);
            m_PluginId = bundle.getInt(JInputManager_InpuData_Plugin, 0);
            m_KeyCode = bundle.getInt(JInputManager_InpuData_KeyCode, 0);
            m_KeyState = bundle.getInt(JInputManager_InpuData_KeyState, 0);
            m_Axis = bundle.getFloatArray(JInputManager_InpuData_Axis);
        }
    };

	/**
	 * The only instance the Send methods fill, so each send overwrites the previous event before
	 * it is sent.
	 */
	private JInputData mJInputData = null;
	public JInputData GetInputData() {
		if(mJInputData == null) mJInputData = new JInputData();
		return this.mJInputData;
	}
	
	/**
	 * The argument order differs from the setter's: playerid goes into m_Index and plugintype into
	 * m_DeviceType.
	 */
	public void SendKeyDataBroadcast(int plugintype, int pluginid, int playerid, int nstate, int nkeycode)
	{
		JInputData Data = GetInputData();
		Data.SetInputKeyData(playerid, plugintype, pluginid, nstate, nkeycode);
		GetInputSender().SendDataBroadcast(Data);
    }
	
	public void SendSensorDataBroadcast(int plugintype, int pluginid, int playerid, float fx, float fy, float fz)
	{
		JInputData Data = GetInputData();
		Data.SetInputSensorData(playerid, plugintype, pluginid, fx, fy, fz);
		GetInputSender().SendDataBroadcast(Data);
    }
	
	/**
	 * Sends the bundle unchanged under the raw-data action, so only a JRawDataReceiver picks it
	 * up, not JInputReceiver.
	 */
	public void SendBundleBroadcast(Bundle bundle) {
		GetRawDataSender().SendDataBroadcast(bundle);
	}
	
	private JInputSender mJInputSender = null;
	public JInputSender GetInputSender() {
		if(mJInputSender == null) mJInputSender = new JInputSender();
		return this.mJInputSender;
	}
	
	private JInputReceiver mJInputReceiver = null;
	/**
	 * The receiver is created once, so a listener passed on any later call is ignored and the
	 * first one stays in use.
	 */
	public JInputReceiver GetInputReceiver(InputListener listen) {
		if(mJInputReceiver == null) mJInputReceiver = new JInputReceiver(listen);
		return this.mJInputReceiver;
	}
	
	/**
	 * Holds the parsed or newly built DOM in document and the desired plugin list in PluginList.
	 * Call AddDevPluginInfo for each device, then CreatDeviceConfigXml.
	 */
	public class JInputConfigBuilder{
		
		private DocumentBuilder builder;
		private Document document;
		
		public class DevPlugin
		{
			public int ID = 0;
			public int MutexType = 0;
		}
		
		public List<DevPlugin> PluginList = new ArrayList<DevPlugin>();
		
		/**
		 * If no parser can be configured, builder stays null and the later parse or newDocument
		 * call throws inside a catch-all.
		 */
		public JInputConfigBuilder()
		{
			if(D)Log.e(TAG, " ++DevPluginConfig ++ ");
			 try {
				 PluginList.clear();
				 DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				 builder = dbf.newDocumentBuilder(); 
			} catch (ParserConfigurationException e)  {
				e.printStackTrace();
			}
		}
		
		/**
		 * Entries are kept in call order, and that order decides which Plugin element each one is
		 * written to.
		 */
		public void AddDevPluginInfo(int ID, int MutexType)
		{
			DevPlugin plugin = new DevPlugin();
			plugin.ID = ID;
			plugin.MutexType = MutexType;
			PluginList.add(plugin);
		}
		
		/**
		 * An empty list leaves any existing file untouched. Otherwise the file is revised in place
		 * if it exists; ReviseNewXml is tried only when ReviseExistsXml returns 0, meaning the
		 * file is absent or was deleted.
		 */
		public void CreatDeviceConfigXml()
		{
			try {
				int nDev_Size = PluginList.size();
				if(D)Log.e(TAG, "DevList : nDevPluginSize :  " + nDev_Size);
				
				if(nDev_Size <= 0)
				{
					if(D)Log.e(TAG, "未配置相应的手柄设备id，采用默认模式修改 - c端已实现");
					return;
				}
				File szFilesDir =  mContext.getApplicationContext().getFilesDir();
				if(D)Log.e(TAG, "szFilesDir : " + szFilesDir.toString());
				
				String strDirPath =  szFilesDir.toString() + File.separator + "UserData" + 
				File.separator + "Lobby";

				File  destDir = new File(strDirPath);
				if(!destDir.exists())
				{
					if(D)Log.e(TAG, "Creat UserData/Lobby/ ... ");
					destDir.mkdirs();
				}
				String strXmlPath = strDirPath  + File.separator + "DeviceConfig.xml";
				if(D)Log.e(TAG, "strXmlPath : " + strXmlPath );
				
				int m_revise = ReviseExistsXml(nDev_Size, strXmlPath);
				
				if(m_revise == 0)
					ReviseNewXml(strXmlPath);
				
				if(D)Log.e(TAG, "m_revise : " + m_revise);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
		/**
		 * Returns 0 when there is no usable file so the caller should build one, 1 when the
		 * revised file was written, and 2 when deleting or writing failed.
		 */
		public int ReviseExistsXml(int nDev_size, String strxmlpath)
		{
			try {
				Element Element_Plugin = null;
				File file = new File(strxmlpath);
				if(!file.exists())
				{
					if(D)Log.e(TAG, " xml is not exists ,start to creat new xml .... ");
					return 0;
				}
				
				if(D)Log.e(TAG, " xml is already exists , start to revise xml .... ");
				document = builder.parse(file);	
				Element Root = document.getDocumentElement();	
				String szRoot = Root.getNodeName();
				if(D)Log.e(TAG, "node -- name : " + szRoot);
				// Any other root is treated as a foreign file: it is deleted and 0 lets the caller
				// create a fresh one.
				if(!szRoot.equals("Root"))
				{
					boolean d = file.delete();
					if(d == true)
					{
						Log.e(TAG, "delete xml is successed ...");
						return 0;
					}
					Log.e(TAG, "delete xml is faild ... ");
					return 2;
				}
				
				// Only the first Plugins element is revised; Plugin elements are matched to
				// PluginList entries by position.
				Element PluginsElement = (Element) Root.getElementsByTagName("Plugins").item(0);
				NodeList NodePluginList = PluginsElement.getElementsByTagName("Plugin");
				int nXmlPluginlength = NodePluginList.getLength();
				
				// Example: 2 devices and 4 Plugin elements: i = 3 and 2 are removed, then 1 and 0
				// get the IDs and MutexTypes of list entries 1 and 0.
				if(nDev_size <= nXmlPluginlength)
				{
					if(D)Log.e(TAG, "输入设备小于xml配置设备值  ......... ");
					// walk backwards so removals don't shift the live NodeList
					for (int i = nXmlPluginlength - 1; i >= 0; i--) {
						String ID, MutexType;
						Element_Plugin = (Element) NodePluginList.item(i);
						if(D)Log.e(TAG, "item.Name  : " + Element_Plugin.getNodeName());
						if(i < nDev_size)
						{
							ID = String.valueOf(PluginList.get(i).ID);
							MutexType = String.valueOf(PluginList.get(i).MutexType);
							Element_Plugin.setAttribute("ID", ID);						
							Element_Plugin.setAttribute("MutexType", MutexType);
							if(D)Log.e(TAG, "Plugin : ID :  " + ID + "  Plugin : MutexType : " + MutexType);
						}else {
							PluginsElement.removeChild(Element_Plugin);
						}
					}
				}
				// Compared against the count read before any removal, so at most one of the two
				// branches runs. Example: 3 devices and 1 element: element 0 is updated, and two
				// new Plugin elements are appended for entries 1 and 2.
				if(nDev_size > nXmlPluginlength)
				{
					if(D)Log.e(TAG, "输入设备大于xml配置设备值  ------- ");
					for (int i = 0; i < nDev_size; i++) {
						if(i < nXmlPluginlength)
						{
							 Element_Plugin = (Element) NodePluginList.item(i);
							 String ID = String.valueOf(PluginList.get(i).ID);
							 String MutexType = String.valueOf(PluginList.get(i).MutexType);
							 Element_Plugin.setAttribute("ID", ID);
							 Element_Plugin.setAttribute("MutexType", MutexType);
							 if(D)Log.e(TAG, "Plugin : ID :  " + ID + "  Plugin : MutexType : " + MutexType);
						}
						else
						{
							Element_Plugin = document.createElement("Plugin");
							String ID = String.valueOf(PluginList.get(i).ID);
							String MutexType = String.valueOf(PluginList.get(i).MutexType);
							Element_Plugin.setAttribute("ID", ID);
							Element_Plugin.setAttribute("MutexType", MutexType);
							PluginsElement.appendChild(Element_Plugin); 
							if(D)Log.e(TAG, "Plugin : ID :  " + ID + "  Plugin : MutexType : " + MutexType);
						}
					}		
				}				
				return WriteXML(document, file) ? 1 : 2;
			} catch (SAXException e) {
				if(D)Log.e(TAG, "ReviseExistsXml is fiald ... ");
				e.printStackTrace();
				// an unreadable xml is made anew, as one with the wrong root
				if(new File(strxmlpath).delete())
					return 0;
			} catch (IOException e) {
				if(D)Log.e(TAG, "ReviseExistsXml is fiald ... ");
				e.printStackTrace();
			}
			return 2;		
		}
		
		/**
		 * Builds Root, then Plugins, then one Plugin per list entry only when the file is absent;
		 * it returns 1 if the write succeeds and 0 in every other case, and the caller ignores the
		 * value.
		 */
		public int ReviseNewXml(String strXmlPath)
		{
			try {
				File file = new File(strXmlPath);
				if(!file.exists())
				{	
					document = builder.newDocument();
					Element Root = document.createElement("Root");
					document.appendChild(Root);
					Element ePlugins = document.createElement("Plugins");
					for(DevPlugin Dev : PluginList)
					{
						Element ePlugin = document.createElement("Plugin");
						ePlugin.setAttribute("ID", String.valueOf(Dev.ID));
						ePlugin.setAttribute("MutexType", String.valueOf(Dev.MutexType));
						ePlugins.appendChild(ePlugin); 
						if(D)Log.e(TAG, "Plugin : ID :  " + Dev.ID + "  Plugin : MutexType : " + Dev.MutexType);
					}
					Root.appendChild(ePlugins); 
					return WriteXML(document, file) ? 1 : 0;
				}	
				if(D)Log.e(TAG, "DeviceConfig.xml is exists ... ");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}
		
		/**
		 * Serialises the whole DOM as indented UTF-8 and replaces the file's contents; it returns
		 * true only when the transform and the write both succeeded.
		 */
		public boolean WriteXML(Document doc, File file)
		 {
		  try 
		  {
		   Transformer t = TransformerFactory.newInstance().newTransformer();
		   t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		   t.setOutputProperty(OutputKeys.INDENT, "yes");
		   PrintWriter writer = new PrintWriter(new FileOutputStream(file));
		   try {
		    t.transform(new DOMSource(doc), new StreamResult(writer));
		   } finally {
		    writer.close();
		   }
		   // PrintWriter keeps write errors instead of throwing them, so this check after close is
		   // the only way a failed write shows up here.
		   if(writer.checkError())
		    return false;
		   if(D)Log.e(TAG, "Wirte --- DeviceConfigXml is Sucessed ... ");
		   return true;
		  } catch (TransformerException e) {
		   e.printStackTrace();
		  } catch (FileNotFoundException e) {
		   e.printStackTrace();
		  }
		  return false;
		 }		
	};
	

	/**
	 * Each call returns a new builder with an empty PluginList, so devices added to one builder
	 * never reach another.
	 */
	public JInputConfigBuilder GetInputConfigBuilder()
	{
		return new JInputConfigBuilder();
	}
    
    /**
     * Called once per received input broadcast, on the main thread because the receiver is
     * registered without a handler.
     */
    static public interface InputListener{
        public void onReceiveInput(JInputData inputData);
    }
    
	
	/**
	 * Nothing is delivered until StartServer runs, and StopServer unregisters only the receiver
	 * made by the most recent StartServer.
	 */
	public class JInputReceiver {


	    public JInputReceiver(InputListener listen){
	       mInputDataListener = listen;
	    }
	    
		public InputListener mInputDataListener;
		public BroadcastReceiver mBroadcastReceiver;
	 	public void  StartServer()
		{
			mBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if(action != null) {
						if(action.equals(JInputManager_InputData_Action)) {
							Bundle bundle = intent.getExtras();
							if(bundle != null) {
								// A new object per intent, so the listener may keep it; unlike the
								// sender side, nothing is reused between events.
								JInputData _mInputData = new JInputData();
								_mInputData.FromBundle(bundle);
								if (null != mInputDataListener) {
									if(D) Log.e(TAG, " ----- BroadcastReceiver --- mDataInputListener");
									mInputDataListener.onReceiveInput(_mInputData);
								}
							}
						}
					}
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction(JInputManager_InputData_Action);
			// The permission limits delivery to senders that hold it, matching the permission
			// JInputSender requires of receivers.
			mContext.registerReceiver(mBroadcastReceiver, filter, MainCommon.BROADCAST_PERMISSION, null);
		}
		public void StopServer()
		{
			if(D) Log.e(TAG, " ----- BroadcastReceiver --- StopServer");
			mContext.unregisterReceiver(mBroadcastReceiver);
		}
	};
	
	/**
	 * Uses the Context's sendBroadcast, so every registered receiver in any process that holds the
	 * permission gets the event, not only the manager's own receiver.
	 */
	public class JInputSender {
		public void SendDataBroadcast(JInputData inputData) {
			Intent intent = new Intent();
			intent.setAction(JInputManager_InputData_Action);
			intent.putExtras(inputData.ToBundle());
			mContext.sendBroadcast(intent, MainCommon.BROADCAST_PERMISSION);
		}
	};
	/**
	 * Shared keys between ToBundle and FromBundle; changing a value breaks events exchanged with
	 * code that still uses the old key.
	 */
	public final static String JInputManager_InpuData_Index = "JInputManager_InputData_Index";
	public final static String JInputManager_InpuData_DeviceType = "JInputManager_InputData_DeviceType";
	public final static String JInputManager_InpuData_Plugin = "JInputManager_InputData_Plugin";	
	public final static String JInputManager_InpuData_Axis = "JInputManager_InputData_Axis";
	public final static String JInputManager_InpuData_KeyCode = "JInputManager_InputData_KeyCode";
	public final static String JInputManager_InpuData_KeyState = "JInputManager_InputData_KeyState";
	public final static String JInputManager_InputData_Action = "JInputManager_InputData_Action";

	/**
	 * Gets the intent's extras bundle unchanged, with no conversion into JInputData.
	 */
	static public interface RawDataListener{
        public void onReceiveRawData(Bundle rawdata);
    }
	
	private JRawDataSender mJRawDataSender = null;
	public JRawDataSender GetRawDataSender() {
		if(mJRawDataSender == null) mJRawDataSender = new JRawDataSender();
		return this.mJRawDataSender;
	}
	
	private JRawDataReceiver mJRawDataReceiver = null;
	public JRawDataReceiver GetRawDataReceiver(RawDataListener listen) {
		if(mJRawDataReceiver == null) mJRawDataReceiver = new JRawDataReceiver(listen);
		return this.mJRawDataReceiver;
	}
	
/**
 * Same lifecycle as JInputReceiver, but it passes through only bundles sent under the raw-data
 * action.
 */
public class JRawDataReceiver {
		
	    public JRawDataReceiver(RawDataListener listen){
	       mRawDataListener = listen;
	    }
	    
		public RawDataListener mRawDataListener;
		public BroadcastReceiver mBroadcastReceiver;
	 	public void  StartServer()
		{
			mBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if(action != null) {
						if(action.equals(JInputManager_RawData_Action)) {
							Bundle bundle = intent.getExtras();
									// Intents without extras are dropped, so an empty send reaches
									// no listener.
									if(bundle != null) {
										if (null != mRawDataListener) {
											if(D) Log.e(TAG, " ----- BroadcastReceiver --- mDataRawListener");
											mRawDataListener.onReceiveRawData(bundle);
										}
									}
								}
							}
						}
					};
					
					IntentFilter filter = new IntentFilter();
					filter.addAction(JInputManager_RawData_Action);
					mContext.registerReceiver(mBroadcastReceiver, filter, MainCommon.BROADCAST_PERMISSION, null);
				}
				public void StopServer()
				{
					if(D) Log.e(TAG, " ----- BroadcastReceiver --- StopServer");
					mContext.unregisterReceiver(mBroadcastReceiver);
				}
	};
	/**
	 * The bundle's entries become the intent's extras, so its keys must not clash with anything
	 * the receiver expects.
	 */
	public class JRawDataSender {
		public void SendDataBroadcast(Bundle data) {
			Intent intent = new Intent();
			intent.setAction(JInputManager_RawData_Action);
			intent.putExtras(data);
			mContext.sendBroadcast(intent, MainCommon.BROADCAST_PERMISSION);
		}
	};
	public final static String JInputManager_RawData_Action = "JInputManager_RawData_Action";

	/**
	 * Keeps the given Context as is; it is used for sending, receiving and finding the files
	 * directory.
	 */
	public JInputManager(Context context) {
		if(D) Log.e(TAG, " +++ JInputManager +++ ");
		this.mContext = context;
	}
};
